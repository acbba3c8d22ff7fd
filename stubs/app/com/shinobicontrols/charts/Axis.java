// Stand-in for ShinobiCharts' Axis (the library is served by no registry): the range an axis shows and its motion state.
package com.shinobicontrols.charts;

public abstract class Axis<T, U> {

    public enum MotionState { GESTURE, STOPPED }

    ShinobiChart chart;
    Range<T> currentRange;
    MotionState motionState = MotionState.STOPPED;

    public ShinobiChart getChart() {
        return chart;
    }

    public MotionState getMotionState() {
        return motionState;
    }

    public Range<T> getCurrentDisplayedRange() {
        return currentRange;
    }
}
