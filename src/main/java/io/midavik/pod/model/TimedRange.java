/*
 * Immutable pairing of a timestamp with a lower and an upper bound, read only through getters; the
 * Date reference is stored and returned as given.
 */
package io.midavik.pod.model;

import java.util.Date;

public class TimedRange {
    private final Date timestamp;
    private final double lower;
    private final double upper;

    public TimedRange(Date timestamp, double lower, double upper) {
        this.timestamp = timestamp;
        this.lower = lower;
        this.upper = upper;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public double getLower() {
        return lower;
    }

    public double getUpper() {
        return upper;
    }
}
