/*
 * Maps the device's Bluetooth GATT services and characteristics, listed as CharacteristicId
 * constants, to 16-bit codes, full 128-bit UUIDs and readable labels. shortCode gives each
 * constant its four-hex-digit code, toUuid splices that code into the Bluetooth Base UUID, and
 * describe gives the label. The static initializer runs every constant through shortCode and
 * describe once, when the class is initialized, to fill a label table keyed by UUID string.
 * isDefaultRhUuid tests a UUID against three of the DEFAULT_ constants by rebuilding their UUIDs
 * through toUuid on every call.
 */
package io.midavik.pod.bluetooth.command;

import java.util.HashMap;
import java.util.UUID;

/**
 * All members are static, so callers use the lookups without creating an instance.
 */
public class GattUuids {

    /**
     * The standard Client Characteristic Configuration descriptor, 16-bit value 0x2902, written on
     * the same Bluetooth Base UUID tail that toUuid appends to each code.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    // full UUID string -> readable description
    private static HashMap<String, String> uuidNames = new HashMap<>();

    static {
        // Runs once, at class initialization, over CharacteristicId.values() in declaration order.
        // NONE is visited too: shortCode and describe both give "" for it, so the table gets the
        // key "0000-0000-1000-8000-00805f9b34fb" mapped to an empty label.
        for (CharacteristicId id : CharacteristicId.values()) {
            // The key is built by string concatenation with the same prefix and tail as toUuid,
            // but it is never parsed, so it keeps shortCode's upper-case hex:
            // CURRENT_PROBE_TEMPERATURE gives "0000FE01-0000-1000-8000-00805f9b34fb" mapped to
            // "Current Probe Temperature". HashMap.put replaces the value on an equal key, so
            // where two constants share a code the later one in declaration order wins. FE81
            // belongs to both SHOCK_VIOLATION_COUNT and DEFAULT_UPPER_TEMPERATURE_THRESHOLD, so
            // the table keeps "Default Upper Temperature Threshold".
            uuidNames.put("0000" + CharacteristicId.shortCode(id) + "-0000-1000-8000-00805f9b34fb", CharacteristicId.describe(id));
        }
    }

    /**
     * Returns true only when uuid equals the UUID of DEFAULT_LOWER_RH_TTHRESHOLD (FE84),
     * DEFAULT_UPPER_RH_THRESHOLD (FE83) or DEFAULT_RH_LOG_TRIGGER (FE86). UUID.equals compares the
     * 128-bit values, so letter case in the source strings does not matter. A null uuid throws
     * NullPointerException at the first equals call.
     */
    public static boolean isDefaultRhUuid(UUID uuid){
        // Each call parses up to three UUID strings through toUuid, and the || chain stops at the
        // first match. Example: a UUID read as 0000fe84-0000-1000-8000-00805f9b34fb matches on the
        // first test and needs one parse, while one that matches none needs all three.
        return  uuid.equals(CharacteristicId.toUuid(CharacteristicId.DEFAULT_LOWER_RH_TTHRESHOLD))||
                uuid.equals(CharacteristicId.toUuid(CharacteristicId.DEFAULT_UPPER_RH_THRESHOLD))||
                uuid.equals(CharacteristicId.toUuid(CharacteristicId.DEFAULT_RH_LOG_TRIGGER));

    }

