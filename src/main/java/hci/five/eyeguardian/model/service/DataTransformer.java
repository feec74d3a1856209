/*
 * Converts usage rows from a Cursor into two outputs: a chart line for MPAndroidChart, and a JSON
 * upload body. The chart conversion walks rows in ascending date order and looks one row ahead to
 * find gaps, which it fills with zero-minute days. The date helpers parse and format yyyy-MM-dd
 * strings and count days in whole 24-hour steps. Both public methods close the cursor they are
 * given.
 */
package hci.five.eyeguardian.model.service;

import android.database.Cursor;
import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class transforms data between MPAndroidChart data format and local sqlite format.
 *
 */
public class DataTransformer {

    /**
     * @param cursor in sqlite format
     * @return line data in MPAndroidChart format
     */
    public static LineData databaseToLineData(Cursor cursor)
    {
        //检查该cursor是否为空
        if(cursor.getCount() == 0)
        {
            // An empty cursor is closed here and null is returned, so callers must handle a null
            // chart.
            if(!cursor.isClosed())
            {
                cursor.close();
            }
            return null;
        }
        else
        {
            ArrayList<Entry> useTimeList = new ArrayList<Entry>();
            ArrayList<String> xVals = new ArrayList<String>();
            int entryIndex = 0;

            String date1;       //日期1
            String date2;       //日期2

            int dateIndex;
            int timeIndex;

            Date today = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.US);

            cursor.moveToFirst();

            // The cursor must be sorted by ascending date. Each row is compared with the next
            // row's date, which is read by stepping forward and back. The last row is compared
            // with today instead.
            while(!cursor.isAfterLast())
            {
                Entry entry;
                float value;

                dateIndex = cursor.getColumnIndex("date");
                timeIndex = cursor.getColumnIndex("time");

                if(cursor.isLast())
                {
                    date2 = simpleDateFormat.format(today);
                } else
                {
                    cursor.moveToNext();
                    date2 = cursor.getString(dateIndex);
                    cursor.moveToPrevious();
                }

                date1 = cursor.getString(dateIndex);

                // With descending dates the difference is zero or negative, and no gap is filled.
                int difference = dateDifference(date1, date2);

                value = cursor.getFloat(timeIndex);
                entry = new Entry(value, entryIndex++);
                useTimeList.add(entry);

                // substring(5) keeps "MM-dd", so "2015-01-13" becomes the label "01-13".
                xVals.add(date1.substring(5));

                // Every missing day in the gap is a zero entry. For example, 01-10 followed by
                // 01-13 gives difference 3 and adds 01-11 and 01-12 at 0.
                if(difference > 1)
                {
                    // The condition above keeps difference at 2 or more; the loop steps up by one
                    // until it equals difference, so it needs that bound to end. For the last row,
                    // the days between it and today are filled, but today itself is not.
                    for(int differenceValue = 1; differenceValue != difference;
                        differenceValue++)
                    {
                        entry = new Entry(0f, entryIndex++);
                        useTimeList.add(entry);
                        xVals.add(getDateByDifference(date1, differenceValue).substring(5));
                    }
                }

                cursor.moveToNext();
            }

            LineDataSet lineDataSet = new LineDataSet(useTimeList, "过去每天游戏时间（分钟）");

            lineDataSet.setLineWidth(1.95f);
            lineDataSet.setCircleSize(3f);
            lineDataSet.setColor(Color.rgb(0, 0, 205));
            lineDataSet.setCircleColor(Color.RED);
            lineDataSet.setHighLightColor(Color.RED);

            LineData lineData = new LineData(xVals, lineDataSet);

            if(!cursor.isClosed())
            {
                cursor.close();
            }
            return lineData;
        }
    }

    /**
     * Builds {"userid": userId, "array": [{"date": ..., "time": minutes}, ...]}, with one array
     * element per row.
     */
    public static String databaseToJSON(Cursor cursor, String userId) {
        String jsonString = null;
        JSONObject outterJson = new JSONObject();
        try {
            outterJson.put("userid", userId);
            JSONArray jsonArray = new JSONArray();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int dateIndex = cursor.getColumnIndex("date");
                int timeIndex = cursor.getColumnIndex("time");
                JSONObject innerJson = new JSONObject();
                innerJson.put("date", cursor.getString(dateIndex));
                innerJson.put("time", cursor.getInt(timeIndex));
                jsonArray.put(innerJson);
                cursor.moveToNext();
            }

            // With no rows the "array" key is never added and null is returned, so the caller has
            // nothing to upload.
            if (jsonArray.length() != 0) {
                outterJson.put("array", jsonArray);
                jsonString = outterJson.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!cursor.isClosed())
        {
            cursor.close();
        }
        return jsonString;
    }

    /**
     * Returns whole days from date1 to date2, truncated: "2015-01-10" to "2015-01-13" gives 3. It
     * returns 0 if either string fails to parse.
     */
    private static int dateDifference(String date1, String date2)
    {
        long difference = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);

        try {
            Date d1 = simpleDateFormat.parse(date1);
            Date d2 = simpleDateFormat.parse(date2);

            GregorianCalendar greg1 = new GregorianCalendar();
            GregorianCalendar greg2 = new GregorianCalendar();

            greg1.setTime(d1);
            greg2.setTime(d2);

            //计算date1与date2相差的天数
            difference = (greg2.getTimeInMillis() - greg1.getTimeInMillis()) / 86400000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (int) difference;
    }

    private static String getDateByDifference(String date, int difference)
    {
        String resultDate = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);

        try {
            Date tmpDate = simpleDateFormat.parse(date);
            GregorianCalendar greg = new GregorianCalendar();
            greg.setTime(tmpDate);
            // Adds difference days of 86,400,000 ms each: "2015-01-10" plus 2 gives "2015-01-12".
            // It returns null if the date cannot be parsed.
            long times = greg.getTimeInMillis() + difference * 3600L * 24 * 1000;
            Date finalDate = new Date(times);
            resultDate = simpleDateFormat.format(finalDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return resultDate;
    }
}
