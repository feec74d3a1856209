/*
 * Stand-in for MPAndroidChart's LineChart (the library is not served): a view that draws the
 * LineData it is given as a polyline with a dot and an x label at each entry.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    /**
     * Only the layout-inflation constructor exists here; MPAndroidChart's LineChart also has one
     * taking just a Context and one that adds a style attribute.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        if (data == null) {
            paint.setColor(Color.DKGRAY);
            // Without data this draws its own fixed placeholder text, where MPAndroidChart's
            // LineChart draws its no-data text, which the app can set.
            canvas.drawText("暂无记录", 8 * density, getHeight() / 2f, paint);
            return;
        }
        LineDataSet dataSet = data.getDataSet();
        List<Entry> entries = dataSet.getYVals();
        float max = 1;
        for (Entry entry : entries) {
            max = Math.max(max, entry.getVal());
        }
        float margin = 24 * density;
        float stepX = (getWidth() - 2 * margin) / Math.max(1, entries.size() - 1);
        float chartHeight = getHeight() - 2 * margin;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float x = margin + entry.getXIndex() * stepX;
            float y = margin + chartHeight * (1 - entry.getVal() / max);
            paint.setColor(dataSet.getColor());
            paint.setStrokeWidth(dataSet.getLineWidth() * density);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            paint.setColor(dataSet.getCircleColor());
            canvas.drawCircle(x, y, dataSet.getCircleSize() * density, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(data.getXVals().get(entry.getXIndex()), x - margin / 2,
                    getHeight() - margin / 4, paint);
            lastX = x;
            lastY = y;
        }
        canvas.drawText(dataSet.getLabel(), margin, margin / 2, paint);
    }
}