    /**
     * shortCode and describe are the only places that attach a code and a label to a constant. A
     * new constant therefore needs a case in both, or it falls to their defaults and gets "". The
     * group comments name a service range, but each code is set in shortCode alone, and some
     * members fall outside their group's range.
     */
    public enum CharacteristicId {
        //Temperature (0xFE00)
        TEMPERATURE_SERVICE_0XFE00,
        /**
         * Codes in this group do not follow declaration order. The first seven characteristics run
         * FE01 to FE07. MINIMUM_TEMPERATURE_RECORDED_FOR_PROBE takes FE0E, the on-board timers
         * FE08 and FE09, and the external-probe timers FE0F and FEF0. The last three take FE0A to
         * FE0C.
         */
        CURRENT_PROBE_TEMPERATURE,
        CURRENT_BOARD_TEMPERATURE,
        MAXIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR,
        MINIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR,
        AVERAGE_TEMPERATURE_FOR_BOARD_THERMISTOR,
        AVERAGE_TEMPERATURE_FOR_PROBE,
        MAXIMUM_TEMPERATURE_RECORDED_FOR_PROBE,
        MINIMUM_TEMPERATURE_RECORDED_FOR_PROBE,
        TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR,
        TIME_SPENT_COLD_ONBOARD_THERMISTOR,
        TIME_SPENT_HOT_FOR_EXTERNAL_PROBE,
        TIME_SPENT_COLD_FOR_EXTERNAL_PROBE,
        BATTERY_LEVEL,
        TEMPERATURE_LOG,
        LOG_BYTE_COUNT,

        //Location (0xFE10)
        LOCATION_SERVICE_0XFE10,
        /**
         * TIME is FE12 and FIND_ME is FE14. The FE13 between them belongs to START_LOGGING_TIME,
         * which is declared in the Shipping group.
         */
        TIME,
        FIND_ME,

        //Constants (0xFE20)
        CONSTANTS_SERVICE_0XFE20,
        /**
         * Constants codes are sparse: FE21, FE23 and FE25 for the first three, and FE26 and FE27
         * for the offset and board reference. The two reset counts take FE2E and FE2F, even though
         * they are declared before the chips, calibration data and date, which take FE28 to FE2A.
         */
        PROBE_REFERENCE_RESISTOR,
        BOARD_REFERENCE_RESISTOR,
        OWNER_ID,
        PRE_CONFIGURED_OWNER_ID,// NOTE: FD3D
        PROBE_OFFSET,
        BOARD_REFERENCE,
        OVERALL_RESET_COUNT,
        SHIPMENT_RESET_COUNT,
        PERIPHERAL_CHIPS,
        SI7021_CALIBRATION_DATA,
        CALIBRATION_DATE,

        //Settings (0xFE30)
        SETTINGS_SERVICE_0XFE30,
        /**
         * The first six settings take FE31 to FE36 and the grace period takes FE37. The probe
         * thresholds declared further down fill FE38 and FE3B, between the advertising interval
         * (FE39) and the shipment flag (FE3A). The name, log period and temperature log trigger
         * take FE3D to FE3F.
         */
        PROBE_ENABLE,
        BOARD_THERMISTOR_ENABLE,
        ACCELEROMETER_ENABLE,
        MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD,
        MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD,
        SHOCK_THRESHOLD,
        GRACE_PERIOD_ALERT_AFTER,
        ADVERTISING_INTERVAL,
        SHIPMENT_ACTIVE,
        /**
         * 2A07 is the standard Bluetooth Tx Power Level number, so toUuid yields the common
         * 16-bit-based UUID for it rather than a device-specific FE3x code.
         */
        TX_POWER,//NOTE: 2A07
        /**
         * shortCode gives FE3D here, while DEVICE_NAME uses 2A00. describe labels them "Device
         * name" and "Device Name", so the two differ in label only by case.
         */
        DEVICE_NAME_SETTINGS,
        LOG_PERIOD,
        TEMPERATURE_LOG_TRIGGER,
        HUMIDITY_LOG_TRIGGER,// NOTE: FD35
        MAXIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE,
        MINIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE,
        PASSIVE_ENABLE,// NOTE: FD31
        TIMEOUT_RESET,// NOTE: FD32
        SHELF_LIFE,// NOTE: FD33
        MAXIMUM_HUMIDITY_THRESHOLD,// NOTE: FD36
        MINIMUM_HUMIDITY_THRESHOLD,// NOTE: FD37
        POD_ONE_MAX_ACTIVE_MIN_TO_RESTART,// NOTE: FD39
        POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED,// NOTE: FD3A
        /**
         * Declared last in its group, but its code FD38 lies between FD37 and FD39. The
         * FD-prefixed members keep their own codes whatever their position.
         */
        STOP_LOGGING,// NOTE: FD38

