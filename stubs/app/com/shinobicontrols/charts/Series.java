// Stand-in for ShinobiCharts' Series (the library is served by no registry): a data adapter drawn with a style.
package com.shinobicontrols.charts;

public abstract class Series<S> {

    private final S style;
    private SimpleDataAdapter<?, ?> dataAdapter;
    ShinobiChart chart;

    protected Series(S style) {
        this.style = style;
    }

    public S getStyle() {
        return style;
    }

    public void setDataAdapter(SimpleDataAdapter<?, ?> dataAdapter) {
        this.dataAdapter = dataAdapter;
        if (chart != null) {
            chart.invalidate();
        }
    }

    public SimpleDataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }
}
