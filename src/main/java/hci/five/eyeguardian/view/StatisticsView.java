/*
 * Shows the user's name, a rank percentage with a matching badge, a usage line chart, a cloud
 * switch and a status line over a background image from the assets. initialData looks up the child
 * views, decodes the background and then restores the name and rank, so the views exist before
 * restoreData writes to them. releaseResource recycles the background and saves the name and rank,
 * read back from the text views, to the same "test" preferences that restoreData reads.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.DataAccessHelper;
import hci.five.eyeguardian.model.service.FileDecoder;

/**
 * usage time line chart and other statistic data
 */

public class StatisticsView extends FrameLayout{

    private LinearLayout linearLayout;
    private ImageView backgroundImageView;
    private Bitmap backgroundBitmap;
    private ImageView badgeImageView;
    private LineChart lineChart;
    private SwitchButton switchButton;
    private TextView nameTextView;
    private TextView rankTextView;
    private TextView statusTextView;

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void restoreData() {
        // The name falls back in order: the saved preference, then the name read through
        // DataAccessHelper, then a fixed greeting string.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("userName", null);
        int rank = sharedPreferences.getInt("rank", -1);

        if (name != null) {
            setUserName(name);
        } else {
            DataAccessHelper dataAccessHelper = new DataAccessHelper(getContext());
            name = dataAccessHelper.readNameFromSDCard();
            dataAccessHelper.close();
            if(name != null)
            {
                setUserName(name);
            }
            else
            {
                setUserName("你好,");
            }
        }

        // -1 marks a missing rank and is shown as 0, which selects the lowest badge.
        if (rank == -1) {
            setRank(0);
        } else {
            setRank(rank);
        }
    }

    public void initialData() {
        linearLayout = (LinearLayout) findViewById(R.id.statistics_linearlayout_criticalarea);
        badgeImageView = (ImageView) findViewById(R.id.statistics_imageview_badge);
        backgroundImageView = (ImageView) findViewById(R.id.statistics_imageview_background);
        lineChart = (LineChart) findViewById(R.id.statistics_linechart);
        switchButton = (SwitchButton) findViewById(R.id.statistics_switchbutton_cloudswitch);
        nameTextView = (TextView) findViewById(R.id.statistics_textview_username);
        rankTextView = (TextView) findViewById(R.id.statistics_textview_rank);
        statusTextView = (TextView) findViewById(R.id.statistics_textview_status);

        loadResource();

        backgroundImageView.setImageBitmap(backgroundBitmap);

        restoreData();
    }

    public void setListener(CompoundButton.OnCheckedChangeListener checkedChangeListener)
    {
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setLineData(LineData lineData)
    {
        lineChart.setData(lineData);
        lineChart.invalidate();
    }

    public void switchButton(boolean state) {
        System.out.println("switchButton.isChecked() = " + switchButton.isChecked());
        System.out.println("isChecked = "+state);
        // Clicks only when the state differs, so the switch's checked-change listener fires
        // through performClick; setChecked sets the state directly instead.
        if(switchButton.isChecked() != state)
        {
            switchButton.performClick();
        }
    }

    public void setStatus(String word)
    {
        statusTextView.setText(word);
    }

    public void setChecked(boolean checked){
        switchButton.setChecked(checked);
    }

    /**
     * Overloads View.setVisibility with a boolean: the critical-area layout and the status text
     * are shown one at a time, with the status text shown when visible is false.
     */
    public void setVisibility(boolean visible) {
        if(!visible)
        {
            linearLayout.setVisibility(INVISIBLE);
            statusTextView.setVisibility(VISIBLE);
        }
        else
        {
            linearLayout.setVisibility(VISIBLE);
            statusTextView.setVisibility(INVISIBLE);
        }
    }

    public void loadResource()
    {
        backgroundBitmap = FileDecoder.getBitmapFromAssetsFile(getContext().getAssets(),"home_background.png");
    }

    public void releaseResource()
    {
        // The bitmap must be non-null here, so initialData or loadResource has to run first;
        // recycle is skipped for a bitmap that is already recycled.
        if(!backgroundBitmap.isRecycled())
        {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("test", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saved values come from the text views, so the stored rank is whatever getRank parses
        // back from the displayed percentage.
        editor.putString("userName", getUserName());
        editor.putInt("rank", getRank());
        editor.commit();
    }

    public String getUserName()
    {
        return nameTextView.getText().toString();
    }

    public void setUserName(String userName)
    {
        nameTextView.setText(userName);
    }

    public int setRank(int rank)
    {
        badgeImageView.setImageResource(0);
        System.gc();
        rankTextView.setText(rank+"%");

        int id;
        // Thresholds are strict: 81 and above give badge_5, 80 gives badge_4, and 20 and below,
        // including 0 and negatives, give badge_1.
        if(rank > 80)
        {
            id = R.drawable.badge_5;
        }
        else if (rank > 60)
        {
            id = R.drawable.badge_4;
        }
        else if(rank > 40)
        {
            id = R.drawable.badge_3;
        }
        else if(rank > 20)
        {
            id = R.drawable.badge_2;
        }
        else
        {
            id = R.drawable.badge_1;
        }
        badgeImageView.setImageResource(id);
        System.gc();
        // Returns the drawable resource id that was applied.
        return id;
    }

    public int getRank()
    {
        int rank = -1;
        String rankString = rankTextView.getText().toString();
        // Text shorter than two characters yields -1; otherwise the part before "%" is parsed, so
        // "7%" gives 7 and "65%" gives 65.
        if(rankString.length()>=2)
        {
            rank = Integer.parseInt(rankString.split("%")[0]);
        }
        return rank;
    }
}
