/*
 * Keeps one shared reading of board temperature and humidity, set either directly as floats or
 * decoded from two-byte values.
 */
package io.midavik.pod.model;

import io.midavik.pod.util.codec.BufferUtils;

public class CurrentData {

    private float boardTemperature;
    private float humidity;

    private static CurrentData instance;

    public static CurrentData getInstance() {
        // Created lazily on the first call and reused on every later call.
        if (instance == null) {
            instance = new CurrentData();
        }

        return instance;
    }

    // current board temperature
    public void setBoardTemperature(float boardTemperature) {
        this.boardTemperature = boardTemperature;
    }

    public void setBoardTemperature(byte[] value) {
        // The two bytes are read as a signed short in hundredths, so a raw 2500 gives 25.0 and a
        // raw -150 gives -1.5.
        boardTemperature = BufferUtils.toByteBuffer(value, 0, 2).getShort();
        boardTemperature = boardTemperature / 100f;
    }

    public float getBoardTemperature() {
        return boardTemperature;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setHumidity(byte[] value) {
        // Uses the same hundredths scaling as temperature: a raw 4550 gives 45.5.
        humidity = BufferUtils.toByteBuffer(value, 0, 2).getShort();
        humidity = humidity / 100f;
    }

    public float getHumidity() {
        return humidity;
    }

    @Override
    public String toString() {
        return "CurrentData{" +
                "currentBoardTemperature=" + boardTemperature +
                ", humidity=" + humidity +
                '}';
    }
}
