/*
 * Holds one sensor's readings, thresholds, coefficients and logged data, and turns sensors into
 * JSON in one of three shapes. toJsonArray picks toJson, toLoggingJson or toSummaryJson for each
 * element from a format code. Each builder writes only the keys its shape needs, leaves out values
 * outside the ±200 window it checks, and rounds numbers with round. Fields are set only by the
 * constructor; the class has no setters.
 */
package io.midavik.pod.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;

public class Sensor {
    private int sensorTypeId;
    private boolean adaptiveLogging;
    private float currentReading;
    private float minThreshold;
    private float maxThreshold;
    private float logCondition;
    private JSONArray coefficients;
    private float average;
    private float minimum;
    private float maximum;
    private JSONArray sensorData;

    public Sensor(int sensorTypeId, boolean adaptiveLogging, float currentReading, float minThreshold, float maxThreshold, float logCondition, JSONArray coefficients,
                  float average, float minimum, float maximum, JSONArray sensorData) {
        this.sensorTypeId = sensorTypeId;
        this.adaptiveLogging = adaptiveLogging;
        this.currentReading = currentReading;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        this.logCondition = logCondition;
        this.coefficients = coefficients;
        this.average = average;
        this.minimum = minimum;
        this.maximum = maximum;
        this.sensorData = sensorData;
    }

    /**
     * Rounds through BigDecimal, which keeps the exact binary value of the double before applying
     * HALF_UP. For example, round(0.125, 2) gives 0.13 and round(-0.125, 2) gives -0.13, because
     * HALF_UP rounds ties away from zero. A negative places value throws before any work is done.
     */
    public static double round(double value, int places) {
        if(places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Build the json representation of multiple Sensor objects.
     * @param sensors the sensor list to convert
     * @param format 0 = full, 1 = logging, 2 = summary
     * @return the json array object
     */
    public static JSONArray toJsonArray(List<Sensor> sensors, int format) {
        // A null list yields an empty array rather than null, so callers can always put the result
        // into a payload.
        JSONArray jsonArray = new JSONArray();
        if(sensors != null) {
            JSONObject json;
            for (Sensor sensor : sensors) {
                // Only codes 2 and 1 are matched, so 0 and any other value fall through to the
                // full form.
                if (format == 2) {
                    json = sensor.toSummaryJson();
                } else if (format == 1) {
                    json = sensor.toLoggingJson();
                } else {
                    json = sensor.toJson();
                }
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    /**
     * Build the full json data representation for this sensor.
     * @return the json object
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensorTypeID", sensorTypeId);
            if(adaptiveLogging) {
                // The trigger is 0.5 for sensor type 1 and 3 for every other type; the key is left
                // out entirely when adaptive logging is off.
                float trigger = 1 == sensorTypeId ? 0.5f : 3f;
                json.put("adaptiveLoggingTrigger", trigger);
            }
            // Values above 200 are dropped from the object. The current reading goes out as a
            // formatted string from the shared two-decimal formatter, while the thresholds go out
            // as rounded numbers. Exactly 200 is kept here, unlike toLoggingJson.
            if(currentReading <= 200f) {
                json.put("currentReading", NearbyPodsAdapter.twoDecimalFormat.format(currentReading));
            }
            if(minThreshold <= 200f) {
                json.put("minThreshold", round(minThreshold, 2));
            }
            if(maxThreshold <= 200f) {
                json.put("maxThreshold", round(maxThreshold, 2));
            }
            json.put("logCondition", logCondition);
            json.put("coefficients", coefficients);
            // The minimum and maximum must both lie in [-200, 200]. Average is not range-checked
            // itself, but it is sent only together with them.
            if(minimum >= -200f && minimum <= 200f &&
                    maximum >= -200f && maximum <= 200f) {
                // only send valid data
                json.put("average", round(average, 2));
                json.put("minimum", round(minimum, 2));
                json.put("maximum", round(maximum, 2));
            }
            json.put("sensorData", sensorData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Build a short json data representation with the current reading.
     * @return the resulting json object
     */
    public JSONObject toSummaryJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensorTypeID", sensorTypeId);
            // Unlike toJson, the reading is sent with no range check.
            json.put("currentReading", NearbyPodsAdapter.twoDecimalFormat.format(currentReading));
            json.put("sensorData", sensorData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Build a brief json data representation with thresholds and coefficients.
     * @return the resulting json object
     */
    public JSONObject toLoggingJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensorTypeID", sensorTypeId);
            if (adaptiveLogging) {
                float trigger = 1 == sensorTypeId ? 0.5f : 3f;
                json.put("adaptiveLoggingTrigger", trigger);
            }
            // The test is strict here, so a threshold of exactly 200 is omitted, whereas toJson
            // keeps it.
            if (minThreshold < 200f) {
                json.put("minThreshold", round(minThreshold, 2));
            }
            if (maxThreshold < 200f) {
                json.put("maxThreshold", round(maxThreshold, 2));
            }
            json.put("coefficients", coefficients);
            json.put("sensorData", sensorData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }



    @Override
    public String toString() {
        // The adaptiveLoggingTrigger label shows the boolean flag, not the 0.5 or 3 trigger value
        // that the JSON builders emit.
        return "Sensor{"
                + "sensorTypeID=" + sensorTypeId
                + ", adaptiveLoggingTrigger=" + adaptiveLogging
                + ", currentReading=" + currentReading
                + ", minThreshold=" + minThreshold
                + ", maxThreshold=" + maxThreshold
                + ", logCondition=" + logCondition
                + ", coefficients=" + coefficients
                + ", average=" + average
                + ", minimum=" + minimum
                + ", maximum=" + maximum
                + ", sensorData=" + sensorData
                + '}';
    }
}
