// Stand-in for ShinobiCharts' DateTimeAxis (the library is served by no registry): a date axis that can be panned.
package com.shinobicontrols.charts;

import java.util.Date;

public class DateTimeAxis extends Axis<Date, Long> {

    boolean gesturePanning;
    boolean gestureZooming;
    boolean momentumPanning;
    boolean momentumZooming;

    public void setDefaultRange(DateRange range) {
        currentRange = range;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void enableMomentumPanning(boolean enable) {
        momentumPanning = enable;
    }

    public void enableMomentumZooming(boolean enable) {
        momentumZooming = enable;
    }

    void shift(long millis) {
        currentRange = new DateRange(new Date(currentRange.getMinimum().getTime() + millis),
                new Date(currentRange.getMaximum().getTime() + millis));
    }

    void zoom(float factor) {
        long min = currentRange.getMinimum().getTime();
        long max = currentRange.getMaximum().getTime();
        long centre = (min + max) / 2;
        long half = Math.max(1L, (long) ((max - min) / 2 / factor));
        currentRange = new DateRange(new Date(centre - half), new Date(centre + half));
    }
}
