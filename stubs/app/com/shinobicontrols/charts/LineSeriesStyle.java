// Stand-in for ShinobiCharts' LineSeriesStyle (the library is served by no registry).
package com.shinobicontrols.charts;

public class LineSeriesStyle {

    private int lineColor = 0xFF000000;

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }
}
