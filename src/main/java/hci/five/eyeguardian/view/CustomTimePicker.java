/*
 * Builds an hour and minute picker for choosing a duration, with a title, a confirm button and
 * thinner tinted selection dividers. initView must run once after the layout is inflated, since
 * every other method uses the child views it finds. It sets ranges of 0–23 and 0–59, a default of
 * 0 h 20 min, and a two-digit formatter. getPickedTime and setDefaultTime convert between the two
 * picker values and milliseconds.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import hci.five.eyeguardian.R;

import java.lang.reflect.Field;

/**
 * 自定义时间选择器。
 */
public class CustomTimePicker extends LinearLayout { // -> 小时 : 分钟

    private NumberPicker hourNumberPicker;  // 选择小时
    private NumberPicker minuteNumberPicker;  // 选择分钟
    private TextView hourTextView;   // 小时文本
    private TextView minuteTextView; // 分钟文本
    private TextView titleTextView; // 标题文本
    private Button confirmButton;  // 确认按钮
    private TimeNumberFormatter formatter; // 小时和分钟格式化

    // 重设分割线的颜色和高度的属性
    private ColorDrawable colorDrawable;
    private int height;

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        // 初始化控件
        hourNumberPicker = (NumberPicker) findViewById(R.id.custom_time_picker_numpicker_hour);
        minuteNumberPicker = (NumberPicker) findViewById(R.id.custom_time_picker_numpicker_minute);
        hourTextView = (TextView) findViewById(R.id.custom_time_picker_textview_hour);
        minuteTextView = (TextView) findViewById(R.id.custom_time_picker_textview_minute);
        titleTextView = (TextView) findViewById(R.id.custom_time_picker_textview_title);
        confirmButton = (Button) findViewById(R.id.custom_time_picker_button_confirm);

        // 设置NumberPicker
        formatter = new TimeNumberFormatter(); // 自定义数字格式化类
        hourNumberPicker.setFormatter(formatter);
        hourNumberPicker.setMaxValue(23);
        hourNumberPicker.setMinValue(0);
        hourNumberPicker.setValue(0);  // 初始化是0小时
        minuteNumberPicker.setFormatter(formatter);
        minuteNumberPicker.setMaxValue(59);
        minuteNumberPicker.setMinValue(0);
        minuteNumberPicker.setValue(20); // 初始化20分钟

        // 改变分割线的属性（颜色和高度）
        try {
            // The divider drawable and its height are private NumberPicker fields reached by
            // reflection. If either is absent, the exception is only printed and the platform
            // divider stays.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            Field dividerHeightField = NumberPicker.class.getDeclaredField("mSelectionDividerHeight");
            field.setAccessible(true);
            dividerHeightField.setAccessible(true);
            colorDrawable = new ColorDrawable(this.getContext().getResources().getColor(R.color.divider));
            height = 1;
            field.set(hourNumberPicker, colorDrawable);
            dividerHeightField.set(hourNumberPicker, height);
            field.set(minuteNumberPicker, colorDrawable);
            dividerHeightField.set(minuteNumberPicker, height);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public Button getButton() {
        return confirmButton;
    }

    /**
     * 返回选择的时间(单位：毫秒)。
     */
    public long getPickedTime() {
        int hour = hourNumberPicker.getValue();
        int min = minuteNumberPicker.getValue();
        // Int arithmetic is enough because the largest pick, 23 h 59 min, is 86,340,000 ms.
        // Example: 1 h 20 min gives 3,600,000 + 1,200,000 = 4,800,000.
        return hour * 60 * 60 * 1000 + min * 60 * 1000;
    }

    /**
     * 设置默认选择时长。
     */
    public void setDefaultTime(long duration) {
        // Takes whole hours and the leftover whole minutes and drops seconds, so 4,830,000 ms
        // selects 1 h 20 min.
        int hour = (int) (duration / (3600 * 1000));
        int min = (int) ((duration % (3600 * 1000)) / (60 * 1000));
        hourNumberPicker.setValue(hour);
        minuteNumberPicker.setValue(min);
    }

    /** NumberPicker数字格式化类 */
    private class TimeNumberFormatter implements NumberPicker.Formatter {

        @Override
        public String format(int value) {
            // Pads values below 10 with a leading zero, so 5 shows as 05 and 20 stays 20.
            String tmpStr = String.valueOf(value);
            if (value < 10) {
                tmpStr = "0" + tmpStr;
            }
            return tmpStr;
        }
    }
}
