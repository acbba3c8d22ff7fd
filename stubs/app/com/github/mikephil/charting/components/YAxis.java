// Stand-in for MPAndroidChart's YAxis (the library is served by no registry): range, labels and limit lines of a value axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis {

    /**
     * Only LEFT exists here, while MPAndroidChart also has RIGHT.
     */
    public enum AxisDependency { LEFT }

    private final List<LimitLine> limitLines = new ArrayList<>();
    private Float axisMinValue;
    private Float axisMaxValue;
    private ValueFormatter valueFormatter;
    private boolean startAtZero = true;
    private boolean drawLabels = true;

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** The displayed range {min, max} for data spanning dataMin..dataMax: a set bound wins, else the data (from zero if startAtZero). */
    public float[] getRange(float dataMin, float dataMax) {
        float min = axisMinValue != null ? axisMinValue : (startAtZero ? Math.min(0f, dataMin) : dataMin);
        float max = axisMaxValue != null ? axisMaxValue : (startAtZero ? Math.max(0f, dataMax) : dataMax);
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.format("%.1f", value);
    }
}