        //Shipping (0xFE40)
        SHIPPING_SERVICE_0XFE40,
        /**
         * DELAY_LOGGING and SYNCED_STATUS take FE4C and FE4D. JSON through SENSOR_POLL_PERIOD run
         * FE41 to FE48, ACTIVATION_TIME is FE49 and BUTTON_PRESS_ACTIVE is FE4A.
         */
        DELAY_LOGGING,
        SYNCED_STATUS,
        /**
         * shortCode gives FE13, which lies in the range of the Location group, not the Shipping
         * group where the constant is declared.
         */
        START_LOGGING_TIME,
        ACTIVATION_TIME,
        JSON,
        ACTIVE_TIME,
        STANDBY_TIME,
        SENSOR_POLL_COUNT,
        ACTIVE_TIME_COEFFICIENT,
        STANDBY_TIME_COEFFICIENT,
        SENSOR_POLL_COUNT_COEFFICIENT,
        SENSOR_POLL_PERIOD,
        BUTTON_PRESS_ACTIVE,
        POD_ONE_CUMULATIVE_LOGGING_TIME,// NOTE: FD3B
        POD_ONE_CUMULATIVE_NUMBER_RESTARTS,// NOTE: FD3C

        //Humidity (0xFE50)
        HUMIDITY_SERVICE_0XFE50,
        /**
         * The humidity characteristics take FE51 to FE58 in declaration order, after FE50 for the
         * service.
         */
        HUMIDITY,
        HUMIDITY_LOG,
        HUMIDITY_LOG_BYTE_COUNT,
        MAXIMUM_HUMIDITY_RECORDED,
        MINIMUM_HUMIDITY_RECORDED,
        AVERAGE_HUMIDITY_RECORDED,
        TIME_SPENT_OVER_RH_THRESHOLD,
        TIME_SPENT_UNDER_RH_THRESHOLD,

        //Shock (0xFE80)
        SHOCK_SERVICE_0XFE80,
        /**
         * shortCode gives FE81 here and for DEFAULT_UPPER_TEMPERATURE_THRESHOLD. toUuid therefore
         * returns equal UUIDs for both, and a UUID with that code cannot be traced back to one
         * constant.
         */
        SHOCK_VIOLATION_COUNT,

        //Generic Access
        GAP,
        /**
         * GAP maps to 1800 and DEVICE_NAME to 2A00, the standard Bluetooth numbers for the Generic
         * Access service and its Device Name characteristic.
         */
        DEVICE_NAME,

        //Device Information
        DEVICE_INFORMATION,
        /**
         * With the service at 180A, SYSTEM_ID_MAC_ADDRESS through IEEE_11073 take 2A23 to 2A2A in
         * declaration order, and PNP_ID takes 2A50. These are the standard Device Information
         * numbers.
         */
        SYSTEM_ID_MAC_ADDRESS,
        MODEL_NUMBER,
        SERIAL_NUMBER,
        FIRMWARE_REVISION_NO,
        HARDWARE_REV,
        SOFTWARE_REV,
        MANUFACTURER_NAME,
        IEEE_11073,
        PNP_ID,//PnP ID


