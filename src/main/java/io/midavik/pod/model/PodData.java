/*
 * Holds the values read from one device. Setters decode raw byte fields into counts, times,
 * thresholds, triggers, coefficients and scaled current readings, and the temperature and humidity
 * reading lists are stored alongside them. getInstance creates a shared instance the first time it
 * is called, and resetInstance drops it so the next call builds an empty one. Once readings are
 * set, removeInvalidReadings prunes them in place. After that, getValues, getTimestamps,
 * getReadingCount and getAverageValue all read the pruned lists. Static helpers turn second counts
 * into localized text using string resources from the application context.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.util.Log;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.codec.BufferUtils;
import io.midavik.pod.util.codec.HexEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PodData {

    private static final String TAG = PodData.class.getSimpleName();

    /**
     * Shared instance, created by the first getInstance call and cleared by resetInstance. The
     * public constructor still allows separate instances that this field does not track.
     */
    private static PodData instance = null;

    public PodData() {

    }

    /**
     * Creates the shared instance only when none exists; otherwise returns the same object, with
     * whatever the setters have already stored in it.
     */
    public static PodData getInstance() {
        if (instance == null) {
            instance = new PodData();
        }
        return instance;
    }

    /**
     * Raw UTF-8 decoded name; getDeviceName cleans it each time it is read.
     */
    private String deviceName;
    private int overallResetCount;
    private int shipmentResetCount;
    private int startLoggingTime;
    private int activationTime;
    private int batteryLevel;
    private int logByteCount;
    private int humidityLogByteCount;
    private int currentTime;

    /**
     * Holds the raw signed hundredths divided by 100, so it is in whole units with two decimal
     * places.
     */
    private float currentBoardTemperature;
    private float currentHumidity;

    private int timeSpentHotTemp;
    private int timeSpentColdTemp;
    private int timeOverThresholdRh;
    private int timeUnderThresholdRh;
    /**
     * Starts at 1. setButtonPressActive(boolean) stores 2 for active and 1 for inactive, and
     * isButtonPressActive compares against 2.
     */
    private int buttonPressActive = 1;

    private int loggingInterval;
    private int gracePeriod;
    private int minimumTempThreshold;
    private int maximumTempThreshold;
    private int minimumHumidThreshold;
    private int maximumHumidThreshold;

    private String humidityCoefficient;
    private String temperatureCoefficient;
    /**
     * Signed 16-bit trigger values, checked against the two sentinel values in hasInvalidTriggers.
     */
    private short humidityLogTrigger;
    private short temperatureLogTrigger;
    private String firmwareVersion;
    private int calibrationDate;
    private byte deviceFlag;
    private byte deviceMode;
    private short deviceStatus;
    private short cumulativeLoggingMinutes;

    /**
     * Owner ID bytes, read back as big-endian 16-bit values by getOwnerIdA and getOwnerIdB.
     */
    private byte[] ownerIdA;
    private byte[] ownerIdB;

    /**
     * Coefficient bytes as copied by setCoefficients; the matching String fields hold the same
     * bytes reversed and hex-formatted.
     */
    private byte[] humidityCoefficientRaw;
    private byte[] temperatureCoefficientRaw;

    /**
     * Public and null until setReadings. removeInvalidReadings removes entries from these lists in
     * place, and its paired path takes index i of both lists as the same moment.
     */
    public List<Reading> tempReadings = null;
    public List<Reading> humidReadings = null;

    /**
     * Three slots: average at index 0, minimum at 1, maximum at 2. The getters return the array
     * itself, so a caller writing into it changes this object.
     */
    private float[] avgMinMaxHumid = new float[3];
    private float[] avgMinMaxTemp = new float[3];

    // Encodes the bytes in reverse order, comma separated
    private String formatBytes(byte[] bytes) {
        // Each byte is hex-encoded on its own through HexEncoder, so {a, b, c} becomes
        // hex(c),hex(b),hex(a) with no trailing comma; an empty array gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte current = bytes[bytes.length - 1 - i];
            builder.append(HexEncoder.toHexString(new byte[]{current}));
            if (i < bytes.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Masking removes sign extension, so the byte -1 (0xFF) becomes 255 instead of -1.
     */
    public static int toUnsignedInt(byte x) {
        return x & 0xff;
    }

    /**
     * Reports only the largest whole unit and truncates the rest. For example, 3700 s gives 61
     * minutes, then 1 hour, which uses the singular hour word. 90000 s gives 25 hours, shown as 1
     * day when showDays is true and as 25 hours otherwise.
     */
    public static String formatDuration(int seconds, boolean showDays) {

        Context context = MidavikApplication.getAppContext();
        String min_multi = context.getString(R.string.minutes_str);
        String sec_multi = context.getString(R.string.seconds_str);
        String hr_multi = context.getString(R.string.hours_str);
        String days_multi = context.getString(R.string.days_str);

        String min_single = context.getString(R.string.minute_str);
        String sec_single = context.getString(R.string.second_str);
        String hr_single = context.getString(R.string.hour_str);
        String day_single = context.getString(R.string.day_str);

        String duration;
        if(seconds >= 60) {
            int minutes = seconds / 60;
            if(minutes >= 60) {
                int hours = minutes / 60;
                if(showDays && hours >= 24) {
                    int days = hours / 24;
                    duration = days + " " + (days == 1 ? day_single : days_multi);
                } else {
                    duration = hours + " " + (hours == 1 ? hr_single : hr_multi);
                }
            } else {
                duration = minutes + " " + (minutes == 1 ? min_single : min_multi);
            }
        } else {
            // Zero or negative input is printed as-is with the plural minutes word, so 0 gives "0"
            // followed by the minutes string.
            if(seconds < 1) {
                duration = seconds + " " + min_multi;
            } else {
                duration = seconds + " " + (seconds == 1 ? sec_single : sec_multi);
            }
        }
        return duration;
    }

    /**
     * Truncates to one unit chosen by designator: 0 means minutes, any other value means hours.
     * For example, 5400 s gives 90 minutes or 1 hour. Unlike formatDuration, it always uses the
     * plural words.
     */
    public static String formatDurationShort(Context context, int seconds, int designator) {
        String display = null;
        if(designator == 0) {
            int minutes = seconds / 60;
            display = minutes + " " + context.getString(R.string.minutes_str);
        } else {
            int hours = seconds / 3600;
            display = hours + " " + context.getString(R.string.hours_str);
        }
        return display;
    }

    /**
     * True only for 12700 and 32767 (Short.MAX_VALUE); hasInvalidTriggers treats any other stored
     * trigger as invalid.
     */
    private boolean isSentinelValue(int val) {
        return 12700 == val || 32767 == val;
    }



    public short getCumulativeLoggingMinutes() {
        return cumulativeLoggingMinutes;
    }

    /**
     * Reads an int from the first four bytes through BufferUtils.
     */
    public void setCalibrationDate(byte[] calibrationDate) {
        ByteBuffer buf = BufferUtils.toByteBuffer(calibrationDate, 0, 4);
        this.calibrationDate = buf.getInt();
    }

    public byte getDeviceFlag() {
        return deviceFlag;
    }

    /**
     * Keeps only the first byte, signed; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setDeviceMode(byte[] deviceMode) {
        this.deviceMode = deviceMode[0];
    }

    public short getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Same first-byte rule as setDeviceMode.
     */
    public void setDeviceFlag(byte[] deviceFlag) {
        this.deviceFlag = deviceFlag[0];
    }

    public byte getDeviceMode() {
        return deviceMode;
    }

    /**
     * Reads a signed short from the first two bytes.
     */
    public void setDeviceStatus(byte[] deviceStatus) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(deviceStatus, 0, 2);
        this.deviceStatus = buffer.getShort();
    }

    /**
     * Strips every non-digit and parses what remains, so "v1.4.2" gives 142. A version with no
     * digits leaves an empty string; its NumberFormatException is caught and the method returns 0,
     * as it does when no version is set. Digit strings too long for an int also fall back to 0.
     */
    public int getFirmwareVersionInt() {
        if (firmwareVersion != null) {
            String digits = firmwareVersion.replaceAll("[^\\d]", "");
            try {
                return Integer.parseInt(digits);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Signed 16-bit value from the first two bytes, logged after it is stored.
     */
    public void setCumulativeLoggingMinutes(byte[] cumulativeLoggingMinutes) {
        ByteBuffer buf = BufferUtils.toByteBuffer(cumulativeLoggingMinutes, 0, 2);
        this.cumulativeLoggingMinutes = buf.getShort();
        Logger.debug(TAG, "set One90 cumulative logging min to: " + this.cumulativeLoggingMinutes);
    }

    public int getCalibrationDate() {
        return calibrationDate;
    }

    /**
     * Wraps the bytes in ByteBuffer's default big-endian order and reads length/2 shorts, so an
     * odd trailing byte is ignored. Values are signed, so 0xFFFF comes out as -1. Returns an empty
     * list when no owner IDs were set.
     */
    public List<Integer> getOwnerIdA() {
        List<Integer> ownerIds = new ArrayList<>();
        if (ownerIdA != null) {
            ByteBuffer buf = ByteBuffer.wrap(ownerIdA);
            for (int i = 0; i < ownerIdA.length/2; i++) {
                ownerIds.add((int) buf.getShort());
            }
        }
        return ownerIds;
    }

    /**
     * Same decoding as getOwnerIdA, applied to the second owner-ID block.
     */
    public List<Integer> getOwnerIdB() {
        List<Integer> ownerIds = new ArrayList<>();
        if (ownerIdB != null) {
            ByteBuffer buf = ByteBuffer.wrap(ownerIdB);
            for (int i = 0; i < ownerIdB.length/2; i++) {
                ownerIds.add((int) buf.getShort());
            }
        }
        return ownerIds;
    }

    /**
     * Inserting each value at index 0 reverses the byte order, matching the reversed text in
     * temperatureCoefficient. Bytes are made unsigned, so {0x01, 0xFF} yields [255, 1]; unset
     * bytes give an empty list.
     */
    public List<Integer> getTemperatureCoefficientRaw() {
        List<Integer> result = new ArrayList<>();
        if (temperatureCoefficientRaw != null) {
            for(int i = 0; i < temperatureCoefficientRaw.length; i++) {
                result.add(0, toUnsignedInt(temperatureCoefficientRaw[i]));
            }
        }
        return result;
    }

    /**
     * Same reversal and unsigned conversion as getTemperatureCoefficientRaw, applied to the
     * humidity bytes.
     */
    public List<Integer> getHumidityCoefficientRaw() {
        List<Integer> result = new ArrayList<>();
        if (humidityCoefficientRaw != null) {
            for(int i = 0; i < humidityCoefficientRaw.length; i++) {
                result.add(0, toUnsignedInt(humidityCoefficientRaw[i]));
            }
        }
        return result;
    }

    public float[] getAvgMinMaxTemp() {
        return avgMinMaxTemp;
    }

    public float[] getAvgMinMaxHumid() {
        return avgMinMaxHumid;
    }

    /**
     * Writes into the existing array, so an array already returned by getAvgMinMaxTemp shows the
     * new values.
     */
    public void setAvgMinMaxTemp(float avg, float min, float max) {
        avgMinMaxTemp[0] = avg;
        avgMinMaxTemp[1] = min;
        avgMinMaxTemp[2] = max;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Stores the caller's list itself, not a copy, so a later removeInvalidReadings call prunes
     * that same list.
     */
    public void setReadings(List<Reading> readings, boolean isTemp) {
        if (isTemp) {
            tempReadings = readings;
        } else {
            humidReadings = readings;
        }
    }

    /**
     * Encodes the flag as 2 or 1, the values isButtonPressActive tests against.
     */
    public void setButtonPressActive(boolean active) {
        buttonPressActive = active ? 2 : 1;
    }

    /**
     * Decodes the bytes as UTF-8. Control and non-ASCII characters are kept here and are only
     * replaced when the name is read through getDeviceName.
     */
    public void setDeviceName(byte[] name) {
        try{
            deviceName = new String(name, "UTF-8");
        }catch(UnsupportedEncodingException e) {
            deviceName = "Unknown";
            e.printStackTrace();
        }
    }

    /**
     * For designator A or C, both triggers must be sentinel values; otherwise only the temperature
     * trigger is checked. Any non-sentinel trigger makes this return true.
     */
    public boolean hasInvalidTriggers(Pod pod) {
        if (pod.isDesignatorAOrC()) {
            return !isSentinelValue(temperatureLogTrigger) || !isSentinelValue(humidityLogTrigger);
        } else {
            return !isSentinelValue(temperatureLogTrigger);
        }
    }

    /**
     * Sorts each reading into one of three outcomes in a single pass. Timestamps before the first
     * reading go to the down list. Timestamps not later than the last kept one, or values out of
     * range, go to the removal list. All others are kept and advance lastTimestamp. Only the
     * removal list is counted in the result. Example with reference 50 and timestamps 100, 90,
     * 100, 150: downCutoff is 99, so 100 is kept, 90 is down, the second 100 is removed, 150 is
     * kept, and 1 is returned.
     */
    public int removeInvalidReadings(Pod pod) {
        int count = 0;
        // Readings at or before DateUtils.getReferenceEpochSeconds() are rejected as well, because nothing
        // kept can be stamped at or before this starting value.
        long lastTimestamp = DateUtils.getReferenceEpochSeconds();
        // Readings at or before this point lie before the first reading
        long downCutoff = lastTimestamp;
        if (tempReadings != null && tempReadings.size() > 0) {
            // Minus one, so the first reading passes the down check and is judged by the later
            // tests instead.
            downCutoff = tempReadings.get(0).timestamp - 1;
        }

        if (pod.isDesignatorAOrC()) {
            // Humidity is paired with temperature by index, so the lists must be the same length.
            // If either list is null or the sizes differ, nothing is removed and 0 is returned.
            if (tempReadings != null && humidReadings != null && tempReadings.size() == humidReadings.size()) {
                List<Reading> downTempReadings = new ArrayList<>();
                List<Reading> downHumidReadings = new ArrayList<>();
                List<Reading> remTempReadings = new ArrayList<>();
                List<Reading> remHumidReadings = new ArrayList<>();
                for (int i = 0; i < tempReadings.size(); i++) {
                    Reading tempReading = tempReadings.get(i);
                    Reading humidReading = humidReadings.get(i);

                    // An early reading is dropped and leaves lastTimestamp where it was.
                    if (tempReading.timestamp <= downCutoff) {
                        downTempReadings.add(tempReading);
                        downHumidReadings.add(humidReading);
                        continue;
                    } else if (tempReading.timestamp <= lastTimestamp ||
                                    (tempReading.value < -200 || tempReading.value > 200) ||
                                    (humidReading.value < 0 || humidReading.value > 100)) {
                        // Kept temperatures lie in -200..200 and kept humidities in 0..100, both
                        // inclusive; one bad value drops both readings of the pair.
                        remTempReadings.add(tempReading);
                        remHumidReadings.add(humidReading);
                        continue;
                    }
                    // Only kept readings move this mark, so each reading is compared with the last
                    // accepted timestamp, never with a dropped one.
                    lastTimestamp = tempReading.timestamp;
                }
                // removeAll matches through equals, which Reading does not override, so only these
                // exact objects are removed, even when another reading has the same timestamp and
                // value.
                tempReadings.removeAll(downTempReadings);
                humidReadings.removeAll(downHumidReadings);
                // Readings dropped as early are removed but not included in this count.
                count = remTempReadings.size();
                tempReadings.removeAll(remTempReadings);
                humidReadings.removeAll(remHumidReadings);
                Logger.debug("PodData", "removeInvalidReadings toRemoveTemp=" + remTempReadings + ", toRemoveHumid=" + remHumidReadings +
                        ", toRemoveDownTemp=" + downTempReadings + ", toRemoveDownHumid=" + downHumidReadings);
            }
        } else {
            // Single-sensor path: same rules without humidity, needing only a non-empty
            // temperature list.
            if (tempReadings != null && tempReadings.size() > 0) {
                List<Reading> downTempReadings = new ArrayList<>();
                List<Reading> remTempReadings = new ArrayList<>();
                for (int i = 0; i < tempReadings.size(); i++) {
                    Reading tempReading = tempReadings.get(i);
                    if (tempReading.timestamp <= downCutoff) {
                        downTempReadings.add(tempReading);
                        continue;
                    } else if (tempReading.timestamp <= lastTimestamp ||
                                    (tempReading.value < -200 || tempReading.value > 200)) {
                        remTempReadings.add(tempReading);
                        continue;
                    }
                    lastTimestamp = tempReading.timestamp;
                }
                tempReadings.removeAll(downTempReadings);
                count = remTempReadings.size();
                tempReadings.removeAll(remTempReadings);
                Logger.debug("PodData", "removeInvalidReadings toRemoveTemp=" + remTempReadings +
                        ", toRemoveDownTemp=" + downTempReadings);
            }
        }

        Logger.debug("PodData", "removeInvalidReadings removeCount=" + count + ", " + pod + ", tempReadings=" + (tempReadings == null? 0 : tempReadings.size()));
        return count;
    }

    /**
     * Timestamps in list order; a list that was never set gives an empty result.
     */
    public List<Long> getTimestamps(boolean isTemp) {
        List<Long> timestamps = new ArrayList<>();
        if (isTemp) {
            if (tempReadings != null) {
                for (Reading r : tempReadings) {
                    timestamps.add(r.timestamp);
                }
            }
        } else {
            if (humidReadings != null) {
                for (Reading r : humidReadings) {
                    timestamps.add(r.timestamp);
                }
            }
        }
        return timestamps;
    }

    /**
     * Clears only the static reference. This object and anyone holding it keep their data, and the
     * next getInstance call creates a fresh, empty instance.
     */
    public void resetInstance() {
        instance = null;
    }

    public void setAvgMinMaxHumid(float avg, float min, float max) {
        avgMinMaxHumid[0] = avg;
        avgMinMaxHumid[1] = min;
        avgMinMaxHumid[2] = max;
    }

    /**
     * Signed 16-bit value widened to int, so two all-ones bytes give -1.
     */
    public void setOverallResetCount(byte[] overallResetCount) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(overallResetCount, 0, 2);
        this.overallResetCount = buffer.getShort();
    }

    /**
     * Trims after the replacement, so the name Pod followed by two NUL bytes reads back as "Pod";
     * an unset name gives an empty string.
     */
    public String getDeviceName() {
        // Replace non-printable characters with spaces
        return deviceName != null ? deviceName.replaceAll("[^\\x20-\\x7e]", " ").trim() : "";
    }

    /**
     * Values in list order from the chosen list; an unset list gives an empty result.
     */
    public List<Float> getValues(boolean isTemp) {
        List<Float> values = new ArrayList<>();
        if (isTemp && tempReadings != null) {
            for (Reading r : tempReadings) {
                values.add(r.value);
            }
        } else if (!isTemp && humidReadings != null) {
            for (Reading r : humidReadings) {
                values.add(r.value);
            }
        }
        return values;
    }

    /**
     * Takes the first byte signed, so 0xFF is stored as -1.
     */
    public void setShipmentResetCount(byte[] shipmentResetCount) {
        this.shipmentResetCount = shipmentResetCount[0];
    }

    public int getOverallResetCount() {
        return overallResetCount;
    }

    /**
     * Returns 0 when the chosen list was never set.
     */
    public int getReadingCount(boolean isTemp) {
        int count = 0;
        if (isTemp) {
            if (tempReadings != null) {
                count = tempReadings.size();
            }
        } else {
            if (humidReadings != null) {
                count = humidReadings.size();
            }
        }
        return count;
    }

    public void setStartLoggingTime(byte[] startLoggingTime) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(startLoggingTime, 0, 4);
        this.startLoggingTime = buffer.getInt();
    }

    // Time-weighted average of the readings
    public float getAverageValue(boolean isTemp) {

        // isTemp picks the list; an empty or null list falls through and returns 0.
        List<Reading> readings = isTemp ? tempReadings : humidReadings;

        if (readings != null) {
            if (readings.size() == 1) {
                // A single reading has no interval to weigh, so its value is returned directly.
                return readings.get(0).value;
            } else if (readings.size() > 1){
                float weightedAvg = 0;

                // The span from the first to the last timestamp; each interval's weight is its
                // share of this span.
                float totalTime = Math.abs(readings.get(0).timestamp - readings.get(readings.size() - 1).timestamp);
                Reading lastReading = readings.get(0);

                for (int i = 1; i < readings.size(); i++) {
                    float val = readings.get(i).value;
                    // Each reading is weighted by the gap since the previous reading, so the first
                    // reading's value never enters the sum. For example, timestamps 0, 10, 30 with
                    // values 5, 10, 20 give (10*10 + 20*20)/30 ≈ 16.67.
                    float weight = ((readings.get(i).timestamp - lastReading.timestamp) * val)/totalTime;
                    weightedAvg += weight;

                    lastReading = readings.get(i);
                }

                return weightedAvg;
            }
        }
        return 0;
    }

    public int getShipmentResetCount() {
        return shipmentResetCount;
    }

    public void setActivationTime(byte[] activationTime) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(activationTime, 0, 4);
        this.activationTime = buffer.getInt();
    }

    public int getStartLoggingTime() {
        return startLoggingTime;
    }

    /**
     * Pads the first byte into a big-endian int, so 0xC8 gives 200 rather than -56. A null or
     * empty array sets 100.
     */
    public void setBatteryLevel(byte[] batteryLevel) {
        if (batteryLevel != null && batteryLevel.length >= 1) {
            this.batteryLevel = ByteBuffer.wrap(new byte[]{0, 0, 0, batteryLevel[0]}).getInt();
        } else {
            this.batteryLevel = 100;
        }
    }

    public int getActivationTime() {
        return activationTime;
    }

    public void setLogByteCount(byte[] logByteCount) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(logByteCount, 0, 4);
        // Reads an int from the first four bytes through BufferUtils.
        this.logByteCount = buffer.getInt();
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setHumidityLogByteCount(byte[] humidityLogByteCount) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(humidityLogByteCount, 0, 4);
        this.humidityLogByteCount = buffer.getInt();
    }

    public int getLogByteCount() {
        return logByteCount;
    }

    public void setCurrentTime(byte[] currentTime) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(currentTime, 0, 4);
        this.currentTime = buffer.getInt();
    }

    public int getHumidityLogByteCount() {
        return humidityLogByteCount;
    }

    public void setCurrentBoardTemperature(byte[] currentBoardTemperature) {
        // Signed 16-bit value in hundredths, so 2345 becomes 23.45 and -512 becomes -5.12.
        ByteBuffer buffer = BufferUtils.toByteBuffer(currentBoardTemperature, 0, 2);
        this.currentBoardTemperature = buffer.getShort();
        this.currentBoardTemperature /= 100f;
    }

    public float getCurrentBoardTemperature() {
        return currentBoardTemperature;
    }

    public void setCurrentHumidity(byte[] humidity) {
        // Same hundredths scaling as the board temperature, so 4560 becomes 45.6.
        ByteBuffer buffer = BufferUtils.toByteBuffer(humidity, 0, 2);
        this.currentHumidity = buffer.getShort();
        this.currentHumidity /= 100f;
    }

    public float getCurrentHumidity() {
        return currentHumidity;
    }

    public void setTimeSpentHotTemp(byte[] timeSpentHotTemp) {
        // Needs at least four bytes; null or shorter input resets the value to 0 rather than
        // keeping the previous one.
        if (timeSpentHotTemp != null && timeSpentHotTemp.length >= 4) {
            ByteBuffer buffer = BufferUtils.toByteBuffer(timeSpentHotTemp, 0, 4);
            this.timeSpentHotTemp = buffer.getInt();
        } else {
            this.timeSpentHotTemp = 0;
        }
    }

    public int getTimeSpentHotTemp() {
        return timeSpentHotTemp;
    }

    public void setTimeSpentColdTemp(byte[] timeSpentColdTemp) {
        // Same four-byte rule as setTimeSpentHotTemp: short or null input stores 0.
        if (timeSpentColdTemp != null && timeSpentColdTemp.length >= 4) {
            ByteBuffer buffer = BufferUtils.toByteBuffer(timeSpentColdTemp, 0, 4);
            this.timeSpentColdTemp = buffer.getInt();
        } else {
            this.timeSpentColdTemp = 0;
        }
    }

    public int getTimeSpentColdTemp() {
        return timeSpentColdTemp;
    }

    public void setTimeOverThresholdRh(byte[] timeSpentOverThresholdRh) {
        // Same four-byte rule as setTimeSpentHotTemp: short or null input stores 0.
        if (timeSpentOverThresholdRh != null && timeSpentOverThresholdRh.length >= 4) {
            ByteBuffer buffer = BufferUtils.toByteBuffer(timeSpentOverThresholdRh, 0, 4);
            this.timeOverThresholdRh = buffer.getInt();
        } else {
            this.timeOverThresholdRh = 0;
        }
    }

    public int getTimeOverThresholdRh() {
        return timeOverThresholdRh;
    }

    public void setTimeUnderThresholdRh(byte[] timeSpentUnderThresholdRh) {
        // Same four-byte rule as setTimeSpentHotTemp: short or null input stores 0.
        if (timeSpentUnderThresholdRh != null && timeSpentUnderThresholdRh.length >= 4) {
            ByteBuffer buffer = BufferUtils.toByteBuffer(timeSpentUnderThresholdRh, 0, 4);
            this.timeUnderThresholdRh = buffer.getInt();
        } else {
            this.timeUnderThresholdRh = 0;
        }
    }

    public int getTimeUnderThresholdRh() {
        return timeUnderThresholdRh;
    }

    /**
     * Stores the first byte unchanged, so only a value of 2 can make isButtonPressActive true.
     */
    public void setButtonPressActive(byte[] buttonPressActive) {
        this.buttonPressActive = buttonPressActive[0];
    }

    public int getLoggingInterval() {
        return loggingInterval;
    }

    public void setLoggingInterval(byte[] loggingInterval) {
        this.loggingInterval = DateUtils.bytesToInt(loggingInterval);
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(byte[] gracePeriod) {
        // Reads an int from the first four bytes through BufferUtils.
        ByteBuffer buffer = BufferUtils.toByteBuffer(gracePeriod, 0, 4);
        this.gracePeriod = buffer.getInt();
    }

    public void setMinimumTempThreshold(byte[] minimumTempThreshold) {
        // The threshold setters each read a signed short from the first two bytes and widen it to
        // int.
        ByteBuffer buffer = BufferUtils.toByteBuffer(minimumTempThreshold, 0, 2);
        this.minimumTempThreshold = buffer.getShort();
    }

    /**
     * True only when the firmware number is above 140 (e.g. "1.4.1" gives 141) and the stored flag
     * is 2. With no firmware version set, the number is 0, so this is false.
     */
    public boolean isButtonPressActive() {
        return getFirmwareVersionInt() > 140 && buttonPressActive == 2;
    }

    public int getMinimumTempThreshold() {
        return minimumTempThreshold;
    }

    public void setMaximumTempThreshold(byte[] maximumTempThreshold) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(maximumTempThreshold, 0, 2);
        this.maximumTempThreshold = buffer.getShort();
    }

    public int getMaximumTempThreshold() {
        return maximumTempThreshold;
    }

    public void setMinimumHumidThreshold(byte[] minimumHumidThreshold) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(minimumHumidThreshold, 0, 2);
        this.minimumHumidThreshold = buffer.getShort();
    }

    public int getMinimumHumidThreshold() {
        return minimumHumidThreshold;
    }

    public void setMaximumHumidThreshold(byte[] maximumHumidThreshold) {
        ByteBuffer buffer = BufferUtils.toByteBuffer(maximumHumidThreshold, 0, 2);
        this.maximumHumidThreshold = buffer.getShort();
    }

    public int getMaximumHumidThreshold() {
        return maximumHumidThreshold;
    }

    /**
     * Splits one coefficient block into a humidity part and a temperature part with
     * BufferUtils.copyRange, keeping each part both as raw bytes and as reversed hex text from
     * formatBytes.
     */
    public void setCoefficients(byte[] coefficients) {
        humidityCoefficientRaw = BufferUtils.copyRange(coefficients, 0, 6);
        humidityCoefficient = formatBytes(humidityCoefficientRaw);
        temperatureCoefficientRaw = BufferUtils.copyRange(coefficients, 6, 4);
        temperatureCoefficient = formatBytes(temperatureCoefficientRaw);
    }

    public String getHumidityCoefficient() {
        return humidityCoefficient;
    }

    /**
     * Splits the owner-ID block into two parts, read back as shorts by getOwnerIdA and
     * getOwnerIdB.
     */
    public void setOwnerIds(byte[] deviceOwnerId) {
        ownerIdA = BufferUtils.copyRange(deviceOwnerId, 0, 4);
        ownerIdB = BufferUtils.copyRange(deviceOwnerId, 4, 8);
        Log.d("TEST", "SETTING OWNER ID");
    }

    public String getTemperatureCoefficient() {
        return temperatureCoefficient;
    }

    public void setHumidityLogTrigger(byte[] humidityLogCondition) {
        // Signed 16-bit trigger, later tested against the sentinels in hasInvalidTriggers.
        ByteBuffer buffer = BufferUtils.toByteBuffer(humidityLogCondition, 0, 2);
        this.humidityLogTrigger = buffer.getShort();
    }

    public String getFirmwareVersion() {
        // Returns the version without surrounding whitespace.
        return firmwareVersion.trim();
    }

    public void setTemperatureLogTrigger(byte[] temperatureLogCondition) {
        // Signed 16-bit trigger, later tested against the sentinels in hasInvalidTriggers.
        ByteBuffer buffer = BufferUtils.toByteBuffer(temperatureLogCondition, 0, 2);
        this.temperatureLogTrigger = buffer.getShort();
    }

    @Override
    public String toString() {
        // Includes the derived firmwareVersionInt and the full reading lists, so the output grows
        // with the number of readings.
        return "PodData{" +
                "deviceName='" + deviceName + '\'' +
                ", overallResetCount=" + overallResetCount +
                ", shipmentResetCount=" + shipmentResetCount +
                ", startLoggingTime=" + startLoggingTime +
                ", activationTime=" + activationTime +
                ", batteryLevel=" + batteryLevel +
                ", logByteCount=" + logByteCount +
                ", humidityLogByteCount=" + humidityLogByteCount +
                ", time=" + currentTime +
                ", currentBoardTemperature=" + currentBoardTemperature +
                ", humidity=" + currentHumidity +
                ", timeSpentHotTemp=" + timeSpentHotTemp +
                ", timeSpentColdTemp=" + timeSpentColdTemp +
                ", timeOverThresholdRh=" + timeOverThresholdRh +
                ", timeUnderThresholdRh=" + timeUnderThresholdRh +
                ", buttonPressActive=" + buttonPressActive +
                ", loggingInterval=" + loggingInterval +
                ", gracePeriod=" + gracePeriod +
                ", minimumTempThreshold=" + minimumTempThreshold +
                ", maximumTempThreshold=" + maximumTempThreshold +
                ", minimumHumidThreshold=" + minimumHumidThreshold +
                ", maximumHumidThreshold=" + maximumHumidThreshold +
                ", humidityCoefficient='" + humidityCoefficient + '\'' +
                ", temperatureCoefficient='" + temperatureCoefficient + '\'' +
                ", humidityLogTrigger=" + humidityLogTrigger +
                ", temperatureLogTrigger=" + temperatureLogTrigger +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", firmwareVersionInt='" + getFirmwareVersionInt() + '\'' +
                ", calibrationDate=" + calibrationDate +
                ", humidityCoefficientRaw=" + Arrays.toString(humidityCoefficientRaw) +
                ", temperatureCoefficientRaw=" + Arrays.toString(temperatureCoefficientRaw) +
                ", tempReadings=" + tempReadings +
                ", humidReadings=" + humidReadings +
                ", avgMinMaxHumid=" + Arrays.toString(avgMinMaxHumid) +
                ", avgMinMaxTemp=" + Arrays.toString(avgMinMaxTemp) +
                '}';
    }
}
