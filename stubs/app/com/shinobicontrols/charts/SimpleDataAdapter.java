// Stand-in for ShinobiCharts' SimpleDataAdapter (the library is served by no registry): the points of a series.
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataAdapter<Tx, Ty> {

    private final List<DataPoint<Tx, Ty>> points = new ArrayList<>();

    public void add(DataPoint<Tx, Ty> point) {
        points.add(point);
    }

    public List<DataPoint<Tx, Ty>> getDataPoints() {
        return points;
    }
}
