/*
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served): the entries of one
 * line, with its label and look.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet {
    private final ArrayList<Entry> entries;
    private final String label;
    private float lineWidth = 1f;
    private float circleSize = 2f;
    private int color = 0xff000000;
    private int circleColor = 0xff000000;

    public LineDataSet(ArrayList<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public ArrayList<Entry> getYVals() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

    /** The chart draws no highlight, so this colour is not kept. */
    public void setHighLightColor(int color) {
    }
}
