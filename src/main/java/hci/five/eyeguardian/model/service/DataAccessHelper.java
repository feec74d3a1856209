/*
 * Stores daily usage minutes in a local SQLite table, exchanges JSON with the server through
 * WebCommunicator.httpClientSendPost, and keeps the user's id and name as text files under the
 * external storage directory. getUsageRecord and clearDirtyRecord select the same rows, those
 * marked dirty and dated before today. A caller can therefore read those rows, upload them, and
 * then mark them clean. Server methods report failure through their return value (null, false or
 * -1) and do not throw. The file methods do nothing and return null when external storage is not
 * mounted.
 */
package hci.five.eyeguardian.model.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import hci.five.eyeguardian.model.Constant;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the data access layer functions of the EyeGuardian.
 * including both local databases and server communications
 *
 */
public class DataAccessHelper extends SQLiteOpenHelper {
    /**
     * The database is named and versioned from Constant. SQLiteOpenHelper runs onCreate the first
     * time a database is opened and the file does not exist yet.
     */
    public DataAccessHelper(Context context) {
        super(context, Constant.SQLITE_DB_NAME, null, Constant.SQLITE_DB_VERSION);
    }

    /**
     * The inner query takes the six newest rows by date, and the outer query puts them back in
     * ascending order. For example, rows from 01-01 to 01-10 return 01-05 through 01-10, oldest
     * first. That order is what DataTransformer.databaseToLineData needs to compare each row with
     * the next one.
     */
    public Cursor getSevenDayRecord(int slidPage) {
        String sqlStatement = "select * from (select * from " + Constant.TABLE_NAME
                + " order by date desc limit " + slidPage * 0 + ", " + (slidPage * 0 + 6)
                + ") order by date asc";
        return query(sqlStatement, null);
    }

    public Cursor getUsageRecord() {
        Date todayDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Dates are stored as yyyy-MM-dd text, so string comparison matches calendar order:
        // '2015-01-13' < '2015-01-14'. Today's row is excluded, so only completed days are
        // returned.
        String sqlStatement = "select * from " + Constant.TABLE_NAME + " where dirty = 1"
                + " and date < '" + simpleDateFormat.format(todayDate)
                + "'";
        return query(sqlStatement, null);
    }

    public void clearDirtyRecord() {
        Date todayDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sqlStatement = "update " + Constant.TABLE_NAME + " set dirty = 0 where dirty = 1"
                + " and date < '" + simpleDateFormat.format(todayDate)
                + "'";
        execute(sqlStatement);
    }

