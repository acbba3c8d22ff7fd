/*
 * Runs the final confirm step of starting a pod over Bluetooth. It reads the pod's start-logging
 * and activation times, writes the configured settings, then polls the times until the activation
 * can be recorded with the cloud service. The header's confirm button calls beginConfiguration,
 * which calls readPodTimes. The first read results in onOperationResult trigger
 * writeSettingsInPod, and write results arrive in onNotification. Shared flags and read counters
 * let checkReadyToActivate choose between reading again after one second and calling
 * activatePodInServer; button-press mode shows a configured-success dialog instead of the server
 * activation.
 */
package io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.model.LocalPod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.HomeTabsUIStructure.HomeTabsActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.PodConnector;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.LocationTracker;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ReadingJson;
import io.midavik.pod.util.codec.BufferUtils;
import io.midavik.pod.util.codec.HexEncoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class StartPodConfirmActivity extends HomeTabsActivity implements PodConnector.PodOperationListener {
    private static final String logTag = StartPodConfirmActivity.class.getSimpleName();
    /**
     * Pod passed in by the previous screen as the "connectedPod" extra; its address is the target
     * of every queued command.
     */
    protected Pod pod;

    /**
     * Created with the activity, so delayed re-reads and the success dialog are posted to the
     * thread that built the activity.
     */
    protected Handler handler = new Handler();
    private PodBluetoothController bluetoothManager;
    private Login settingsStore;
    private HeaderBar headerView;
    private LocalPod podSettings;

    /**
     * Non-editable copy of the configure form; its customLoggingCal, when set, replaces the stored
     * logging delay.
     */
    private StartPodConfigureFragment settingsFragment;

    // gps coordinates
    protected double latitude = 0d;
    /**
     * Both stay 0 until a fix arrives, and are sent unchanged in the server record.
     */
    protected double longitude = 0d;
    private LocationTracker locationHelper;
    private LocationUpdater locationUpdater;

    private PodConnector podConnector;

    /**
     * True once the times needed for activation have been read; recomputed on every read result
     * and cleared by readPodTimes.
     */
    private boolean allValuesRead = false;
    /**
     * Set only by a successful final write (STOP_LOGGING, or DEFAULT_GRACE_PERIOD in button-press
     * mode); writeSettingsInPod clears it.
     */
    private boolean settingsWritten = false;
    /**
     * Guards checkReadyToActivate so the server activation and its dialog run at most once per
     * configuration run.
     */
    private boolean activationStarted = false;
    /**
     * When true, writeSettingsInPod writes the DEFAULT_* characteristics instead of the live ones;
     * the re-read loop sets it to false before each re-read.
     */
    private boolean activateOnButtonPress;

    /**
     * Pod ACTIVATION_TIME once it differs from the baseline, otherwise 0; in seconds from
     * DateUtils.secondsToDate(0).
     */
    private int activeSecAfterEpoch = 0;
    /**
     * Last START_LOGGING_TIME value, in the same seconds base; 0 when the read gave no bytes.
     */
    private int startLoggingSecAfterEpoch = 0;

    /**
     * Raw ACTIVATION_TIME value from the first read after beginConfiguration; Integer.MIN_VALUE
     * means no baseline yet (a pod never activated reads 0).
     */
    private int initialActivationSeconds = Integer.MIN_VALUE;
    /**
     * START_LOGGING_TIME reads in the current run; on older firmware the times count as read when
     * this reaches 2.
     */
    private int readCount = 0;

    /**
     * Builds the tab frame with the start tab checked but disabled, embeds a non-editable
     * configure fragment, and wires a PodConnector whose results come back here through
     * PodOperationListener. The connector starts receiving Bluetooth results only in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayoutRes(R.layout.start_pod_confirm_activity);
        setContentView(R.layout.tabbed_activity);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        navigation.getMenu().findItem(R.id.start_pod_tab).setChecked(true)
                .setEnabled(false);

        settingsFragment = new StartPodConfigureFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFragmentEditable", false);
        settingsFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().add(R.id.configure_fragment_container, settingsFragment).commit();

        headerView = new HeaderBar(findViewById(R.id.header_rl));

        settingsStore = new Login(this);
        bluetoothManager = super.getAppComponent();

        podSettings = new LocalPod(this);
        pod = getIntent().getParcelableExtra("connectedPod");
        podConnector = new PodConnector(this);
        podConnector.setOperationListener(this);

        // A single listener instance is made here so onStart and onStop register and unregister
        // the same object.
        locationUpdater = new LocationUpdater();
    }

    /**
     * Unregistering the connector stops read and write results from reaching this screen, and
     * finish closes it, so a run in progress is not followed further.
     */
    @Override
    public void onPause() {
        super.onPause();

        getAppComponent().removeListener(podConnector);
        podConnector.dismissProgressDialog();
        finish();
    }

    /**
     * Queues every settings write, then starts the sync. With activateOnButtonPress the DEFAULT_*
     * characteristics are written and DEFAULT_GRACE_PERIOD is last. Otherwise the live
     * characteristics are written, ending with SHIPMENT_ACTIVE set to 1 and STOP_LOGGING set to 0.
     * onNotification watches the last write of each path to set settingsWritten. Humidity
     * thresholds are written only when isDesignatorAOrC is true.
     */
    private void writeSettingsInPod() {
        Logger.debug(logTag, "writeSettingsInPod activateOnButtonPress=" + activateOnButtonPress + ", " + podSettings);
        settingsWritten = false;
        // Seconds from DateUtils.secondsToDate(0) to now. For example, if now is 1000 s past that
        // base, 1000 is written. The TIME write is queued first so the pod clock is set before
        // anything else.
        int secAfter1JAN2000 = (int) (new Date().getTime() / 1000 - DateUtils.secondsToDate(0).getTime() / 1000);
        super.getAppComponent().enqueueCommands(
                new WriteCommand(pod.address, CharacteristicId.TIME, secAfter1JAN2000, BluetoothGattCharacteristic.FORMAT_UINT32,
                        true));
        if(activateOnButtonPress) {
            super.getAppComponent().enqueueCommands(
                    new WriteCommand(pod.address, CharacteristicId.DEFAULT_LOWER_TEMPERATURE_THRESHOLD,
                            (podSettings.minTempAllowed), BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, CharacteristicId.DEFAULT_UPPER_TEMPERATURE_THRESHOLD,
                            (podSettings.maxTempAllowed), BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address, CharacteristicId.ADVERTISING_INTERVAL, 4000, BluetoothGattCharacteristic.FORMAT_UINT16,
                            true));

            if(pod.isDesignatorAOrC()) {
                super.getAppComponent().enqueueCommands(
                        new WriteCommand(pod.address, CharacteristicId.DEFAULT_LOWER_RH_TTHRESHOLD,
                                (podSettings.minHumidAllowed), BluetoothGattCharacteristic.FORMAT_SINT16, true),
                        new WriteCommand(pod.address, CharacteristicId.DEFAULT_UPPER_RH_THRESHOLD,
                                (podSettings.maxHumidAllowed), BluetoothGattCharacteristic.FORMAT_SINT16, true));
            }

            // Each log trigger gets its first value only with adaptive logging on, e.g. 50 for
            // temperature, and 12700 when off; humidity also needs isDesignatorAOrC to get 300.
            // The same choice is made in the live path below.
            super.getAppComponent().enqueueCommands(
                new WriteCommand(pod.address, CharacteristicId.DEFAULT_DELAY_TIME, podSettings.loggingDelay, BluetoothGattCharacteristic.FORMAT_SINT32,
                        true),
                // logging trigger thresholds
                new WriteCommand(pod.address, CharacteristicId.DEFAULT_TEMPERATULE_LOG_TRIGGER,
                        (podSettings.adaptiveLogging ? 50 : 12700), BluetoothGattCharacteristic.FORMAT_SINT16, true),
                new WriteCommand(pod.address, CharacteristicId.DEFAULT_RH_LOG_TRIGGER,
                        podSettings.adaptiveLogging && pod.isDesignatorAOrC() ? 300 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                new WriteCommand(pod.address, CharacteristicId.DEFAULT_NAME, podSettings.name, 0,
                        true), new WriteCommand(pod.address, CharacteristicId.DEFAULT_LOG_PERIOD,
                        podSettings.loggingInterval, BluetoothGattCharacteristic.FORMAT_SINT16, true).setVerify(true),
                new WriteCommand(pod.address, CharacteristicId.DEFAULT_POLLING_PERIOD, 30, BluetoothGattCharacteristic.FORMAT_SINT16,
                        true), new WriteCommand(pod.address, CharacteristicId.DEFAULT_GRACE_PERIOD,
                        podSettings.alertAfter, BluetoothGattCharacteristic.FORMAT_SINT32, true));

        } else {
            // The live path first writes both name characteristics, the two log triggers, a fixed
            // poll period of 30 and an advertising interval of 4000, and then the logging start.
            super.getAppComponent().enqueueCommands(
                new WriteCommand(pod.address, CharacteristicId.DEVICE_NAME, podSettings.name, 0,
                        true),
                new WriteCommand(pod.address, CharacteristicId.DEVICE_NAME_SETTINGS,
                        podSettings.name, 0, true),
                // logging trigger thresholds
                new WriteCommand(pod.address, CharacteristicId.TEMPERATURE_LOG_TRIGGER,
                        (podSettings.adaptiveLogging ? 50 : 12700), BluetoothGattCharacteristic.FORMAT_SINT16, true),
                new WriteCommand(pod.address, CharacteristicId.HUMIDITY_LOG_TRIGGER,
                        podSettings.adaptiveLogging && pod.isDesignatorAOrC() ? 300 : 12700, BluetoothGattCharacteristic.FORMAT_SINT16,
                        true),
                // write polling interval
                new WriteCommand(pod.address, CharacteristicId.SENSOR_POLL_PERIOD, 30, BluetoothGattCharacteristic.FORMAT_SINT16, true),
                // write advertising interval
                new WriteCommand(pod.address, CharacteristicId.ADVERTISING_INTERVAL, 4000, BluetoothGattCharacteristic.FORMAT_UINT16, true));

            // DELAY_LOGGING takes an absolute time in the same seconds base as the TIME write.
            if(settingsFragment.customLoggingCal != null) {
                // Example: a chosen start 5000 s past DateUtils.secondsToDate(0) writes 5000.
                int loggingDelay = (int)((settingsFragment.customLoggingCal.getTimeInMillis() - DateUtils.secondsToDate(0).getTime())/1000);
                Logger.debug(logTag, "writeSettingsInPod loggingDelay=" + loggingDelay);
                super.getAppComponent().enqueueCommands(
                        // write logging delay
                        new WriteCommand(pod.address, CharacteristicId.DELAY_LOGGING,
                                loggingDelay, BluetoothGattCharacteristic.FORMAT_SINT32, false));
            } else {
                // Example: a stored loggingDelay of 600 with now at 1000 s writes 1600, so logging
                // starts 600 s after the clock was set.
                super.getAppComponent().enqueueCommands(
                        // write logging delay
                        new WriteCommand(pod.address, CharacteristicId.DELAY_LOGGING,
                                podSettings.loggingDelay + secAfter1JAN2000, BluetoothGattCharacteristic.FORMAT_SINT32, false));
            }

            super.getAppComponent().enqueueCommands(
                    new WriteCommand(pod.address, CharacteristicId.GRACE_PERIOD_ALERT_AFTER,
                            podSettings.alertAfter, BluetoothGattCharacteristic.FORMAT_SINT32, true),
                    new WriteCommand(pod.address,
                            CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD,
                            podSettings.minTempAllowed,
                            BluetoothGattCharacteristic.FORMAT_SINT16, true),
                    new WriteCommand(pod.address,
                            CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD,
                            podSettings.maxTempAllowed,
                            BluetoothGattCharacteristic.FORMAT_SINT16, true));

            if (pod.isDesignatorAOrC()) {
                super.getAppComponent().enqueueCommands(
                        new WriteCommand(pod.address, CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD,
                                podSettings.minHumidAllowed,
                                BluetoothGattCharacteristic.FORMAT_SINT16, true),
                        new WriteCommand(pod.address, CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD,
                                podSettings.maxHumidAllowed,
                                BluetoothGattCharacteristic.FORMAT_SINT16, true));
            }
            // STOP_LOGGING has to stay the last write of this path, since its success in
            // onNotification is what marks the settings written.
            super.getAppComponent().enqueueCommands(
                    new WriteCommand(pod.address, CharacteristicId.LOG_PERIOD,
                            podSettings.loggingInterval, BluetoothGattCharacteristic.FORMAT_SINT16, true).setVerify(true),
                    new WriteCommand(pod.address, CharacteristicId.SHIPMENT_ACTIVE, 1, BluetoothGattCharacteristic.FORMAT_UINT8, true),
                    new WriteCommand(pod.address, CharacteristicId.STOP_LOGGING, 0, BluetoothGattCharacteristic.FORMAT_UINT8, true));
        }

        // Nothing is sent until startSync; the commands run in the order they were queued.
        super.getAppComponent().startSync();
    }

    /**
     * Each resume stops scanning and registers the connector. The header's back button closes the
     * screen and its confirm button calls beginConfiguration.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAppComponent().stopScan();
        getAppComponent().addListener(podConnector);

        headerView.configure(R.string.fa_arrow_left,
                R.string.Start_Pod_3_3, R.string.Confirm).setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        podConnector.dismissProgressDialog();
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        beginConfiguration();
                    }
        });
        headerView.setRefreshVisible(false);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
    
    /**
     * Runs only while the pod is still connected; otherwise the screen closes with a
     * connection-lost toast.
     */
    private void beginConfiguration() {
        // A fresh run clears the baseline so the next ACTIVATION_TIME read becomes the new
        // baseline, and the read count so an earlier attempt's reads do not count.
        activationStarted = false;
        initialActivationSeconds = Integer.MIN_VALUE;
        readCount = 0;

        if (!getAppComponent().isPodReady(pod)) {
            finish();
            Toast.makeText(this, getString(R.string.Connection_lost), Toast.LENGTH_SHORT).show();
        } else {
            podConnector.showProgressResource(R.string.Writing_settings_in_Pod);
            // The warning toast is scheduled for 25 s and cancelled once the writes or reads
            // complete, so it shows only if the run stalls.
            podConnector.showToastAfter(R.string.Unable_to_write_settings, 25000L);
            // Button-press mode needs firmware above 140 and the stored buttonPress setting; for
            // example, firmware 140 with buttonPress set still takes the live path.
            activateOnButtonPress = PodData.getInstance().getFirmwareVersionInt() > 140 && podSettings.buttonPress;
            readPodTimes();
        }
    }

    /**
     * Starts location updates and seeds the coordinates from the last known fix.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (null == locationHelper) {
            locationHelper = new LocationTracker(this);
        }
        locationHelper.startUsingLocation(1, locationUpdater);

        if (locationHelper.isLocationAvailable()) {
            Location lastLocation = locationHelper.getLocation(true);
            // A last fix reading 0,0 is skipped, so the fields keep their current values.
            if (0d != lastLocation.getLatitude() || 0d != lastLocation.getLongitude()) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
        }
    }

    @Override
    public void onStop() {
        // Null when onStart never ran; the check avoids stopping a tracker that was never made.
        if (null != locationHelper) {
            locationHelper.stopUsingLocation(locationUpdater);
        }
        super.onStop();
    }

    /**
     * Used when the cloud sync is deferred. It tells the user the pod is not synced and, on
     * dismissal, returns to the configure screen; the pod's settings were already written by then.
     */
    private class SyncFailureHandler implements ApiClient.OfflineListener {
        @Override
        public void onRequestDeferred(int requestId, ApiClient apiClient) {
            DialogHelper.showMessage(StartPodConfirmActivity.this,
                    getString(R.string.Pod_is_not_synced), getString(R.string.Sync_Unsuccessful),
                    false, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            openConfigureScreen();
                        }
                    });
        }
    }

    /**
     * Keeps the coordinates current for the server record; status and provider changes are
     * ignored.
     */
    private class LocationUpdater implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Acts only once the settings are written. If all times are read and no activation has
     * started, it resets the run flags, records the activation with the server and shows the
     * success dialog, all on the UI thread. If times are still missing, it reads them again after
     * one second, repeating until allValuesRead turns true.
     */
    private void checkReadyToActivate() {
        if(settingsWritten && allValuesRead && !activationStarted) {
            activationStarted = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    podConnector.dismissProgressDialog();
                    // activationStarted stays true, so later read results cannot start another
                    // activation even though these flags are reset.
                    settingsWritten = false;
                    allValuesRead = false;
                    readCount = 0;

                    activatePodInServer();

                    DialogHelper.showMessage(StartPodConfirmActivity.this,
                            getString(R.string.Your_Pod_has_been_activated),
                            getString(R.string.Success), false, new View.OnClickListener() {
                                @Override
                                        public void onClick(View arg0) {
                                                podConnector.dismissProgressDialog();
                                                openConfigureScreen();
                                        }
                            });
                    }
                });
        } else if(settingsWritten && !allValuesRead) {
            // read the pod times again without button press activation
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Turning off button-press mode here means any later writeSettingsInPod in
                    // this run takes the live path.
                    activateOnButtonPress = false;
                    readPodTimes();
                }
            }, 1000);
        }
    }

    /**
     * Sends the activation record to the cloud with a temperature sensor (id 1) and, when
     * isDesignatorAOrC is true, a humidity sensor (id 3). Thresholds are stored in hundredths, so
     * a stored minTempAllowed of 250 is sent as 2.5.
     */
    private void activatePodInServer() {
        CloudSyncTask task = new CloudSyncTask(StartPodConfirmActivity.this);
        task.setLoadingMessageId(R.string.Syncing_with_Cloud);
        task.getApiClient().setOfflineHandler(new SyncFailureHandler());

        List<Sensor> pod_info_sensors = new ArrayList<>();
        JSONArray temp_readings = ReadingJson.toJsonArray(PodData.getInstance().getTemperatureCoefficientRaw());
        pod_info_sensors.add(new Sensor(1, podSettings.adaptiveLogging, 0f, (float) (podSettings.minTempAllowed) / 100f, (float) (podSettings.maxTempAllowed) / 100f, 0f, temp_readings, 0f, 0f, 0f, new JSONArray()));

        if(pod.isDesignatorAOrC()) {
            JSONArray humidity_readings = ReadingJson.toJsonArray(PodData.getInstance().getHumidityCoefficientRaw());
            pod_info_sensors.add(new Sensor(3, podSettings.adaptiveLogging, 0f, (float) (podSettings.minHumidAllowed) / 100f, (float) (podSettings.maxHumidAllowed) / 100f, 0f, humidity_readings, 0f, 0f, 0f, new JSONArray()));
        }

        long tsSeconds = (Calendar.getInstance().getTimeInMillis() / 1000);

        long activationTime;
        long startLoggingTime;

        // Firmware 140 and up supplies its own activation time, while older firmware uses the
        // phone's current time. The start-logging time is always converted from pod seconds to
        // Unix seconds through DateUtils.secondsToDate.
        if(PodData.getInstance().getFirmwareVersionInt() >= 140) {
            activationTime = DateUtils.secondsToDate(activeSecAfterEpoch).getTime() / 1000;
            startLoggingTime = DateUtils.secondsToDate(startLoggingSecAfterEpoch).getTime() / 1000;
        } else {
            activationTime = tsSeconds;
            startLoggingTime = DateUtils.secondsToDate(startLoggingSecAfterEpoch).getTime() / 1000;

            if(settingsFragment.customLoggingCal != null) {
                // Example: logging that starts 300 s after the custom time gives a loggingDelay of
                // 300; a start before it gives a negative value.
                podSettings.loggingDelay = (int) ((DateUtils.secondsToDate(startLoggingSecAfterEpoch).getTime() - settingsFragment.customLoggingCal.getTimeInMillis()) / 1000);
            }
        }
        Logger.debug(logTag, "activatePodInServer " + podSettings);

        // The session id comes from the pod's start-logging seconds, and tsSeconds is the phone
        // time at activation.
        PodInfo info = new PodInfo(new User(StartPodConfirmActivity.this), pod.generateSessionId(startLoggingSecAfterEpoch), 1, tsSeconds, startLoggingTime, latitude, longitude, podSettings.name, null, pod.getPodDesignatorNumber(), podSettings.alertAfter, podSettings.loggingInterval, pod.address, Sensor.toJsonArray(pod_info_sensors, 1), new JSONArray(), PodHomeActivity.buildInfoJson(this, pod, 0));
        info.setCalibrationDate(DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()));
        info.setActivationTime(activationTime);

        task.sync(info);
    }

    /**
     * Disconnects and shows the configured dialog, whose button returns to the configure activity
     * through CLEAR_TOP and SINGLE_TOP. Only the button-press path calls it, and that path skips
     * the server activation.
     */
    private void showConfiguredSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getAppComponent().disconnect();
                DialogHelper.showMessage(StartPodConfirmActivity.this,
                        getString(R.string.Pod_configured_successfully),
                        getString(R.string.Success), false, new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                                Intent i = new Intent(StartPodConfirmActivity.this, StartPodConfigureActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);
                                    }
                        });
                    }
                });
    }

    /**
     * Uses the same CLEAR_TOP and SINGLE_TOP flags as showConfiguredSuccess, so an existing
     * configure activity is brought back instead of a new one stacked.
     */
    private void openConfigureScreen() {
        Intent i = new Intent(StartPodConfirmActivity.this, StartPodConfigureActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Handles each read result. The first ACTIVATION_TIME read of a run becomes the baseline and
     * triggers the settings write. Later reads that differ from it set activeSecAfterEpoch, and
     * reads equal to it go to checkReadyToActivate, which schedules another read. Below firmware
     * 140 only START_LOGGING_TIME is read, and its first read starts the write.
     */
    @Override
    public void onOperationResult(ReadCommand result) {
        boolean newFirmware = PodData.getInstance().getFirmwareVersionInt() >= 140;
        byte[] valueBytes = result.getFormat().getBytes();
        // When toByteBuffer returns null, the value read is taken as 0, which counts as not read.
        ByteBuffer pod_byte_buffer = BufferUtils.toByteBuffer(valueBytes, 0, 4);

        if(result.matchesCharacteristic(CharacteristicId.START_LOGGING_TIME)) {
            Log.d("TEST", "READ LOGGING TIME");
            startLoggingSecAfterEpoch = pod_byte_buffer != null ? pod_byte_buffer.getInt() : 0;
            readCount++;

            // Older firmware never reads ACTIVATION_TIME, so its settings write starts here; the
            // settingsWritten check keeps the second read from writing again.
            if(!newFirmware && !settingsWritten) {
                writeSettingsInPod();
            }
        } else if (result.matchesCharacteristic(CharacteristicId.ACTIVATION_TIME)) {
            Log.d("TEST", "READ ACTIVATION TIME");
            int activationTime = pod_byte_buffer != null ? pod_byte_buffer.getInt() : 0;
            Logger.debug(logTag, "onBleRead activation time: " + activationTime + " | initialActivationMillis: " + initialActivationSeconds);
            // Example: a pod never activated reads 0 first, so the baseline is 0, and a later read
            // of 7200 sets activeSecAfterEpoch to 7200.
            if(initialActivationSeconds == Integer.MIN_VALUE) {
                initialActivationSeconds = activationTime;
                writeSettingsInPod();
            } else if (activationTime != initialActivationSeconds) {
                activeSecAfterEpoch = activationTime;
            } else {
                checkReadyToActivate();
            }
        }

        // Example for firmware 140 and up: after a re-read where activation still equals the
        // baseline, activeSecAfterEpoch stays 0 from readPodTimes, so nothing counts as read.
        // Older firmware needs two start-logging reads.
        if(newFirmware) {
            allValuesRead = activeSecAfterEpoch > 0 && startLoggingSecAfterEpoch > 0;
        } else {
            allValuesRead = readCount == 2;
        }

        Logger.debug(logTag, "onBleRead characteristic: " + result.getCharacteristic().name()
                + " | uuid=" + result.getUuid()
                + ", base16=" + HexEncoder.toHexString(valueBytes)
                + ", mAllValuesRead=" + allValuesRead
                + ", mSettingsWritten=" + settingsWritten
                + ", mStartSecAft1J00=" + startLoggingSecAfterEpoch
                + ", mActiveSecAft1J00=" + activeSecAfterEpoch);



        // Both conditions must hold before activation. Whichever of this path and onNotification
        // sees the second one first calls checkReadyToActivate, and activationStarted keeps it
        // from running twice.
        if(allValuesRead && settingsWritten) {
            podConnector.cancelPendingToasts();
            checkReadyToActivate();
        }
    }

    /**
     * Handles write results. Success of each path's final write marks the settings written. Any
     * failed write cancels the pending toast and shows an error dialog, leaving the flags as they
     * are.
     */
    @Override
    public void onNotification(WriteCommand writeCommand) {
        Logger.debug(logTag, "onCommandExecuted success=" + writeCommand.getSuccess() + ", " + writeCommand);
        if(writeCommand.getSuccess()) {
            // In the live path the success of STOP_LOGGING usually comes before the times are all
            // read, so checkReadyToActivate starts the one-second re-read loop.
            if(writeCommand.matchesCharacteristic(CharacteristicId.STOP_LOGGING)) {
                settingsWritten = true;
                podConnector.cancelPendingToasts();
                checkReadyToActivate();
            } else if(writeCommand.matchesCharacteristic(CharacteristicId.DEFAULT_GRACE_PERIOD)) {
                // DEFAULT_GRACE_PERIOD is also the last write of the button-press path; outside
                // that mode its success is ignored.
                if(activateOnButtonPress) {
                    settingsWritten = true;
                    podConnector.cancelPendingToasts();
                    podConnector.dismissProgressDialog();
                    showConfiguredSuccess();
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    podConnector.cancelPendingToasts();
                    podConnector.dismissProgressDialog();
                    DialogHelper.showMessage(StartPodConfirmActivity.this,
                            getString(R.string.Unable_to_write_settings), null);
                }
            });
        }
    }

    /**
     * Starts a fresh round of reads. The time values and allValuesRead are cleared, readCount and
     * the baseline are kept, and any running sync is stopped before the reads are queued and
     * started.
     */
    public void readPodTimes() {
        allValuesRead = false;
        activeSecAfterEpoch = 0;
        startLoggingSecAfterEpoch = 0;
        super.getAppComponent().stopSync();

        // Firmware 140 and up reads ACTIVATION_TIME before START_LOGGING_TIME; older firmware
        // reads only START_LOGGING_TIME.
        if(PodData.getInstance().getFirmwareVersionInt() >= 140) {
            super.getAppComponent().enqueueCommands(
                    new ReadCommand(
                            pod.address,
                            CharacteristicId.ACTIVATION_TIME,
                            new IntValue()
                    ),
                    new ReadCommand(
                            pod.address,
                            CharacteristicId.START_LOGGING_TIME,
                            new IntValue()
                    )
            );
        } else {
            super.getAppComponent().enqueueCommands(
                    new ReadCommand(
                            pod.address,
                            CharacteristicId.START_LOGGING_TIME,
                            new IntValue()
                    )
            );
        }

        super.getAppComponent().startSync();
    }
}