        // pre defined default settings for the service
        DEFAULT_UPPER_TEMPERATURE_THRESHOLD,
        /**
         * The defaults run FE81 to FE8B in declaration order. They share the FE8x range with the
         * Shock service (FE80, FE81).
         */
        DEFAULT_LOWER_TEMPERATURE_THRESHOLD,
        /**
         * Together with DEFAULT_LOWER_RH_TTHRESHOLD and DEFAULT_RH_LOG_TRIGGER, this is one of the
         * three constants that isDefaultRhUuid compares against.
         */
        DEFAULT_UPPER_RH_THRESHOLD,
        DEFAULT_LOWER_RH_TTHRESHOLD,
        DEFAULT_TEMPERATULE_LOG_TRIGGER,
        DEFAULT_RH_LOG_TRIGGER,
        DEFAULT_NAME,
        DEFAULT_LOG_PERIOD,
        DEFAULT_POLLING_PERIOD,
        DEFAULT_GRACE_PERIOD,
        DEFAULT_DELAY_TIME,
        /**
         * The only constant with no case in shortCode or describe, so both return "" for it.
         */
        NONE;
        /**
         * Returns a fixed label for each constant through a switch. A null id throws
         * NullPointerException, because switching on a null enum reference does so; unlike
         * shortCode, there is no null guard. Labels are plain text and are not used to build any
         * code or UUID.
         */
        public static String describe(CharacteristicId id) {
            switch (id) {
                //Temperature (0xFE00)
                case TEMPERATURE_SERVICE_0XFE00:
                     return "Temperature Service 0xFE00";
                case CURRENT_PROBE_TEMPERATURE:
                    return "Current Probe Temperature";
                case CURRENT_BOARD_TEMPERATURE:
                     return "Current Board temperature";
                case MAXIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR:
                    return "Maximum temperature recorded for board thermistor";
                case MINIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR:
                    return "Minimum temperature recorded for board thermistor";
                case AVERAGE_TEMPERATURE_FOR_BOARD_THERMISTOR:
                    return "Average temperature for board thermistor";
                case AVERAGE_TEMPERATURE_FOR_PROBE:
                     return "Average temperature for probe";
                case MAXIMUM_TEMPERATURE_RECORDED_FOR_PROBE:
                    return "Maximum temperature recorded for probe";
                case MINIMUM_TEMPERATURE_RECORDED_FOR_PROBE:
                     return "Minimum temperature recorded for probe";
                case TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR:
                     return "Time spent hot for on board thermistor";
                case TIME_SPENT_COLD_ONBOARD_THERMISTOR:
                     return "Time spent cold onboard thermistor";
                case TIME_SPENT_HOT_FOR_EXTERNAL_PROBE :
                     return "Time spent hot for external probe";
                case TIME_SPENT_COLD_FOR_EXTERNAL_PROBE:
                     return "Time spent cold for external probe";
                case BATTERY_LEVEL:
                     return "Battery level";
                case TEMPERATURE_LOG:
                     return "Temperature log";
                case LOG_BYTE_COUNT:
                     return "Log Byte Count";
                //Location (0xFE10)
                case LOCATION_SERVICE_0XFE10:
                     return  "Location Service 0xFE10";
                case TIME:
                     return  "Time";
                case FIND_ME:
                     return "Find Me";
                //Constants (0xFE20)
                case CONSTANTS_SERVICE_0XFE20:
                    return  "Constants Service 0xFE20";
                case PROBE_REFERENCE_RESISTOR:
                    return  "Probe Reference resistor";
                case BOARD_REFERENCE_RESISTOR:
                     return "Board Reference Resistor";
                case OWNER_ID:
                    return "Owner ID";
                case PRE_CONFIGURED_OWNER_ID:
                    return "Pre-configured Owner Id";
                case PROBE_OFFSET:
                     return "Probe offset";
                case BOARD_REFERENCE:
                    return  "Board reference";
                case OVERALL_RESET_COUNT:
                     return "Overall Reset Count";
                case SHIPMENT_RESET_COUNT:
                    return "Shipment Reset count";
                case PERIPHERAL_CHIPS:
                    return "Peripheral chips";
                case SI7021_CALIBRATION_DATA:
                    return "si7021 calibration data";
                case CALIBRATION_DATE:
                    return "calibration date";
                //Settings (0xFE30)
                case SETTINGS_SERVICE_0XFE30:
                    return "Settings Service 0xFE30";
                case PROBE_ENABLE:
                    return "Probe enable";
                case BOARD_THERMISTOR_ENABLE:
                    return "Board thermistor enable";
                case ACCELEROMETER_ENABLE:
                    return "accelerometer enable";
                case MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD:
                     return "Maximum temperature threshold for board";
                case MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD:
                     return "Minimum temperature threshold  for board";
                case SHOCK_THRESHOLD:
                     return "Shock threshold";
                case GRACE_PERIOD_ALERT_AFTER:
                     return "Grace Period (Alert After)";
                case ADVERTISING_INTERVAL:
                     return "Advertising interval";
                case SHIPMENT_ACTIVE:
                     return "Shipment Active";
                case TX_POWER:
                     return "TX power";//NOTE: 2A07
                case DEVICE_NAME_SETTINGS:
                     return "Device name";
                case LOG_PERIOD:
                     return "Log period";
                case TEMPERATURE_LOG_TRIGGER:
                     return "Temperature log trigger";
                case HUMIDITY_LOG_TRIGGER:
                     return "Humidity Log Trigger";// FD35
                case MAXIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE:
                     return "Maximum temperature threshold for the probe";
                case MINIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE:
                     return "Minimum temperature threshold for the probe";
                case PASSIVE_ENABLE:
                     return "Passive enable";// FD31
                case TIMEOUT_RESET:
                    return "Timeout Reset";// FD32
                case SHELF_LIFE:
                    return "Shelf life";// FD33
                case MAXIMUM_HUMIDITY_THRESHOLD:
                    return "Maximum humidity threshold";// FD36
                case MINIMUM_HUMIDITY_THRESHOLD:
                     return "Minimum humidity threshold";// FD37
                case STOP_LOGGING:
                    return "Stop logging";//FD38
                case POD_ONE_MAX_ACTIVE_MIN_TO_RESTART:// FD39
                    return "Pod One Max Active Time to Restart (cumulative)";
                case POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED:
                    return "Pod One Max Number of Restarts allowed";// FD3A
                //Shipping (0xFE40)
                case SHIPPING_SERVICE_0XFE40:
                    return "Shipping Service 0xFE40";
                case DELAY_LOGGING:
                     return "Delay Logging";
                case SYNCED_STATUS:
                     return "Synced status";
                case START_LOGGING_TIME:
                     return "Start Logging time";
                case ACTIVATION_TIME:
                     return "Activation Time";
                case JSON:
                     return "JSON";
                case ACTIVE_TIME:
                     return "Active time";
                case STANDBY_TIME:
                     return "Standby Time";
                case SENSOR_POLL_COUNT:
                     return "Sensor Poll count";
                case ACTIVE_TIME_COEFFICIENT:
                     return "Active time coefficient";
                case STANDBY_TIME_COEFFICIENT:
                     return "Standby time coefficient";
                case SENSOR_POLL_COUNT_COEFFICIENT:
                    return "Sensor Poll count coefficient";
                case SENSOR_POLL_PERIOD:
                     return "Sensor Poll period";
                case BUTTON_PRESS_ACTIVE:
                    return "Button Press Active";
                case POD_ONE_CUMULATIVE_LOGGING_TIME:
                     return "Pod One Cumulative Logging Time";// FD3B
                case POD_ONE_CUMULATIVE_NUMBER_RESTARTS:
                     return "Pod One Cumulative Number of Restarts";// FD3C

                //Humidity (0xFE50)
                case HUMIDITY_SERVICE_0XFE50:
                    return "Humidity Service 0xFE50";
                case HUMIDITY:
                     return "Humidity";
                case HUMIDITY_LOG:
                     return "Humidity Log";
                case HUMIDITY_LOG_BYTE_COUNT:
                     return "Humidity Log Byte Count";
                case MAXIMUM_HUMIDITY_RECORDED:
                     return "Maximum humidity recorded";
                case MINIMUM_HUMIDITY_RECORDED:
                     return "Minimum humidity recorded";
                case AVERAGE_HUMIDITY_RECORDED:
                     return "Average humidity recorded";
                case TIME_SPENT_OVER_RH_THRESHOLD:
                     return "Time spent over RH threshold";
                case TIME_SPENT_UNDER_RH_THRESHOLD:
                     return "Time spent under RH threshold";

                //Shock (0xFE80)
                case SHOCK_SERVICE_0XFE80:
                     return "Shock Service 0xFE80";
                case SHOCK_VIOLATION_COUNT:
                     return "Shock violation count";

                //Generic Access
                case GAP:
                     return "GAP";
                case DEVICE_NAME:
                     return "Device Name";

                //Device Information
                case DEVICE_INFORMATION:
                    return "Device Information";
                case SYSTEM_ID_MAC_ADDRESS:
                     return "System ID (MAC address)";
                case MODEL_NUMBER:
                     return "Model number";
                case SERIAL_NUMBER:
                     return "Serial number";
                case FIRMWARE_REVISION_NO:
                    return "Firmware Revision No.";
                case HARDWARE_REV:
                     return "Hardware rev";
                case SOFTWARE_REV:
                     return  "Software Rev";
                case MANUFACTURER_NAME:
                     return "Manufacturer Name";
                case IEEE_11073:
                     return "IEEE 11073";
                case PNP_ID://PnP ID
                    return  "PNP ID";

                // pre defined default settings for the service
                case DEFAULT_UPPER_TEMPERATURE_THRESHOLD:
                     return "Default Upper Temperature Threshold";
                case DEFAULT_LOWER_TEMPERATURE_THRESHOLD:
                    return  "Default Lower Temperature Threshold";
                case DEFAULT_UPPER_RH_THRESHOLD:
                    return "Default Upper % RH Threshold";
                case DEFAULT_LOWER_RH_TTHRESHOLD:
                     return "Default Lower % RH Tthreshold";
                case DEFAULT_TEMPERATULE_LOG_TRIGGER:
                    return  "Default Temperature Log Trigger";
                case DEFAULT_RH_LOG_TRIGGER:
                     return "Default % RH Log Trigger";
                case DEFAULT_NAME:
                     return "Default Name";
                case DEFAULT_LOG_PERIOD:
                     return "Default Log Period";
                case DEFAULT_POLLING_PERIOD:
                     return "Default Polling Period";
                case DEFAULT_GRACE_PERIOD:
                    return "Default Grace Period";
                case DEFAULT_DELAY_TIME:
                    return "Default Delay Time";
                // Only NONE reaches this point, since every other constant has its own case. The
                // break leads to the empty-string return below.
                default:
                    break;
                }
            return "";
        }



