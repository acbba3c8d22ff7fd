/*
 * Builds org.json arrays from lists, copying integers and longs as they are and rounding floats to
 * two decimals.
 */
package io.midavik.pod.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the pod's coefficient, reading and timestamp lists into the JSON arrays the cloud reads.
 */
public class ReadingJson {

    public static JSONArray toJsonArray(List<Integer> coefficients) {
        return new JSONArray(coefficients);
    }

    // Readings are rounded to two decimals, e.g. 21.456 gives 21.46.
    public static JSONArray readingsToJson(List<Float> readings) {
        JSONArray array = new JSONArray();
        for (Float reading : readings) {
            try {
                // The multiplication by 100.0 is done in double, and Math.round gives a long. put
                // throws JSONException for NaN or infinity, so such a reading is printed and left
                // out; a null entry fails on unboxing instead.
                array.put(Math.round(reading * 100.0) / 100.0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    // Timestamps are Unix seconds.
    public static JSONArray timestampsToJson(List<Long> timestamps) {
        return new JSONArray(timestamps);
    }
}
