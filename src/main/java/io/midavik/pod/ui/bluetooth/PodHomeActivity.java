/*
 * Shows one pod's screen and downloads its logs over Bluetooth before uploading a sync record to
 * the cloud. The three tabs all receive the pod passed in the intent. If no sync has run and the
 * pod was last active in the past, onCreate enables temperature log notifications.
 * onLogNotification then fills logBuffer and reports progress to the header. After the last chunk,
 * LogFinishedTask either enables the humidity log (designator A or C pods) or stops logging and
 * calls syncWithPrompt, which leads to performSync and buildSyncRecord; otherwise onCreate syncs
 * at once, and progressCheck forces a sync if a download stalls.
 */
package io.midavik.pod.ui.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.CurrentData;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodDebugInfo;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.MidavikBaseActivity;
import io.midavik.pod.ui.bluetooth.fragments.GraphFragment;
import io.midavik.pod.ui.bluetooth.fragments.PodSettingsFragment;
import io.midavik.pod.ui.bluetooth.fragments.PodStatusFragment;
import io.midavik.pod.ui.bluetooth.fragments.PodSyncFragment;
import io.midavik.pod.ui.toolbar.ProgressHeader;
import io.midavik.pod.util.ByteArrayBuilder;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.LocationTracker;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ReadingJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for its own tab changes so that currentTab always holds the tag of the visible tab,
 * which onBackPressed uses to find that tab's fragment.
 */
public class PodHomeActivity extends MidavikBaseActivity implements TabHost.OnTabChangeListener {

    private static final String TAG = PodHomeActivity.class.getSimpleName();

    /**
     * onCreate starts a download only while the state is None and sets Started when it does;
     * LogFinishedTask sets Done once the last log is stored.
     */
    public enum SyncState {
        None, Started, Done
    }