        /**
         * Pads the four-digit code with "0000" and appends the Bluetooth Base UUID tail, which is
         * the standard way to widen a 16-bit value. For example, BATTERY_LEVEL gives FE0A, then
         * "0000FE0A-0000-1000-8000-00805f9b34fb", which UUID.fromString parses case-insensitively.
         * For a null id, shortCode returns null, concatenation makes "0000null-…", and fromString
         * throws an IllegalArgumentException.
         */
        public static UUID toUuid(CharacteristicId id){
            return UUID.fromString(("0000" + shortCode(id) + "-0000-1000-8000-00805f9b34fb"));
        }
        /**
         * Returns the upper-case four-hex-digit code for id, null for a null id, and "" for NONE.
         * The order of the cases differs from declaration order, which has no effect, since each
         * constant appears once. Codes are not unique across constants; FE81 appears twice.
         */
        public static String shortCode(CharacteristicId id){
            // This check is needed because switching on a null enum reference throws
            // NullPointerException. It lets callers get null back instead of an exception.
            if(id == null){
                return null;
            }
            switch(id){
                case TEMPERATURE_SERVICE_0XFE00:
                    return "FE00";
                case CURRENT_PROBE_TEMPERATURE:
                    return "FE01";
                case CURRENT_BOARD_TEMPERATURE:
                    return "FE02";
                case GAP:
                    return "1800";
                case DEVICE_NAME:
                    return "2A00";
                case MAXIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR:
                    return "FE03";
                case MINIMUM_TEMPERATURE_RECORDED_FOR_BOARD_THERMISTOR:
                    return "FE04";
                case AVERAGE_TEMPERATURE_FOR_BOARD_THERMISTOR:
                    return "FE05";
                case AVERAGE_TEMPERATURE_FOR_PROBE:
                    return "FE06";
                case MAXIMUM_TEMPERATURE_RECORDED_FOR_PROBE:
                    return "FE07";
                case TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR:
                    return "FE08";
                case TIME_SPENT_COLD_ONBOARD_THERMISTOR:
                    return "FE09";
                case BATTERY_LEVEL:
                    return "FE0A";
                case TEMPERATURE_LOG:
                    return "FE0B";
                case LOG_BYTE_COUNT:
                    return "FE0C";
                case MINIMUM_TEMPERATURE_RECORDED_FOR_PROBE:
                    return "FE0E";
                case TIME_SPENT_HOT_FOR_EXTERNAL_PROBE:
                    return "FE0F";
                case TIME_SPENT_COLD_FOR_EXTERNAL_PROBE:
                    return "FEF0";
                case LOCATION_SERVICE_0XFE10:
                    return "FE10";
                case START_LOGGING_TIME:
                    return "FE13";
                case TIME:
                    return "FE12";
                case FIND_ME:
                    return "FE14";
                case CONSTANTS_SERVICE_0XFE20:
                    return "FE20";
                case PROBE_REFERENCE_RESISTOR:
                    return "FE21";
                case BOARD_REFERENCE_RESISTOR:
                    return "FE23";
                case OWNER_ID:
                    return "FE25";
                case PROBE_OFFSET:
                    return "FE26";
                case BOARD_REFERENCE:
                    return "FE27";
                case PERIPHERAL_CHIPS:
                    return "FE28";
                case SI7021_CALIBRATION_DATA:
                    return "FE29";
                case CALIBRATION_DATE:
                    return "FE2A";
                case OVERALL_RESET_COUNT:
                    return "FE2E";
                case SHIPMENT_RESET_COUNT:
                    return "FE2F";
                case SETTINGS_SERVICE_0XFE30:
                    return "FE30";
                case PROBE_ENABLE:
                    return "FE31";
                case BOARD_THERMISTOR_ENABLE:
                    return "FE32";
                case ACCELEROMETER_ENABLE:
                    return "FE33";
                case MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD:
                    return "FE34";
                case MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD:
                    return "FE35";
                case SHOCK_THRESHOLD:
                    return "FE36";
                case GRACE_PERIOD_ALERT_AFTER:
                    return "FE37";
                case ADVERTISING_INTERVAL:
                    return "FE39";
                case SHIPMENT_ACTIVE:
                    return "FE3A";
                case DEVICE_NAME_SETTINGS:
                    return "FE3D";
                case LOG_PERIOD:
                    return "FE3E";
                case TEMPERATURE_LOG_TRIGGER:
                    return "FE3F";
                case MAXIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE:
                    return "FE38";
                case MINIMUM_TEMPERATURE_THRESHOLD_FOR_THE_PROBE:
                    return "FE3B";
                case SHIPPING_SERVICE_0XFE40:
                    return "FE40";
                case JSON:
                    return "FE41";
                case ACTIVE_TIME:
                    return "FE42";
                case STANDBY_TIME:
                    return "FE43";
                case SENSOR_POLL_COUNT:
                    return "FE44";
                case ACTIVE_TIME_COEFFICIENT:
                    return "FE45";
                case STANDBY_TIME_COEFFICIENT:
                    return "FE46";
                case SENSOR_POLL_COUNT_COEFFICIENT:
                    return "FE47";
                case SENSOR_POLL_PERIOD:
                    return "FE48";
                case ACTIVATION_TIME:
                    return "FE49";
                case DELAY_LOGGING:
                    return "FE4C";
                case SYNCED_STATUS:
                    return "FE4D";
                case TX_POWER:
                    return "2A07";
                case HUMIDITY_SERVICE_0XFE50:
                    return "FE50";

                case HUMIDITY:
                    return "FE51";
                case HUMIDITY_LOG:
                    return "FE52";
                case HUMIDITY_LOG_BYTE_COUNT:
                    return "FE53";
                case MAXIMUM_HUMIDITY_RECORDED:
                    return "FE54";
                case MINIMUM_HUMIDITY_RECORDED:
                    return "FE55";
                case AVERAGE_HUMIDITY_RECORDED:
                    return "FE56";
                case TIME_SPENT_OVER_RH_THRESHOLD:
                    return "FE57";
                case TIME_SPENT_UNDER_RH_THRESHOLD:
                    return "FE58";
                case SHOCK_SERVICE_0XFE80:
                    return "FE80";
                case SHOCK_VIOLATION_COUNT:
                    return "FE81";
                // Together with the standard 18xx and 2Axx numbers, these FD codes are the only
                // non-empty codes here that do not begin with FE. They cover members declared in
                // the Constants, Settings and Shipping groups.
                case MAXIMUM_HUMIDITY_THRESHOLD:
                    return "FD36";
                case MINIMUM_HUMIDITY_THRESHOLD:
                    return "FD37";
                case HUMIDITY_LOG_TRIGGER:
                    return "FD35";
                case PASSIVE_ENABLE:
                    return "FD31";
                case PRE_CONFIGURED_OWNER_ID:
                    return "FD3D";
                case TIMEOUT_RESET:
                    return "FD32";
                case SHELF_LIFE:
                    return "FD33";
                case POD_ONE_CUMULATIVE_LOGGING_TIME:
                    return "FD3B";
                case POD_ONE_CUMULATIVE_NUMBER_RESTARTS:
                    return"FD3C";
                case POD_ONE_MAX_ACTIVE_MIN_TO_RESTART:
                    return "FD39";
                case POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED:
                    return "FD3A";
                case STOP_LOGGING:
                    return "FD38";
                case BUTTON_PRESS_ACTIVE:
                    return "FE4A";
                case DEVICE_INFORMATION:
                    return "180A";
                case SYSTEM_ID_MAC_ADDRESS:
                    return "2A23";
                case MODEL_NUMBER:
                    return "2A24";
                case SERIAL_NUMBER:
                    return "2A25";
                case FIRMWARE_REVISION_NO:
                    return "2A26";
                case HARDWARE_REV:
                    return "2A27";
                case SOFTWARE_REV:
                    return "2A28";
                case MANUFACTURER_NAME:
                    return "2A29";
                case IEEE_11073:
                    return "2A2A";
                case PNP_ID:
                    return "2A50";



                // pre defined default settings for the service
                case DEFAULT_UPPER_TEMPERATURE_THRESHOLD:
                    // This repeats the code SHOCK_VIOLATION_COUNT gets above. Whichever of the two
                    // is declared later decides the label stored for this key in the static table.
                    return "FE81";
                case DEFAULT_LOWER_TEMPERATURE_THRESHOLD:
                    return "FE82";
                case DEFAULT_UPPER_RH_THRESHOLD:
                    return "FE83";
                case DEFAULT_LOWER_RH_TTHRESHOLD:
                    return "FE84";
                case DEFAULT_TEMPERATULE_LOG_TRIGGER:
                    return "FE85";
                case DEFAULT_RH_LOG_TRIGGER:
                    return  "FE86";
                case DEFAULT_NAME:
                    return "FE87";
                case DEFAULT_LOG_PERIOD:
                    return "FE88";
                case DEFAULT_POLLING_PERIOD:
                    return "FE89";
                case DEFAULT_GRACE_PERIOD:
                    return "FE8A";
                case DEFAULT_DELAY_TIME:
                    return "FE8B";
                // Reached only by NONE. Its empty code makes toUuid and the table key have only
                // the four padding zeros before the first dash.
                default:
                    return "";
            }
        }
    }

}