    /**
     * Adds minutes to today's total. If 30 minutes are stored and minutes is 15, the row is
     * updated to 45.
     */
    public void saveUsageRecord(int minutes) {
        Date todayDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Cursor cursor;
        String sqlStatement = "select * from " + Constant.TABLE_NAME + " where date = '"
                + simpleDateFormat.format(todayDate) + "'";
        cursor = query(sqlStatement, null);

        // The row is updated only when exactly one row exists for today. In any other case a new
        // row is inserted with dirty = 1, so that getUsageRecord will pick it up once the day is
        // over.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            int timeIndex = cursor.getColumnIndex("time");
            minutes += cursor.getInt(timeIndex);
            sqlStatement = "update " + Constant.TABLE_NAME + " set time = " + minutes
                    + " where date = '" + simpleDateFormat.format(todayDate) + "'";
        } else {
            sqlStatement = "insert into " + Constant.TABLE_NAME + "(date,time,dirty) values("
                    + "'" + simpleDateFormat.format(todayDate) + "'," + minutes + ",1)";
        }
        // The cursor is closed before the write so the read cursor does not stay open.
        cursor.close();
        execute(sqlStatement);
    }

    /**
     * Adds minutes to today's row in the same way as saveUsageRecord: a stored 20 plus 10 writes
     * 30, and if there is no single row for today a dirty row is inserted.
     */
    public void updateUsageRecord(int minutes) {
        Date todayDate = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Cursor cursor;
        String sqlStatement = "select * from " + Constant.TABLE_NAME + " where date = '"
                + simpleDateFormat.format(todayDate) + "'";
        cursor = query(sqlStatement, null);

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            int timeIndex = cursor.getColumnIndex("time");
            minutes = cursor.getInt(timeIndex) + minutes;
            sqlStatement = "update " + Constant.TABLE_NAME + " set time = " + minutes
                    + " where date = '" + simpleDateFormat.format(todayDate) + "'";
        } else {
            sqlStatement = "insert into " + Constant.TABLE_NAME + "(date,time,dirty) values("
                    + "'" + simpleDateFormat.format(todayDate) + "'," + minutes + ",1)";
        }
        cursor.close();
        execute(sqlStatement);
    }

    /**
     * Posts {"name": nickName} to REGISTER_URL. It returns the response's "userid" only when its
     * "result" is 0, and returns null in every other case.
     */
    public String getUserIdFromServer(String nickName) {
        String userid = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", nickName);

            String result = WebCommunicator.httpClientSendPost(Constant.REGISTER_URL,
                    jsonObject.toString());

            if (result != null) {
                jsonObject = new JSONObject(result);
                if (jsonObject.getInt("result") == 0) {
                    userid = jsonObject.getString("userid");
                }
            } else {
                // SocketTimeoutException is an IOException but not a SocketException, so it
                // reaches the IOException catch and userid stays null.
                throw new SocketTimeoutException();
            }
        } catch (ClientProtocolException clientProtocolException) {
            clientProtocolException.printStackTrace();
        } catch (SocketException socketException) {
            socketException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return userid;
    }

    /**
     * Returns true only when the response parses and its "result" is 0. It returns false for a
     * null response, any other result, or any exception.
     */
    public boolean uploadDataToServer(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", readIDFromSDCard());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put((new JSONObject()).put("date", "2015-01-13").put("time", "10"));
            jsonArray.put((new JSONObject()).put("date", "2015-01-14").put("time", "20"));
            jsonObject.put("array",jsonArray);

            // The posted body is the caller's jsonString, for example the output of
            // DataTransformer.databaseToJSON.
            String result = WebCommunicator.httpClientSendPost(Constant.UPLOAD_URL,
                    jsonString);

            if(result == null)
                return false;

            jsonObject = new JSONObject(result);
            if (jsonObject.getInt("result") == 0) {
                return true;
            }
        } catch (ClientProtocolException clientProtocolException) {
            clientProtocolException.printStackTrace();
        } catch (SocketException socketException) {
            socketException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return false;
    }

    /**
     * The value starts at -1 and stays -1 when there is no response or any exception is caught.
     */
    public int getRankFromServer(String userid) {
        int rank = -1;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", userid);

            String result = WebCommunicator.httpClientSendPost(Constant.GETRANK_URL,
                    jsonObject.toString());

            if (result != null) {
                jsonObject = new JSONObject(result);
                if (jsonObject.getInt("result") == 0) {
                }
                // If the response has no "rank" field, getInt throws JSONException and -1 is
                // returned.
                rank = jsonObject.getInt("rank");
            }
        } catch (ClientProtocolException clientProtocolException) {
            clientProtocolException.printStackTrace();
        } catch (SocketException socketException) {
            socketException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return rank;
    }

    /**
     * mkdir creates only the last directory level. FileWriter replaces any previous content, so
     * the file always holds just the latest id.
     */
    public void writeIDToSDCard(String userid) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try{
                String sdCardPath = Environment.getExternalStorageDirectory() + Constant.SDCARD_PATH;
                File dir = new File(sdCardPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                String idFilePath = sdCardPath + "/" + Constant.ID_FILE_NAME;
                File idFile = new File(idFilePath);

                if (!idFile.exists()) {
                    idFile.createNewFile();
                }

                FileWriter fileWriter = new FileWriter(idFile);
                fileWriter.write(userid);
                fileWriter.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    /**
     * Returns null when storage is not mounted, when the file is missing or cannot be read, or
     * when the content is shorter than two characters.
     */
    public String readIDFromSDCard() {
        String userid = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try{
                String idFilePath = Environment.getExternalStorageDirectory() +
                        Constant.SDCARD_PATH + "/" + Constant.ID_FILE_NAME;
                File idFile = new File(idFilePath);

                if(!idFile.exists()) {
                    return null;
                }

                // The buffer is sized by file bytes, so multi-byte characters leave trailing NUL
                // chars.
                char[] inputBuffer = new char[(int) idFile.length()];
                FileReader fileReader = new FileReader(idFile);
                fileReader.read(inputBuffer);
                fileReader.close();

                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(inputBuffer);
                userid = stringBuffer.toString();

                if(userid.length() < 2) {
                    return null;
                }
            } catch (IOException ioException) {
                userid = null;
                ioException.printStackTrace();
            }
        }
        return userid;
    }

    /**
     * Works like writeIDToSDCard but writes the name file: it writes only when storage is mounted
     * and replaces any earlier content.
     */
    public void writeNameToSDCard(String userName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try{
                String sdCardPath = Environment.getExternalStorageDirectory() + Constant.SDCARD_PATH;
                File dir = new File(sdCardPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                String nameFilePath = sdCardPath + "/" + Constant.NAME_FILE_NAME;
                File nameFile = new File(nameFilePath);

                if (!nameFile.exists()) {
                    nameFile.createNewFile();
                }

                FileWriter fileWriter = new FileWriter(nameFile);
                fileWriter.write(userName);
                fileWriter.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    public String readNameFromSDCard() {
        String userName = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try{
                String nameFilePath = Environment.getExternalStorageDirectory() +
                        Constant.SDCARD_PATH + "/" + Constant.NAME_FILE_NAME;
                File nameFile = new File(nameFilePath);

                if(!nameFile.exists()) {
                    return null;
                }

                // The buffer is sized by file bytes, so only the characters read are kept.
                char[] inputBuffer = new char[(int) nameFile.length()];
                FileReader fileReader = new FileReader(nameFile);
                // read returns -1 at the end of the stream. Math.max below turns that into zero
                // characters to append, so an empty file gives "" and the method returns null.
                int length = fileReader.read(inputBuffer);
                fileReader.close();

                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(inputBuffer, 0, Math.max(length, 0));
                userName = stringBuffer.toString();

                if (userName == null || userName.equals("")) {
                    return null;
                }
            } catch (IOException ioException) {
                userName = null;
                ioException.printStackTrace();
            }
        }
        return userName;
    }

    /**
     * Columns: an autoincrement id, the date as yyyy-MM-dd text, the time in minutes, and a dirty
     * flag that defaults to 0. The inserts in this class set dirty to 1 explicitly.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String ddl = "create table " + Constant.TABLE_NAME
                + " (id integer primary key autoincrement,"   //主键id
                + "date" + " char(12),"                        //时间:YYYY-MM-DD
                + "time" + " int,"                             //时长，单位是分钟
                + "dirty" + " int default 0);";               //脏数据标识
        db.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs on the readable database and returns an open cursor. The caller owns it and must close
     * it, as saveUsageRecord and getRecordCount do.
     */
    public Cursor query(String sqlStatement, String[] arg)
    {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sqlStatement, arg);
    }

    /**
     * Runs on the writable database. execSQL is used for statements that return no rows, such as
     * insert, update and create.
     */
    public void execute(String sqlStatement)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sqlStatement);
    }

    /**
     * Counts by loading every row, then closes the cursor.
     */
    public int getRecordCount() {
        String sqlStatement = "select * from " + Constant.TABLE_NAME;
        Cursor cursor = query(sqlStatement, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
