/*
 * Pairs a timestamp with one float measurement; equality stays object identity, which
 * removeInvalidReadings depends on when removing exact instances.
 */
package io.midavik.pod.model;

public class Reading {
    public long timestamp;
    public float value;

    public Reading(long timestamp, float value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Reading{" +
                "timestamp=" + timestamp +
                ", value=" + value +
                '}';
    }
}
