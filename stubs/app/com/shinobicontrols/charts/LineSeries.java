// Stand-in for ShinobiCharts' LineSeries (the library is served by no registry): drawn as a polyline.
package com.shinobicontrols.charts;

public class LineSeries extends Series<LineSeriesStyle> {

    public LineSeries() {
        super(new LineSeriesStyle());
    }
}
