/*
 * Builds alert records from a pod's warning bits and turns them into JSON. createAlerts maps each
 * of four temperature and humidity warnings on an unhealthy pod to one Alert, using sensor 1 for
 * temperature and sensor 2 for humidity. toJson writes each alert as an object with sensorNumber,
 * alertTypeID and, when a time is known, timeExceeded.
 */
package io.midavik.pod.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert {

    public static int TYPE_TEMP_HIGH = 1;
    public static int TYPE_TEMP_LOW = 2;
    public static int TYPE_HUMIDITY_HIGH = 8;
    public static int TYPE_HUMIDITY_LOW = 9;

    private int sensorNumber;
    private int alertTypeId;
    private int timeExceeded;

    public Alert(int sensorNumber, int alertTypeId, int timeExceeded) {
        this.sensorNumber = sensorNumber;
        this.alertTypeId = alertTypeId;
        this.timeExceeded = timeExceeded;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("sensorNumber", sensorNumber);
            jsonObject.put("alertTypeID", alertTypeId);
            // -3 marks an alert without an exceeded time
            if (timeExceeded != -3) {
                // Zero or negative times are written as 0: for example, -5 becomes 0, while 120
                // stays 120.
                jsonObject.put("timeExceeded", timeExceeded <= 0 ? 0 : timeExceeded);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static List<Alert> createAlerts(Pod pod) {
        // Returns null, not an empty list, for a null or healthy pod. Because isHealthy checks
        // exactly these four warnings, a returned list always holds at least one alert, in the
        // order cold, hot, dry, humid.
        if (pod == null || pod.isHealthy()) {
            return null;
        }

        List<Alert> alerts = new ArrayList<Alert>();

        if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {
            alerts.add(new Alert(1, TYPE_TEMP_LOW, -3));
        }

        if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {
            alerts.add(new Alert(1, TYPE_TEMP_HIGH, -3));
        }

        if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {
            alerts.add(new Alert(2, TYPE_HUMIDITY_LOW, -3));
        }

        if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {
            alerts.add(new Alert(2, TYPE_HUMIDITY_HIGH, -3));
        }

        return alerts;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "sensorNumber=" + sensorNumber +
                ", alertTypeID=" + alertTypeId +
                ", timeExceeded=" + timeExceeded +
                '}';
    }
}
