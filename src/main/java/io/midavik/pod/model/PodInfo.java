/*
 * Carries the metadata of one tracking event (event type, times, location, device settings, sensor
 * data and alerts) and turns it into JSON request bodies. It is filled either from individual
 * values, where a colon-separated hex MAC address is parsed into a long, or from a JSON object
 * whose missing keys fall back to defaults. Each of the four to*Json methods starts from the
 * user's username and password and adds its own set of fields. Optional times are compared with
 * DateUtils.getReferenceEpochSeconds() before being sent, and coordinates are sent only when they
 * are not both zero.
 */
package io.midavik.pod.model;

import io.midavik.pod.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodInfo {

    /**
     * Supplies username and password to every to*Json method; the JSON constructor leaves it
     * unset.
     */
    private User user;

    public String trackingId;

    public int eventTypeId;

    public long eventTime;

    public long startTime;

    public double latitude;

    public double longitude;

    public String name;

    public String notes;

    public int productNumber;

    public long calibrationDate = 0;

    public int gracePeriod;

    public int loggingInterval;

    /**
     * MAC address as a number: the hex digits of the address with the colons removed.
     */
    public long macAddress;

    public JSONArray sensors;

    public JSONArray timestamps;

    public JSONObject debug;

    /**
     * Stays null unless the JSON constructor or setAlerts fills it; each body that includes alerts
     * adds them only when non-null.
     */
    public JSONArray alerts;

    /**
     * Left at 0 unless set; toStopJson and toStartJson send it only when it is later than the
     * reference epoch.
     */
    public long fullSyncTime = 0;

    private long activationTime = 0;

    /**
     * Defaults to 1 and is sent by the stop, start and subscribe bodies.
     */
    private long activationMethod = 1;

    /**
     * Sent by toStopJson only, and only when later than the reference epoch.
     */
    private long stopLoggingTime = 0;

    /**
     * Sent only by toStopJson and toStartJson.
     */
    private int logCondition = 0;

    public PodInfo(User user, String trackingId, int eventTypeID, long eventTime, long startTime, double latitude, double longitude, String name, String notes, int productNumber, int gracePeriod, int loggingInterval, String macAddress, JSONArray sensors, JSONArray timestamps, JSONObject debug) {
        this.user = user;
        this.trackingId = trackingId;
        this.eventTypeId = eventTypeID;
        this.eventTime = eventTime;
        this.startTime = startTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.notes = notes;
        this.productNumber = productNumber;
        this.gracePeriod = gracePeriod;
        this.loggingInterval = loggingInterval;
        // Removes the colons and parses in base 16, so "00:00:00:00:01:0A" becomes 266. Other
        // separators or non-hex characters throw NumberFormatException.
        this.macAddress = Long.parseLong(macAddress.replaceAll(":", ""), 16);
        this.sensors = sensors;
        this.timestamps = timestamps;
        this.debug = debug;
    }

    /**
     * The org.json opt getters return defaults for missing keys: 0 for numbers, NaN for latitude
     * and longitude, "" for name and notes, and null for the arrays and debug. A null object
     * leaves every field at its initial value. user and trackingId are not read.
     */
    public PodInfo(JSONObject respJson) {
        if (respJson != null) {
            eventTypeId = respJson.optInt("eventTypeID");
            eventTime = respJson.optLong("eventTime");
            startTime = respJson.optLong("startTime");
            latitude = respJson.optDouble("latitude");
            longitude = respJson.optDouble("longitude");
            name = respJson.optString("name", "");
            notes = respJson.optString("notes", "");
            productNumber = respJson.optInt("productNumber");
            gracePeriod = respJson.optInt("gracePeriod");
            loggingInterval = respJson.optInt("loggingInterval");
            macAddress = respJson.optLong("MACAddress", 0);
            sensors = respJson.optJSONArray("sensors");
            timestamps = respJson.optJSONArray("timestamps");
            alerts = respJson.optJSONArray("alerts");
            debug = respJson.optJSONObject("debug");
        }
    }

    /**
     * Session body: trackingId goes out as sessionID, while name, notes, settings and all times
     * except eventTime are left out. JSONObject.put with a null value removes the key, so null
     * sensors or timestamps are simply absent.
     */
    public JSONObject toSessionJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("sessionID", trackingId);
            json.put("username", user.username);
            json.put("password", user.password);
            json.put("eventTypeID", eventTypeId);
            json.put("eventTime", eventTime);

            // Both zero counts as no location, so a fix at exactly 0,0 is never sent.
            if (0 != latitude || 0 != longitude) {
                json.put("latitude", latitude);
                json.put("longitude", longitude);
            }

            json.put("productNumber", productNumber);

            json.put("MACAddress", macAddress);

            json.put("sensors", sensors);
            json.put("timestamps", timestamps);
            if (alerts != null) {
                json.put("alerts", alerts);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Stop body: adds stopLoggingTime when later than the reference epoch, calibrationDate when
     * not earlier than it, and fullSyncTime when later, plus name, notes, settings, debug,
     * activationMethod and logCondition.
     */
    public JSONObject toStopJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("username", user.username);
            json.put("password", user.password);
            json.put("eventTypeID", eventTypeId);
            json.put("eventTime", eventTime);

            if (stopLoggingTime > DateUtils.getReferenceEpochSeconds()) {
                json.put("stopLoggingTime", stopLoggingTime);
            }

            if (0 != latitude || 0 != longitude) {
                json.put("latitude", latitude);
                json.put("longitude", longitude);
            }

            json.put("name", name);
            json.put("notes", notes);
            json.put("productNumber", productNumber);
            if (calibrationDate >= DateUtils.getReferenceEpochSeconds()) {
                json.put("calibrationDate", calibrationDate);
            }
            json.put("gracePeriod", gracePeriod);
            json.put("loggingInterval", loggingInterval);

            json.put("MACAddress", macAddress);

            json.put("sensors", sensors);
            json.put("timestamps", timestamps);
            if (alerts != null) {
                json.put("alerts", alerts);
            }
            json.put("debug", debug);

            if (fullSyncTime > DateUtils.getReferenceEpochSeconds()) {
                json.put("fullSyncTime", fullSyncTime);
            }
            json.put("activationMethod", activationMethod);
            json.put("logCondition", logCondition);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Start body: the same as the stop body, except that startTime is sent as startLoggingTime and
     * activationTime takes the place of stopLoggingTime, under the same later-than-reference rule.
     */
    public JSONObject toStartJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("username", user.username);
            json.put("password", user.password);
            json.put("eventTypeID", eventTypeId);
            json.put("eventTime", eventTime);
            json.put("startLoggingTime", startTime);

            if (activationTime > DateUtils.getReferenceEpochSeconds()) {
                json.put("activationTime", activationTime);
            }

            if (0 != latitude || 0 != longitude) {
                json.put("latitude", latitude);
                json.put("longitude", longitude);
            }

            json.put("name", name);
            json.put("notes", notes);
            json.put("productNumber", productNumber);
            if (calibrationDate >= DateUtils.getReferenceEpochSeconds()) {
                json.put("calibrationDate", calibrationDate);
            }
            json.put("gracePeriod", gracePeriod);
            json.put("loggingInterval", loggingInterval);

            json.put("MACAddress", macAddress);

            json.put("sensors", sensors);
            json.put("timestamps", timestamps);
            if (alerts != null) {
                json.put("alerts", alerts);
            }
            json.put("debug", debug);

            if (fullSyncTime > DateUtils.getReferenceEpochSeconds()) {
                json.put("fullSyncTime", fullSyncTime);
            }
            json.put("activationMethod", activationMethod);
            json.put("logCondition", logCondition);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Subscribe body: sends startTime under both startTime and startLoggingTime, fixes subscribe
     * to true and public to false, and leaves out alerts, fullSyncTime and logCondition.
     */
    public JSONObject toSubscribeJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("username", user.username);
            json.put("password", user.password);
            json.put("eventTypeID", eventTypeId);
            json.put("eventTime", eventTime);
            json.put("startTime", startTime);
            json.put("startLoggingTime", startTime);

            if (0 != latitude || 0 != longitude) {
                json.put("latitude", latitude);
                json.put("longitude", longitude);
            }
            json.put("name", name);
            json.put("subscribe", true);
            json.put("public", false);
            json.put("notes", notes);
            json.put("productNumber", productNumber);
            json.put("gracePeriod", gracePeriod);
            json.put("loggingInterval", loggingInterval);

            json.put("MACAddress", macAddress);
            json.put("sensors", sensors);
            json.put("timestamps", timestamps);
            json.put("debug", debug);
            json.put("activationMethod", activationMethod);
            if (activationTime > DateUtils.getReferenceEpochSeconds()) {
                json.put("activationTime", activationTime);
            }
            if (calibrationDate >= DateUtils.getReferenceEpochSeconds()) {
                json.put("calibrationDate", calibrationDate);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    public void setFullSyncTime(long fullSyncTime) {
        this.fullSyncTime = fullSyncTime;
    }

    public void setActivationTime(long activationTime) {
        this.activationTime = activationTime;
    }

    public void setActivationMethod(int activationMethod) {
        this.activationMethod = activationMethod;
    }

    public void setStopLoggingTime(long stopLoggingTime) {
        this.stopLoggingTime = stopLoggingTime;
    }

    public void setCalibrationDate(Date calibrationDate) {
        // Converts milliseconds to whole seconds by truncating, so 1500 ms becomes 1.
        this.calibrationDate = calibrationDate.getTime() / 1000L;
    }

    /**
     * A null list leaves any earlier alerts untouched. Otherwise the array is replaced by one
     * built from each Alert's toJson, in list order.
     */
    public void setAlerts(List<Alert> alerts) {
        if (alerts != null) {
            this.alerts = new JSONArray();
            for(Alert a : alerts) {
                this.alerts.put(a.toJson());
            }
        }
    }

    public void setLogCondition(int logCondition) {
        this.logCondition = logCondition;
    }

    @Override
    public String toString() {
        return "PodInfo{" +
                "user=" + user +
                ", trackingId='" + trackingId + '\'' +
                ", eventTypeID=" + eventTypeId +
                ", logCondition=" + logCondition +
                ", eventTime=" + eventTime +
                ", startTime=" + startTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", name='" + name + '\'' +
                ", notes='" + notes + '\'' +
                ", productNumber=" + productNumber +
                ", calibrationDate=" + calibrationDate +
                ", gracePeriod=" + gracePeriod +
                ", loggingInterval=" + loggingInterval +
                ", MACAddress=" + macAddress +
                ", sensors=" + sensors +
                ", timestamps=" + timestamps +
                ", alerts=" + alerts +
                ", debug=" + debug +
                ", fullSyncTime=" + fullSyncTime +
                ", activationTime=" + activationTime +
                ", activationMethod=" + activationMethod +
                '}';
    }
}