    /**
     * onLogNotification compares incoming data against these two UUIDs to tell which log a chunk
     * belongs to, and it ignores any other UUID.
     */
    private static final UUID temperatureLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.TEMPERATURE_LOG);
    private static final UUID humidityLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY_LOG);

    private User user;
    private Pod pod;
    private ProgressHeader header;

    private String currentTab;
    private SyncState syncState = SyncState.None;
    /**
     * Carries progressCheck and every updateProgress post, so onStop can drop all of them with a
     * single call.
     */
    private Handler mainHandler = new Handler();
    private Handler cleanupHandler = new Handler();
    private FragmentTabHost tabHost;

    private ProgressWatcher progressWatcher;
    private LocationTracker locationHelper;
    private PodSyncFragment syncFragment;
    /**
     * Holds at most one pending LogFinishedTask, because each finish clears this queue before
     * posting, so a burst of final notifications runs the task once.
     */
    private Handler syncHandler = new Handler();
    private boolean active = false;
    private boolean loggingStarted = false;

    /**
     * These stay 0 until a location fix arrives. onStart treats a (0, 0) fix as no fix, and
     * buildSyncRecord sends whatever values are held at sync time.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * thisLogBytes counts the bytes still expected for the log being read, with -1 meaning no read
     * has begun. totalLogBytes and remainingBytes cover the temperature log plus, on designator A
     * or C pods, the humidity log, so progress runs once from 0 to 100 across both.
     */
    private int thisLogBytes = -1;
    private int totalLogBytes = 0;
    private int remainingBytes = 0;

    /**
     * Stays null until prepareLogRead sizes it for the log being read. The temperature buffer is
     * dropped when that log completes, so the humidity read allocates its own.
     */
    private ByteArrayBuilder logBuffer = null;

    /**
     * The pod travels as the "pod" extra; onCreate shows a toast and finishes at once if the extra
     * is missing.
     */
    public static Intent createIntent(Context context, Pod pod) {
        Intent i = new Intent(context, PodHomeActivity.class);
        i.putExtra("pod", pod);
        return i;
    }

    /**
     * Reruns every intervalMs while the header shows progress. When the watcher reports the value
     * stuck, it abandons the download: it marks the header with 101, syncs whatever PodData holds
     * with the error flag set, and clears the sync fragment's loading state half a second later.
     * Once the header is no longer in progress it stops rescheduling itself. Both exits install a
     * fresh watcher, so a later download starts with full retries.
     */
    private Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            if (null != progressWatcher) {
                if (header.isInProgress()) {
                    if (progressWatcher.isStuck()) {
                        Logger.debug(TAG, "Download progress got stuck at: " + progressWatcher.getProgress());
                        progressWatcher = new ProgressWatcher(1000, 3);
                        mainHandler.removeCallbacks(this);

                        header.setProgress(101);

                        performSync(6, pod.trackingId, true);

                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (null != syncFragment) syncFragment.setLoading(false);
                            }
                        } , 500);

                    } else {
                        mainHandler.postDelayed(this, progressWatcher.getIntervalMs());
                    }
                } else { //finished
                    progressWatcher = new ProgressWatcher(1000, 3);
                    mainHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Counts consecutive checks at which the value reported last is still the one the check before
     * saw. A check that sees a new value restores the full count. With (1000, 3), the third failed
     * check in a row, about 3 s apart from the first, reports stuck.
     */
    static class ProgressWatcher implements ProgressHeader.ProgressListener {

        private long intervalMs;
        private int retriesLeft;
        private final int maxRetries;
        private int progress;
        private int lastProgress;

        /**
         * Construct a progress watcher
         *
         * @param intervalMs Time between sequential threshold checks in milliseconds
         * @param retries Limit of how many threshold checks will fail before watcher acts
         */
        ProgressWatcher(long intervalMs, int retries) {
            this.intervalMs = intervalMs;
            this.retriesLeft = retries;
            this.maxRetries = retries;
        }

        long getIntervalMs() {
            return intervalMs;
        }

        @Override
        public void onProgress(int progress) {
            // Keeps the value before this report, so the next check sees the change.
            lastProgress = this.progress;
            this.progress = progress;
        }

        /**
         * Example with three retries: after onProgress(10) follows 8, the first check sees 10
         * against 8 and resets retriesLeft to 3. The next three checks see 10 against 10 and count
         * down 2, 1, 0, and the last of them returns true.
         */
        boolean isStuck() {
            Logger.debug(TAG, "Current progress: " + progress + ", Last progress: " + lastProgress);
            if (progress == lastProgress) {
                retriesLeft--;
            } else {
                retriesLeft = maxRetries;
            }
            // The next check compares with the value this one saw.
            lastProgress = progress;

            return 0 == retriesLeft;
        }

        int getProgress() {
            return progress;
        }
    }

    /**
     * Keeps the newest fix for the next sync record; provider state changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        /** Called when the provider is disabled by the user. */
        @Override
        public void onProviderDisabled(String provider) {

        }

        /** Called when the provider status changes. */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        /** Called when the provider is enabled by the user. */
        @Override
        public void onProviderEnabled(String provider) {

        }
    };

    /**
     * Builds a tab label from the tab_background layout; icon is a string resource drawn in the
     * icon font and title is a string resource.
     */
    private View createTabIndicator(int icon, int title) {
        View v = getLayoutInflater().inflate(R.layout.tab_background, null);

        TextView iconTv = (TextView) v.findViewById(R.id.symbol_tv);
        iconTv.setText(icon);
        IconFont.applyIconFont(iconTv);

        ((TextView) v.findViewById(R.id.title_tv)).setText(title);
        return v;
    }

    /**
     * Device and pod diagnostics for the sync record. If the app's own package info cannot be
     * read, the version is reported as "1.0". buildSyncRecord passes the number of stop-logging
     * times as logCount.
     */
    public static JSONObject buildInfoJson(Activity activity, Pod pod, int logCount) {
        String phoneModel = Build.MODEL + " " + Build.MANUFACTURER;
        String appVersion;
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            appVersion = "1.0";
        }
        int shipmentResets = PodData.getInstance().getShipmentResetCount();
        int powerResets = PodData.getInstance().getOverallResetCount();
        String podFirmwareVersion = PodData.getInstance().getFirmwareVersion();
        int batteryLevel = PodData.getInstance().getBatteryLevel();
        int storageUsed = PodDebugInfo.calculateBatteryLevel(pod, logCount);
        PodDebugInfo info = new PodDebugInfo(phoneModel, appVersion, shipmentResets, powerResets, podFirmwareVersion, batteryLevel, storageUsed);
        return info.toJson();
    }

    /**
     * Acts only on the first notification of a log, while thisLogBytes is -1 and no buffer exists.
     * A zero-byte temperature log sets progress to 101 and leaves logBuffer null, which
     * onLogNotification treats as finished. Example: 600 temperature bytes and 400 humidity bytes
     * on a designator A or C pod give thisLogBytes 600 and totalLogBytes = remainingBytes = 1000.
     * The humidity branch leaves those totals untouched, so progress carries on from where the
     * temperature log ended.
     */
    private void prepareLogRead(boolean isTemp) {
        if (-1 == thisLogBytes && null == logBuffer) { //must be first request
            if (isTemp) {
                thisLogBytes = PodData.getInstance().getLogByteCount();
                if (0 == thisLogBytes) {
                    updateProgress(101);
                } else {
                    logBuffer = new ByteArrayBuilder(thisLogBytes);
                    if (pod.isDesignatorAOrC()) {
                        totalLogBytes = thisLogBytes + PodData.getInstance().getHumidityLogByteCount();
                    } else {
                        totalLogBytes = thisLogBytes;
                    }
                    remainingBytes = totalLogBytes;
                }
            } else {
                thisLogBytes = PodData.getInstance().getHumidityLogByteCount();
                logBuffer = new ByteArrayBuilder(thisLogBytes);
            }
        }
    }

    /**
     * Each tab fragment receives the pod under the key "pod", and the tags are tab0, tab2 and
     * tab3. currentTab is set directly here so that it names the first tab from the start; after
     * that, onTabChanged keeps it current.
     */
    private void setupTabs() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        FragmentManager fm = getSupportFragmentManager();
        tabHost.setup(this, fm, android.R.id.tabcontent);

        Bundle args = new Bundle();
        args.putParcelable("pod", pod);

        tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator(createTabIndicator(R.string.fa_tachometer, R.string.Status)), PodStatusFragment.class, args);
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createTabIndicator(R.string.fa_line_chart, R.string.Graph)), GraphFragment.class, args);
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(createTabIndicator(R.string.fa_gear, R.string.Settings)), PodSettingsFragment.class, args);

        tabHost.setOnTabChangedListener(this);

        tabHost.setCurrentTab(0);
        currentTab = "tab0";
    }

    /**
     * Gathers what PodData holds about the downloaded logs into one PodInfo. The record has sensor
     * 1 for temperature and, on designator A or C pods, sensor 3 for humidity, each with
     * thresholds, calibration coefficients, average, minimum, maximum and readings. The computed
     * average, minimum and maximum are also written back to PodData.
     */
    public PodInfo buildSyncRecord(int syncStatus, String trackingId, long nowUnixMs, int logCondition) {
        // Thresholds are stored in hundredths, so a stored 250 becomes 2.5.
        float tempLogLimitMin = PodData.getInstance().getMinimumTempThreshold() / 100f;
        float tempLogLimitMax = PodData.getInstance().getMaximumTempThreshold() / 100f;
        JSONArray tempCalibrationCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getTemperatureCoefficientRaw());
        List<Float> tempReadings = PodData.getInstance().getValues(true);
        // With an empty reading list the loop never runs, so the minimum stays Float.MAX_VALUE and
        // the maximum stays -Float.MAX_VALUE.
        float tempMin = Float.MAX_VALUE;
        float tempMax = -Float.MAX_VALUE;
        for(Float tempReading : tempReadings) {
            if(tempMin > tempReading.floatValue())
                tempMin = tempReading.floatValue();
            if(tempMax < tempReading.floatValue())
                tempMax = tempReading.floatValue();
        }
        float tempAverage = PodData.getInstance().getAverageValue(true);
        PodData.getInstance().setAvgMinMaxTemp(tempAverage, tempMin, tempMax);
        List<Sensor> sensors = new ArrayList<>();
        sensors.add(new Sensor(1,
                PodData.getInstance().hasInvalidTriggers(pod), CurrentData.getInstance().getBoardTemperature(),
                tempLogLimitMin, tempLogLimitMax, logCondition, tempCalibrationCoefficients,
                tempAverage, tempMin, tempMax,
                ReadingJson.readingsToJson(tempReadings)));
        if(pod.isDesignatorAOrC()) {
            float humLogLimitMin = PodData.getInstance().getMinimumHumidThreshold() / 100f;
            float humLogLimitMax = PodData.getInstance().getMaximumHumidThreshold() / 100f;
            List<Float> humReadings = PodData.getInstance().getValues(false);
            float humMin = Float.MAX_VALUE;
            float humMax = -Float.MAX_VALUE;
            for(Float humReading : humReadings) {
                if(humMin > humReading.floatValue())
                    humMin = humReading.floatValue();
                if(humMax < humReading.floatValue())
                    humMax = humReading.floatValue();
            }
            float humAverage = PodData.getInstance().getAverageValue(false);
            PodData.getInstance().setAvgMinMaxHumid(humAverage, humMin, humMax);
            JSONArray humCalibrationCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getHumidityCoefficientRaw());
            sensors.add(new Sensor(3,
                    PodData.getInstance().hasInvalidTriggers(pod), CurrentData.getInstance().getHumidity(),
                    humLogLimitMin, humLogLimitMax, logCondition, humCalibrationCoefficients,
                    humAverage, humMin, humMax,
                    ReadingJson.readingsToJson(PodData.getInstance().getValues(false))));
        }
        // Converts the seconds PodData stores through DateUtils into a Date, then divides
        // getTime() by 1000 to get Unix seconds.
        long activationUnixSeconds = DateUtils.secondsToDate(PodData.getInstance().getActivationTime()).getTime() / 1000L;
        long eventUnixSeconds = Calendar.getInstance().getTimeInMillis() / 1000L;
        long loggingStartUnixSeconds = DateUtils.secondsToDate(PodData.getInstance().getStartLoggingTime()).getTime() / 1000L;
        int gracePeriodHr = PodData.getInstance().getGracePeriod();
        int scanningIntervalMin = PodData.getInstance().getLoggingInterval();
        List<Long> stopLoggingReadings = PodData.getInstance().getTimestamps(true);
        // The stop-logging timestamps are used twice: as JSON in the record, and by their count as
        // logCount for buildInfoJson.
        PodInfo podInfo = new PodInfo(user, trackingId, syncStatus, eventUnixSeconds, loggingStartUnixSeconds, latitude, longitude, PodData.getInstance().getDeviceName(), "Pod info sync Android", pod.getPodDesignatorNumber(), gracePeriodHr, scanningIntervalMin, pod.address, Sensor.toJsonArray(sensors, syncStatus), ReadingJson.timestampsToJson(stopLoggingReadings), buildInfoJson(this, pod, stopLoggingReadings.size()));
        podInfo.setCalibrationDate(DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()));
        podInfo.setFullSyncTime(nowUnixMs / 1000L);
        podInfo.setActivationTime(activationUnixSeconds);
        // 2 when PodData's button-press activation flag is set, otherwise 1.
        podInfo.setActivationMethod(PodData.getInstance().isButtonPressActive() ? 2 : 1);
        // The last stop-logging timestamp, or 0 when there is none.
        podInfo.setStopLoggingTime(stopLoggingReadings.size() > 0 ? stopLoggingReadings.get(stopLoggingReadings.size() - 1) : 0L);

        // Alerts come from the sync fragment only for statuses 6 and 3, and other statuses send
        // null; without a sync fragment the alerts are left unset.
        if (null != syncFragment) {
            if (syncStatus == 6 || syncStatus == 3) {
                podInfo.setAlerts(syncFragment.getRecords());
            } else {
                podInfo.setAlerts(null);
            }
        }

        return podInfo;
    }

    /**
     * Drops invalid readings from PodData before syncing. If any were dropped, the sync runs only
     * when the user clicks the error dialog, with the error flag set so logCondition is 1. If none
     * were dropped, it syncs at once with logCondition 0.
     */
    protected void syncWithPrompt(final int syncStatus, final String trackingId) {
        int invalidReadings = PodData.getInstance().removeInvalidReadings(pod);

        if (invalidReadings > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(PodHomeActivity.this, getString(R.string.Some_of_the_Pod_reading), getString(R.string.Error_Code_201), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performSync(syncStatus, trackingId, true);
                        }
                    });
                }
            });
        } else {
            performSync(syncStatus, trackingId, false);
        }
    }

    /**
     * Builds the record and posts it to the cloud as a one-element batch. nowUnixMs is read once,
     * so the record's full sync time in seconds and the last-sync time saved on success come from
     * the same instant. On failure a dialog appears only once tabHost exists, and setupTabs
     * assigns it after onCreate's own early performSync call. The sync fragment, if set, hears the
     * outcome either way.
     */
    protected void performSync(int syncStatus, final String trackingId, boolean errorExists) {
        final long nowUnixMs = Calendar.getInstance().getTimeInMillis(); //Use this as nominal now.
        PodInfo podInfo = buildSyncRecord(syncStatus, trackingId, nowUnixMs, errorExists ? 1 : 0);
        podInfo.setLogCondition(errorExists ? 1 : 0);
        CloudSyncTask postTask = new CloudSyncTask(this);
        postTask.setProgressView(null);
        postTask.setCallback(new ApiResponse.Callback() {
            @Override
            public void onResult(boolean success, Object data, int status) {
                if (success) {
                    User.setLastSync(PodHomeActivity.this, pod, nowUnixMs);
                } else if (null != tabHost) {
                    DialogHelper.showMessage(PodHomeActivity.this, getString(R.string.Pod_was_unable_to_be_synced), getString(R.string.Sync_Unsuccessful));
                }
                if (null != syncFragment) syncFragment.onPodSyncDone(success, nowUnixMs);
            }

        });
        
        postTask.syncPods(new PodInfo[] { podInfo });
    }

    /**
     * Each notification carries one chunk of the temperature or humidity log. Example: with
     * totalLogBytes 1000 and remainingBytes 1000, a 20-byte chunk leaves 980 and reports 100 * 20
     * / 1000 = 2. When thisLogBytes drops to 0 or below, the buffer is parsed into PodData's
     * readings and LogFinishedTask is posted 65 ms later.
     */
    public void onLogNotification(CharacteristicData data) {
        boolean isTemp = true;

        if (data.uuid.equals(temperatureLogUuid)) {
            Logger.debug(TAG, "Got a temperature notification");
        } else if (data.uuid.equals(humidityLogUuid)) {
            isTemp = false;
            Logger.debug(TAG, "Got a humidity notification");
        } else {
            Logger.debug(TAG, "notification UUID matches neither temp or humidity log characteristic UUID: " + data.uuid);
            return;
        }

        prepareLogRead(isTemp);
        // An empty temperature log has no buffer: the download is finished, as after a last chunk.
        if (null == logBuffer) {
            syncHandler.removeCallbacksAndMessages(null);
            syncHandler.postDelayed(new LogFinishedTask(pod, false), 65);
            return;
        }

        logBuffer.append(data.value);
        remainingBytes -= data.value.length;
        thisLogBytes -= data.value.length;

        // Integer division rounds down, so 100 is reached only with the final byte. totalLogBytes
        // is set by the first temperature notification, and LogFinishedTask enables the humidity
        // log only after the temperature log is done.
        updateProgress(100 * (totalLogBytes - remainingBytes) / totalLogBytes);

        if (thisLogBytes <= 0) {
            // For the temperature log, this reset and the null buffer below let the humidity log's
            // first notification pass prepareLogRead's check.
            thisLogBytes = -1;
            PodData.getInstance().setReadings(logBuffer.getReadings(isTemp), isTemp);

            if (isTemp) // otherwise, reuse it
                logBuffer = null;

            //Clear queue
            syncHandler.removeCallbacksAndMessages(null);
            syncHandler.postDelayed(new LogFinishedTask(pod, isTemp), 65);
        }

        Logger.debug(TAG, "readLogData " + (isTemp ? "TEMPERATURE_LOG" : "HUMIDITY_LOG") + " mThisLogBytes=" + thisLogBytes + ", mRemainingBytes=" + remainingBytes + ", dataBytes=" + data.value.length);
    }

    /**
     * Runs once a log is fully stored. After the temperature log of a designator A or C pod, it
     * only enables humidity log notifications. In every other case it ends the session: progress
     * 101, a fragment refresh, a stop-logging write, state Done, and syncWithPrompt with status 6.
     */
    private class LogFinishedTask implements Runnable {
        private Pod pod;
        private boolean isTemperature;

        public LogFinishedTask(Pod pod, boolean isTemperature) {
            this.isTemperature = isTemperature;
            this.pod = pod;
        }

        @Override
        public void run() {
            if (isTemperature && pod.isDesignatorAOrC()) { // enable humidity log
                getAppComponent().enqueueCommands(new NotifyCommand(pod.address, GattUuids.CharacteristicId.HUMIDITY_LOG, 1, true));
                getAppComponent().startSync();
            } else {
                updateProgress(101);
                syncFragment.refreshUi();
                stopLogging(false, pod);
                setSyncState(SyncState.Done);
                syncWithPrompt(6, pod.trackingId);
            }
        }
    }

    public void setSyncState(SyncState state) {
        syncState = state;
    }

    public void setSyncFragment(PodSyncFragment syncFragment) {
        this.syncFragment = syncFragment;
    }

    /**
     * Queues a one-byte unsigned write of 1 or 0 (chosen by allowCache) to the stop-logging
     * characteristic, then calls startSync as the other command senders in this class do.
     */
    public void stopLogging(boolean allowCache, Pod pod) {
        int value = allowCache ? 1 : 0;
        getAppComponent().enqueueCommands(new BleCommand[] { new WriteCommand(pod.address, GattUuids.CharacteristicId.STOP_LOGGING, value, BluetoothGattCharacteristic.FORMAT_UINT8, true) });
        getAppComponent().startSync();
    }

    public void setLoggingStarted(boolean started) {
        this.loggingStarted = started;
    }

    /**
     * Posts through mainHandler so the header is updated from its message queue; onStop drops any
     * posts that have not yet run.
     */
    public void updateProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                header.setProgress(progress);
            }
        });
    }

    public ProgressHeader getHeader() {
        return header;
    }

    public boolean isActive() {
        return active;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public boolean isLoggingStarted() {
        return loggingStarted;
    }

    /**
     * Subscribes to temperature log notifications with a NotifyCommand and runs the queue;
     * onLogNotification matches incoming data against this characteristic's UUID.
     */
    public void startTemperatureLog() {
        getAppComponent().enqueueCommands(new NotifyCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG, 1, true));
        getAppComponent().startSync();
    }

    /**
     * Asks the fragment of the visible tab, looked up by the tag in currentTab, to end its session
     * before the default back handling.
     */
    @Override
    public void onBackPressed() {
        ((PodSyncFragment) getSupportFragmentManager().findFragmentByTag(currentTab)).exitSession();
        super.onBackPressed();
    }

    /**
     * The progress listener is installed before any setProgress call, so the 0 set below starts
     * progressCheck. A download starts only when no sync has run and the pod's last active time is
     * in the past. Otherwise the activity syncs at once with the error flag set and clears the
     * sync fragment's loading state after 500 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pod_home_activity);

        progressWatcher = new ProgressWatcher(1000, 3);

        Intent intent = getIntent();

        pod = intent.getParcelableExtra("pod");

        if (null == pod) {
            Toast.makeText(this, "Invalid pod", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        user = new User(this);

        header = new ProgressHeader(findViewById(R.id.header_rl));

        header.setProgressListener(new ProgressHeader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressWatcher.onProgress(progress);
                if (0 == progress) { //Started the download
                    mainHandler.post(progressCheck);
                }
            }
        });

        // Seeds CurrentData with the pod's latest values; buildSyncRecord sends them as the
        // sensors' current readings.
        CurrentData.getInstance().setBoardTemperature(pod.temperature);
        CurrentData.getInstance().setHumidity(pod.humidity);

        final Handler handler = new Handler();
        if ((SyncState.None == getSyncState() && DateUtils.isInPast(pod.lastActiveTime))) {
            setSyncState(SyncState.Started);
            header.setProgress(0);
            startTemperatureLog();
        } else {
            header.setProgress(101);
            performSync(6, pod.trackingId, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != syncFragment) syncFragment.setLoading(false);
                }
            }, 500);
        }

        setupTabs();
    }

    @Override
    protected void onDestroy() {
        cleanupHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts location updates into locationListener and seeds the coordinates from the last known
     * location, keeping them only when at least one is non-zero.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (null == locationHelper) {
            locationHelper = new LocationTracker(this);
        }
        locationHelper.startUsingLocation(1, locationListener);

        if (locationHelper.isLocationAvailable()) {
            Location loc = locationHelper.getLocation(true);
            if (0 != loc.getLatitude() || 0 != loc.getLongitude()) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }
        }
    }

    @Override
    public void onStop() {
        if (null != locationHelper) {
            locationHelper.stopUsingLocation(locationListener);
        }
        // This also ends the progressCheck loop, which starts again only when the header reports
        // progress 0.
        mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onTabChanged(String tabId) {
        currentTab = tabId;
    }
}
