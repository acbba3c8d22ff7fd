/*
 * Models one scanned sensor pod and turns its advertisement scan record into readings and state.
 * parseScanRecord reads fixed offsets of the record: the designator, the raw identifier and
 * start-time bytes, packed temperature and humidity, the sensor-warning bitmask and the status
 * byte. From the identifier and start-time bytes it also derives sessionId and trackingId. The
 * colour, icon, background, days-left and elapsed-time helpers read only this decoded state, so
 * they show Java defaults until a record has been parsed. Equality goes by address when one is
 * set, and the Parcelable methods write and read fields in one fixed order that both sides must
 * keep.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.codec.Base32Encoder;
import io.midavik.pod.util.codec.BufferUtils;
import io.midavik.pod.util.codec.HexEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Pod implements Parcelable {

    private static final String TAG = Pod.class.getSimpleName();

    /**
     * Shown only in toString here; it is not written to the parcel, so a Pod recreated from a
     * Parcel has 0.
     */
    public long addedTimestamp;
    /**
     * Starts as the name passed at construction and is replaced by the tag-name bytes of a parsed
     * record when they are non-empty; getTagName returns a cleaned form of it.
     */
    private String podName;
    public String address;
    public int rssi;
    public float temperature;
    public float humidity;
    /**
     * Decoded from the same four record bytes as startTime, read as one int, and passed to
     * DateUtils as seconds for the elapsed-time and days-left calculations.
     */
    public int lastActiveTime;
    /**
     * Raw warning bitmask from record byte 39; hasWarning maps one bit to each SensorWarning.
     */
    private byte sensorWarnings;
    /**
     * Holds six record bytes from offset 26 and stays null until a record of at least 41 bytes is
     * parsed; generateSessionId handles the null case.
     */
    private byte[] macAddress;
    private byte[] startTime;
    public String sessionId;
    public String trackingId;
    public boolean stateSynced;

    public BatteryLevel batteryLevel;
    public boolean logFull;
    public boolean buttonPressed;
    public PodDesignator podDesignator;
    public PodState podState;

    /**
     * Comes from bits 5 and 6 of the status byte and stays null until a record is parsed.
     */
    public enum PodState {
        INACTIVE,
        RESERVED,
        EXPENDED,
        ACTIVE
    }

    /**
     * Each constant names the two status bits it comes from: for example, Battery_level_10b means
     * bit 3 is set and bit 2 is clear.
     */
    public enum BatteryLevel {
        Battery_level_11b,
        Battery_level_10b,
        Battery_level_01b,
        Battery_level_00b
    }

    /**
     * Declared from the highest to the lowest bit of sensorWarnings: the first constant is tested
     * with 0x80 and the last with 0x1.
     */
    public enum SensorWarning {
        On_board_thermistor_too_hot,
        On_board_thermistor_too_cold,
        External_probe_thermistor_too_hot,
        External_probe_thermistor_too_cold,
        Accelerometer,
        Relative_Humidity_Over_or_too_humid,
        Relative_Humidity_Under_or_too_dry,
        Violation_Active
    }

    /**
     * The TRK constants match designator nibbles 1 through 6 in declaration order, and Legacy
     * covers every other nibble.
     */
    public enum PodDesignator {
        Legacy,
        TRK_1A2_R0,
        TRK_1B2_R0,
        TRK_1C2_R0,
        TRK_1D2_R0,
        TRK_1E2_R0,
        TRK_1G2_R0
    }

    // create pod from advertisement pod info
    public Pod(String podName, String address, int rssi) {
        // Only these three fields are set; every decoded field keeps its Java default (null enums,
        // null arrays, zero readings, false flags) until parseScanRecord runs.
        this.podName = podName;
        this.address = address;
        this.rssi = rssi;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; if one side changes without the
     * other, every later field is read from the wrong position.
     */
    public Pod(Parcel in) {
        this.podName = in.readString();
        this.address = in.readString();
        this.rssi = in.readInt();
        this.temperature = in.readFloat();
        this.humidity = in.readFloat();
        this.lastActiveTime = in.readInt();
        this.sensorWarnings = in.readByte();

        // createByteArray takes whatever length was written, and gives null back for a null
        // array (a pod whose scan record was never parsed).
        this.macAddress = in.createByteArray();
        this.startTime = in.createByteArray();

        this.sessionId = in.readString();
        this.trackingId = in.readString();

        String podStateStr = in.readString();
        // Enums travel as their constant names, with an empty string meaning null; valueOf throws
        // IllegalArgumentException for a name that no constant has.
        this.podState = TextUtils.isEmpty(podStateStr) ?
                null :
                PodState.valueOf(podStateStr);
        // Booleans travel as ints, with 1 meaning true.
        this.stateSynced = in.readInt() == 1;

        String batteryLevelStr = in.readString();
        this.batteryLevel = TextUtils.isEmpty(batteryLevelStr) ?
                null :
                BatteryLevel.valueOf(batteryLevelStr);
        this.logFull = in.readInt() == 1;
        this.buttonPressed = in.readInt() == 1;

        String podDesignatorStr = in.readString();
        this.podDesignator = TextUtils.isEmpty(podDesignatorStr) ?
                null :
                PodDesignator.valueOf(podDesignatorStr);
    }

    /*
    status byte:
    bit0 button pressed
    bit1 log full
    bit2-3 battery level
    bit4 state synced
    bit5-6 pod state: inactive 00, reserved 01, expended 10, active 11
     */

    private void updateStatus(byte status) {
        // Example: status 0x7D has bits 6 and 5 set, giving ACTIVE; bit 4 set, so stateSynced is
        // true; bits 3 and 2 set, giving Battery_level_11b; bit 1 clear, so logFull is false; and
        // bit 0 set, so buttonPressed is true.
        byte[] bytes = {status};
        Logger.debug(TAG, "setStatus=" + HexEncoder.toHexString(bytes) + ", len=" + bytes.length);
        // pod state
        if ((status & 0x60) == 0x60) {
            // Both state bits are tested together first, because the value 11 would also pass the
            // single-bit 0x40 and 0x20 tests below.
            podState = PodState.ACTIVE;
        } else if ((status & 0x40) == 0x40) {
            podState = PodState.EXPENDED;
        } else if ((status & 0x20) == 0x20) {
            podState = PodState.RESERVED;
        } else {
            podState = PodState.INACTIVE;
        }
        stateSynced = (status & 0x10) == 0x10;

        // battery level
        if ((status & 0xC) == 0xC) {
            // The two-bit case 0xC is tested before either single bit, for the same reason as the
            // state bits.
            batteryLevel = BatteryLevel.Battery_level_11b;
        } else if ((status & 0x8) == 0x8) {
            batteryLevel = BatteryLevel.Battery_level_10b;
        } else if ((status & 0x4) == 0x4) {
            batteryLevel = BatteryLevel.Battery_level_01b;
        } else {
            batteryLevel = BatteryLevel.Battery_level_00b;
        }

        logFull = (status & 0x2) == 0x2;
        buttonPressed = (status & 0x1) == 0x1;

    }

    private void setPodDesignator(byte designator) {
        // Only the low four bits count, so 0x13 and 0x03 both give TRK_1C2_R0, while 0 and 7
        // through 15 fall through to Legacy.
        byte[] bytes = {designator};
        Logger.debug("Pod", "setPodDesignator=" + HexEncoder.toHexString(bytes) + ", len=" + bytes.length);
        if ((designator & 0x0F) == 0x1) {
            podDesignator = PodDesignator.TRK_1A2_R0;
        } else if ((designator & 0x0F) == 0x2) {
            podDesignator = PodDesignator.TRK_1B2_R0;
        } else if ((designator & 0x0F) == 0x3) {
            podDesignator = PodDesignator.TRK_1C2_R0;
        } else if ((designator & 0x0F) == 0x4) {
            podDesignator = PodDesignator.TRK_1D2_R0;
        } else if ((designator & 0x0F) == 0x5) {
            podDesignator = PodDesignator.TRK_1E2_R0;
        } else if ((designator & 0x0F) == 0x6) {
            podDesignator = PodDesignator.TRK_1G2_R0;
        } else {
            podDesignator = PodDesignator.Legacy;
        }
    }

    public static boolean isPodAdvertisement(byte[] scanRecord) {
        // Requires at least 30 bytes, and accepts the record only when the short read at offsets
        // 23 and 24 equals one of the two accepted values; no other byte is examined.
        if (scanRecord != null && scanRecord.length >= 30) {
            // id
            short flag = BufferUtils.toByteBuffer(scanRecord, 23, 2).getShort();
            if (flag == 943 || flag == 400) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the scan record of the advertisement packet.
     */
    public void parseScanRecord(byte[] scanRecord) {
        // The 41-byte minimum covers every fixed-offset field up to the status byte at index 40; a
        // null or shorter record leaves all fields unchanged.
        if (scanRecord != null && scanRecord.length >= 41) {
            long start = System.currentTimeMillis();
            Logger.debug(TAG, "scanRecord=" + HexEncoder.toHexString(scanRecord) + ", len=" + scanRecord.length);
            // Offsets read here: 25 is the designator, 26 to 31 the mac, 32 to 35 the start time,
            // 36 to 38 temperature and humidity, 39 the warnings, 40 the status, and the 11
            // tag-name bytes start at 41.
            setPodDesignator(scanRecord[25]);

            macAddress = BufferUtils.copyRange(scanRecord, 26, 6);
            Logger.debug(TAG, "macAddress=" + HexEncoder.toHexString(macAddress) + ", len=" + macAddress.length);

            startTime = BufferUtils.copyRange(scanRecord, 32, 4);
            Logger.debug(TAG, "startTime=" + HexEncoder.toHexString(startTime) + ", len=" + startTime.length);
            // The four bytes kept raw in startTime are read again here as the int stored in
            // lastActiveTime.
            lastActiveTime = BufferUtils.toByteBuffer(scanRecord, 32, 4).getInt();

            // sessionId: mac address and start time rotated left by 4 bytes
            byte[] keyMaterialBytes = BufferUtils.toByteBuffer(scanRecord, 26, 10).array();
            // Each pass moves the first byte to the end and shifts the rest down by one, so for
            // ten bytes m0..m5 s0..s3 the result is m4 m5 s0..s3 m0..m3.
            for (int i = 0; i < 4; i++) {
                byte temp = keyMaterialBytes[0];

                int j;
                for (j = 0; j < keyMaterialBytes.length - 1; j++) {
                    keyMaterialBytes[j] = keyMaterialBytes[j + 1];
                }

                keyMaterialBytes[j] = temp;
            }
            // sessionId is the hex form and trackingId the Base32 form of the same rotated bytes,
            // so both change whenever the identifier or start-time bytes change.
            sessionId = HexEncoder.toHexString(keyMaterialBytes);
            // generate tracking ID
            Base32Encoder b32Encoder = new Base32Encoder("0123456789ABCDEFGHIJKLMNOPQRSTUV=", false, false);
            trackingId = b32Encoder.encode(keyMaterialBytes);

            byte[] tempHumidityBytes = BufferUtils.copyRange(scanRecord, 36, 3);
            Logger.debug(TAG, "tempHumid=" + HexEncoder.toHexString(tempHumidityBytes) + ", len=" + tempHumidityBytes.length);

            parseTemperatureHumidity(tempHumidityBytes);

            sensorWarnings = scanRecord[39];

            updateStatus(scanRecord[40]);

            byte[] tagNameBytes = BufferUtils.copyRange(scanRecord, 41, 11);
            // The decoded text is stored as it is; getTagName later replaces characters outside
            // printable ASCII and trims the result.
            if (tagNameBytes != null && tagNameBytes.length > 0) {
                try {
                    podName = new String(tagNameBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tagNameBytes != null) {
                Logger.debug(TAG, "tagName=" + HexEncoder.toHexString(tagNameBytes) + ", len=" + tagNameBytes.length);
            }
            long end = System.currentTimeMillis();
            Logger.debug(TAG, "setScanResponse took " + (end - start) + "ms, " + toString());
        }
    }

    public void setRssiAndScanRecord(int rssi, byte[] scanRecord) {
        // The RSSI is updated even when the record is too short to parse.
        this.rssi = rssi;
        parseScanRecord(scanRecord);
    }

    /**
     * Generates a session id from the macAddress, if available, and the counter provided.
     *
     * @return an empty string if the counter is not positive, otherwise the Base32 encoded sessionId
     */
    public String generateSessionId(int count) {
        String sessionId = "";

        // Appends the counter as four big-endian bytes (ByteBuffer's default order) after the mac
        // bytes, or after nothing if no record was parsed. For example, count 1 on a parsed pod
        // gives six mac bytes followed by 00 00 00 01, ten bytes in all. The result is only
        // returned; the sessionId field, which parseScanRecord derives differently, is left
        // unchanged.
        if (count > 0) {
            int len = macAddress == null ? 0 : macAddress.length;
            byte[] counterBytes = ByteBuffer.allocate(4).putInt(count).array();
            byte[] combinedBytes = new byte[len + counterBytes.length];

            for (int i = 0; i < len; i++) {
                combinedBytes[i] = macAddress[i];
            }

            for (int i = len; i < combinedBytes.length; i++) {
                combinedBytes[i] = counterBytes[i - len];
            }

            Base32Encoder b32Encoder = new Base32Encoder("0123456789ABCDEFGHIJKLMNOPQRSTUV=", false, false);
            sessionId = b32Encoder.encode(combinedBytes);
        }

        return sessionId;
    }

    private void parseTemperatureHumidity(byte[] bytes) {
        // we have 12 bits for each field: temperature in the upper 12 bits, humidity in the lower 12

        byte[] tempHumidBytes = {0, 0, 0, 0};

        // pad the 3 bytes to 4 so they can be read as an int
        for (int i = 1; i < tempHumidBytes.length; i++) {
            // Needs at least three input bytes, which fill positions 1 to 3 while position 0 stays
            // zero.
            tempHumidBytes[i] = bytes[i - 1];
        }

        // ByteBuffer.wrap reads big-endian, so the first input byte lands in bits 16 to 23 of the
        // int.
        int tempHumid = ByteBuffer.wrap(tempHumidBytes).getInt();

        // Reads temperature as an unsigned 12-bit field; the sign step below turns it into temp
        // minus 4096 when bit 23 is set. Example: bytes 0F A1 F4 give 0x0FA = 250 (25.0) and 0x1F4
        // = 500 (50.0), while bytes FF F0 64 give 0xFFF, which becomes -1 (-0.1).
        int temp = (tempHumid & 0xfff000) >> 12;
        // Shifting left by 20 and then arithmetically right by 20 keeps the low 12 bits and
        // sign-extends them, so humidity comes out signed without a separate check.
        int hum = (tempHumid << 20) >> 20;

        // check if sign bit is set and then do two's complement
        temp = (tempHumid & 0x800000) == 0x800000 ?
                -(temp ^ 0xfff) - 1 :
                temp;

        // Both fields are stored in tenths.
        temperature = temp / 10f;
        humidity = hum / 10f;

    }

    public int getStatusColor(Context context) {
        // An unhealthy pod wins over any state, and ACTIVE, RESERVED and a pod with no state yet
        // stay green. Returns a resolved color value, not a resource id.
        int color = R.color.green;

        //in red status
        if (!isHealthy()) {
            color = android.R.color.black;
        } else if (PodState.INACTIVE.equals(podState)) {
            color = R.color.grey;
        } else if (PodState.EXPENDED.equals(podState)) {
            color = R.color.red;
        }

        return context.getResources().getColor(color);
    }

    public int getButtonColor(Context context) {
        // Red only when the button was pressed and one of the four health warnings is set; every
        // other combination gives black.
        int color = buttonPressed && !isHealthy() ?
                R.color.red :
                android.R.color.black;
        return context.getResources().getColor(color);
    }

    public int getStatusIcon(boolean isTimer) {
        // A TRK_1C2_R0 or TRK_1D2_R0 designator (see isActive) shows the stopwatch regardless of
        // battery level. Otherwise the battery bits choose the icon, with a null or 00b level
        // showing the empty one. isTimer selects the _w variant of each drawable.
        return isActive() ? (isTimer ? R.drawable.stopwatch_w : R.drawable.stopwatch) :
                BatteryLevel.Battery_level_11b == batteryLevel ?
                        (isTimer ? R.drawable.battery_full_w : R.drawable.battery_full) :
                        BatteryLevel.Battery_level_10b == batteryLevel ?
                                (isTimer ? R.drawable.battery_half_w : R.drawable.battery_half) :
                                BatteryLevel.Battery_level_01b == batteryLevel ?
                                        (isTimer ? R.drawable.battery_low_w : R.drawable.battery_low) :
                                        (isTimer ? R.drawable.battery_empty_w : R.drawable.battery_empty);
    }

    public int getWarningColor(SensorWarning warning) {
        // Returns a fixed colour only for the four warnings that isHealthy checks, and only while
        // that bit is set; otherwise it returns 0, which as an ARGB int is fully transparent.
        if (warning != null) {
            switch (warning) {
                case On_board_thermistor_too_hot:
                    return hasWarning(warning) ?
                            Color.parseColor("#e03534") :
                            0;
                case On_board_thermistor_too_cold:
                    return hasWarning(warning) ?
                            Color.parseColor("#0426fe") :
                            0;
                case Relative_Humidity_Over_or_too_humid:
                    return hasWarning(warning) ?
                            Color.parseColor("#717171") :
                            0;
                case Relative_Humidity_Under_or_too_dry:
                    return hasWarning(warning) ?
                            Color.parseColor("#fcb23e") :
                            0;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * @return pod tagName stripped of any special characters except spaces. It also gets rid of any leading or trailing spaces.
     */
    public String getTagName() {
        // Example: "Pod 7" followed by NUL bytes becomes "Pod 7", because each NUL turns into a
        // space and trim then removes them.
        return TextUtils.isEmpty(podName) ?
                "Unknown" :
                podName.replaceAll("[^\\x20-\\x7e]", " ").trim();
    }

    public int getRssiIcon() {
        // The comparisons are strict less-than: -101 gives rssi_0, -100 to -81 give rssi_1, -80 to
        // -66 give rssi_2, and -65 or higher gives rssi_3.
        return rssi < -100 ?
                R.drawable.rssi_0 :         // none
                rssi < -80 ?
                        R.drawable.rssi_1 :         //poor
                        rssi < -65 ?
                                R.drawable.rssi_2 :         //good
                                R.drawable.rssi_3;          //excellent
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match Pod(Parcel) field for field: null enums are written as empty strings,
        // booleans as 1 or 0, and addedTimestamp is not written.
        dest.writeString(this.podName);
        dest.writeString(this.address);
        dest.writeInt(this.rssi);

        dest.writeFloat(this.temperature);
        dest.writeFloat(this.humidity);

        dest.writeInt(this.lastActiveTime);

        dest.writeByte(this.sensorWarnings);

        dest.writeByteArray(this.macAddress);
        dest.writeByteArray(this.startTime);

        dest.writeString(this.sessionId);
        dest.writeString(this.trackingId);

        dest.writeString(this.podState == null ? "" : this.podState.toString());
        dest.writeInt(this.stateSynced ? 1 : 0);

        dest.writeString(this.batteryLevel == null ? "" : batteryLevel.toString());
        dest.writeInt(this.logFull ? 1 : 0);
        dest.writeInt(this.buttonPressed ? 1 : 0);
        dest.writeString(this.podDesignator == null ? "" : this.podDesignator.toString());
    }

    @Override
    public String toString() {
        return "Pod{" +
                "name='" + podName + '\'' +
                ", address='" + address + '\'' +
                ", rssi=" + rssi +
                ", temperature=" + temperature +
                ", humidity=" + humidity +
                ", lastActive=" + lastActiveTime +
                ", addInListTs=" + addedTimestamp +
                ", sensorWarning=" + sensorWarnings +
                ", macAddress=" + Arrays.toString(macAddress) +
                ", startTime=" + Arrays.toString(startTime) +
                ", sessionId='" + sessionId + '\'' +
                ", trackingId='" + trackingId + '\'' +
                ", podState=" + podState +
                ", stateSynced=" + stateSynced +
                ", batteryLevel=" + batteryLevel +
                ", logFull=" + logFull +
                ", buttonPressed=" + buttonPressed +
                ", podDesignator=" + podDesignator +
                '}';
    }

    public boolean isStartInFuture() {
        // Converts the stored start through DateUtils.secondsToDate and subtracts it from the
        // current clock; the millisecond difference is truncated to whole seconds as an int, and a
        // negative result means the start lies in the future.
        Date d = DateUtils.secondsToDate(lastActiveTime);
        int elapsedSeconds = (int) ((Calendar.getInstance().getTime().getTime() - d.getTime()) / 1000);
        return elapsedSeconds < 0;
    }

    public String getTimeSinceStart() {
        Date d = DateUtils.secondsToDate(lastActiveTime);
        // Uses the same elapsed-seconds computation as isStartInFuture, but formatDuration drops
        // the sign, so a future start reads the same as an equally distant past one.
        int elapsedSeconds = (int) ((Calendar.getInstance().getTime().getTime() - d.getTime()) / 1000);


        return formatDuration(elapsedSeconds);
    }

    public static String formatDuration(int d) {

        // Picks the largest unit that fits and truncates the count: seconds below 60, minutes
        // below 3600, hours below 86400, then days while there are fewer than 5475, with the
        // remaining branches ending in "Unknown". Example: 7384 seconds gives 123 minutes, which
        // is too many, so it becomes 7384/3600 = 2 with the plural hours string. Only a count of
        // exactly 1 uses the singular, so 0 seconds reads as plural.
        int nd = Math.abs(d);
        // Every unit word comes from string resources, so the application context must already be
        // available.
        Context ctx = MidavikApplication.getAppContext();
        String minutes = ctx.getString(R.string.minutes_str);
        String seconds = ctx.getString(R.string.seconds_str);
        String hours = ctx.getString(R.string.hours_str);
        String days = ctx.getString(R.string.days_str);
        String months = ctx.getString(R.string.months_str);
        String years = ctx.getString(R.string.years_str);

        String minute = ctx.getString(R.string.minute_str);
        String second = ctx.getString(R.string.second_str);
        String hour = ctx.getString(R.string.hour_str);
        String day = ctx.getString(R.string.day_str);
        String month = ctx.getString(R.string.month_str);
        String year = ctx.getString(R.string.year_str);

        return nd < 60 ?
                nd + " " + (nd != 1 ? seconds : second) :
                nd / 60 < 60 ?
                        nd / 60 + " " + (nd / 60 == 1 ? minute : minutes) :
                        nd / 3600 < 24 ?
                                nd / 3600 + " " + (nd / 3600 == 1 ? hour : hours) :
                                nd / (3600 * 24) < 5475 ?
                                        nd / (3600 * 24) + " " + (nd / (3600 * 24) == 1 ? day : days) :
                                        nd / (3600 * 24 * 30) < 12 ?
                                                nd / (3600 * 24 * 30) + " " + (nd / (3600 * 24 * 30) == 1 ? month : months) :
                                                nd / (3600 * 24 * 30 * 12) <= 45 ?
                                                        nd / (3600 * 24 * 30 * 12) + " " + (nd / (3600 * 24 * 30 * 12) == 1 ? year : years) : "Unknown";
    }

    public int getPodDesignatorNumber() {
        // Reverses setPodDesignator's nibble mapping: 1 to 6 for the TRK constants, and 0 for
        // Legacy or a null designator.
        int designator = PodDesignator.TRK_1A2_R0 == podDesignator ?
                1 :
                PodDesignator.TRK_1B2_R0 == podDesignator ?
                        2 :
                        PodDesignator.TRK_1C2_R0 == podDesignator ?
                                3 :
                                PodDesignator.TRK_1D2_R0 == podDesignator ?
                                        4 :
                                        PodDesignator.TRK_1E2_R0 == podDesignator ?
                                                5 :
                                                PodDesignator.TRK_1G2_R0 == podDesignator ?
                                                        6 :
                                                        0;
        return designator;
    }

    public boolean isActive() {
        // Decided by the designator alone (numbers 3 and 4); podState is not consulted.
        int designatorNumber = getPodDesignatorNumber();
        boolean active = designatorNumber == 3 || designatorNumber == 4;
        return active;
    }

    /**
     * The platform looks up the Parcelable creator by the name CREATOR; PodCreator delegates to
     * the Parcel constructor and allocates Pod arrays.
     */
    public static final Parcelable.Creator CREATOR = new PodCreator();

    private static class PodCreator implements Parcelable.Creator {
        public Pod newPod(Parcel in) {
            return new Pod(in);
        }

        public Pod[] newPodArray(int size) {
            return new Pod[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return newPod(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newPodArray(size);
        }
    }

    public boolean hasWarning(SensorWarning warn) {
        // sensorWarnings is a signed byte, but masking after its promotion to int leaves only the
        // tested bit, so the > 0 test also works for 0x80. A null warning gives false.
        if (warn != null) {
            switch (warn) {
                case On_board_thermistor_too_hot:
                    return (sensorWarnings & 0x80) > 0;
                case On_board_thermistor_too_cold:
                    return (sensorWarnings & 0x40) > 0;
                case External_probe_thermistor_too_hot:
                    return (sensorWarnings & 0x20) > 0;
                case External_probe_thermistor_too_cold:
                    return (sensorWarnings & 0x10) > 0;
                case Accelerometer:
                    return (sensorWarnings & 0x8) > 0;
                case Relative_Humidity_Over_or_too_humid:
                    return (sensorWarnings & 0x4) > 0;
                case Relative_Humidity_Under_or_too_dry:
                    return (sensorWarnings & 0x2) > 0;
                case Violation_Active:
                    return (sensorWarnings & 0x1) > 0;
                default:
                    return false;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Two Pod objects with the same address are equal even when built from separate scans; if
        // this pod has no address, or o is not a Pod, identity equality applies.
        if (this.address != null && o != null && o instanceof Pod) {
            return this.address.equals(((Pod) o).address);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the same address that equals compares, so equal pods share a hash code.
        return address.hashCode();
    }

    public boolean isTimestampValid() {
        boolean valid = DateUtils.isValidTimestamp(lastActiveTime);
        return valid;
    }

    public long getDaysLeft() {
        // Starts from a fixed 90-day allowance, which is returned unchanged unless the pod is
        // active by designator and its start timestamp is valid.
        long daysLeft = 90;
        if (isActive() && isTimestampValid()) {
            Date startDate = DateUtils.secondsToDate(lastActiveTime);
            // Counts whole days elapsed, truncated: a start 10.5 days ago gives 10, leaving 80
            // days. The result is not clamped, so it goes below zero after 90 days.
            long daysPassed = (System.currentTimeMillis() - startDate.getTime()) / (1000 * 60 * 60 * 24);
            daysLeft = 90 - daysPassed;
            Logger.debug(TAG, "One time pod started on " + startDate + " (" + daysPassed + " days ago) and has " + daysLeft + " days left");
        }
        return daysLeft;
    }

    public int getBackgroundResource() {
        // A pressed button takes priority: yellow when pressed, otherwise red when any of the four
        // health warnings is set, otherwise white.
        return buttonPressed ? R.drawable.yellow_rounded_bg : !isHealthy() ? R.drawable.red_rounded_bg : R.drawable.white_rounded_bg;
    }

    public boolean isHealthy() {
        // Only the two on-board temperature warnings and the two humidity warnings count; the
        // external-probe, accelerometer and Violation_Active bits do not affect health, the
        // colours or createAlerts.
        return !hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)
                && !hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)
                && !hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)
                && !hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid);
    }

    public boolean isDesignatorAOrC() {
        // True only for TRK_1A2_R0 and TRK_1C2_R0; Legacy and a null designator give false.
        return PodDesignator.TRK_1A2_R0 == podDesignator
                || PodDesignator.TRK_1C2_R0 == podDesignator;
    }

}
