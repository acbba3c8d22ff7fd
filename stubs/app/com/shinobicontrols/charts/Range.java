// Stand-in for ShinobiCharts' Range (the library is served by no registry): the span an axis shows.
package com.shinobicontrols.charts;

public abstract class Range<T> {

    public abstract T getMinimum();

    public abstract T getMaximum();
}
