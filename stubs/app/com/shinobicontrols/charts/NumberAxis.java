// Stand-in for ShinobiCharts' NumberAxis (the library is served by no registry).
package com.shinobicontrols.charts;

public class NumberAxis extends Axis<Double, Double> {
}
