// Stand-in for MPAndroidChart's LimitLine (the library is served by no registry): a labelled horizontal line at a value.
package com.github.mikephil.charting.components;

public class LimitLine {

    private final float limit;
    private float lineWidth = 2f;
    private int lineColor = 0xFFED5B5B;
    private int textColor = 0xFF000000;
    private float textSize = 10f;
    private String label = "";

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineWidth(float width) {
        // Kept as given; MPAndroidChart clamps the width to 0.2–12 and converts it from dp to
        // pixels.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
