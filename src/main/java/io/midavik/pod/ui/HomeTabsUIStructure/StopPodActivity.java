/*
 * Lets the user pick an active nearby pod, download its temperature and humidity logs over
 * Bluetooth, review its settings and a summary of the readings, then sync everything to the cloud
 * and write a stop command to the pod. The flow starts with a list click, which connects to the
 * pod. onServicesDiscovered writes STOP_LOGGING=1, and its write result triggers a settings read
 * that ends in PodSelectCallback. From there proceedToForm or sendOwnerId enables temperature-log
 * notifications. onCommandEvent gathers the chunks and schedules DelayedSyncTask, which either
 * fetches the humidity log or writes STOP_LOGGING=0 and shows the form. The header button runs
 * confirmStop, then stopPod, then syncToCloud, whose success writes SHIPMENT_ACTIVE=0;
 * onWriteRequest then reports the result. The steps share the PodData instance from getInstance,
 * the selected pod, the sampling counters and the screenState, syncedToCloud, busy and
 * killRequested flags.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.BottomNavigationView;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.util.ByteArrayBuilder;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ReadingJson;
import io.midavik.pod.util.ServerFeatures;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Alert;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodDebugInfo;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.download.FileDownloader;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.AccessCodeDialog;
import io.midavik.pod.ui.BaseMidavikFragment;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.connect.StopPodFragment;
import io.midavik.pod.ui.toolbar.HeaderBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * podAdapter, listView, login, connectDialog, latitude, longitude, pingFailCount and
 * ignoreConnectionDrop are used here without being declared, so they come from
 * BasePodListActivity. So do the connection helpers resetConnection, connectToPod, readPodSettings
 * and getAppComponent.
 */
public class StopPodActivity extends BasePodListActivity {
    /**
     * The tag is built from StopPodFragment's simple name, so log lines from this activity carry
     * that class name.
     */
    protected static final String TAG = StopPodFragment.class.getSimpleName();

    /**
     * onCommandEvent compares each notification's uuid against these two values to tell
     * temperature-log chunks from humidity-log chunks.
     */
    private static final UUID temperatureLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.TEMPERATURE_LOG);
    private static final UUID humidityLogUuid = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY_LOG);

    private ScrollView formScroll;
    private EditText podNameEdit;
    private TextView loggingIntervalText;
    private TextView loggingDelayText;
    private TextView alertAfterText;
    private TextView minTempText;
    private TextView maxTempText;
    private TextView minHumidText;
    private TextView maxHumidText;
    private TextView firmwareRevText;
    private TextView tempCoeffText;
    private TextView humidCoeffText;
    private TextView calibDateText;
    private TextView podStartedText;
    private Switch adaptiveLoggingSwitch;
    private Switch buttonPressedSwitch;
    private LinearLayout calibDateLayout;
    private RelativeLayout step2Layout;

    /**
     * Null until PodSelectCallback.onResult stores the pod returned by the settings read. The
     * form, sync, share and stop code all read this field afterwards, so they assume a pod has
     * been selected.
     */
    private Pod pod;
    /**
     * Runs DelayedSyncTask after a log finishes downloading. onCommandEvent clears anything still
     * pending on it before posting.
     */
    private Handler handler = new Handler();

    private HeaderBar header;
    /**
     * Collects the raw bytes of the log currently being downloaded. initSampling creates it when
     * it is null and no log is in progress.
     */
    private ByteArrayBuilder sampleBuffer;
    /**
     * Assigned in setupInfoClickListeners, which showScreen(FormEntry) calls before setFormEnabled
     * reads this field.
     */
    private TextView podNameInfoText;


    /**
     * Returns the counters to the "no log in progress" state (remainingSamples -1, buffer null),
     * so the next notification makes initSampling start a new buffer. The list click calls it
     * before connecting to a newly chosen pod.
     */
    private void resetSampling() {
        remainingSamples = -1;
        totalSamples = 0;
        sentSamples = 0;
        sampleBuffer = null;
    }

    /**
     * Needs both the pod field and PodData to be loaded, which is why only showScreen(FormEntry)
     * calls it, after the download or the settings read.
     */
    private void populateViews() {
        podNameEdit.setText(PodData.getInstance().getDeviceName());
        podStartedText.setText(DateUtils.formatZoneSeconds(pod.lastActiveTime));
        loggingIntervalText.setText(PodData.formatDuration(PodData.getInstance().getLoggingInterval(), true));
        adaptiveLoggingSwitch.setChecked(PodData.getInstance().hasInvalidTriggers(pod));
        buttonPressedSwitch.setChecked(PodData.getInstance().isButtonPressActive());
        alertAfterText.setText(PodData.formatDuration(PodData.getInstance().getGracePeriod(), false));


        // A threshold equal to Short.MAX_VALUE counts as unset and shows "--". Otherwise the
        // stored value is in hundredths, so 2550 becomes 25.5 before login.toDisplayTemperature
        // converts it and oneDecimalFormat formats it.
        String minTemp = PodData.getInstance().getMinimumTempThreshold() == Short.MAX_VALUE ?
                "--" :
                NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(PodData.getInstance().getMinimumTempThreshold() / 100f));
        minTempText.setText(Html.fromHtml(minTemp + " " + login.getTempSymbol(this)));
        String maxTemp = PodData.getInstance().getMaximumTempThreshold() == Short.MAX_VALUE ?
                "--" :
                NearbyPodsAdapter.oneDecimalFormat.format(login.toDisplayTemperature(PodData.getInstance().getMaximumTempThreshold() / 100f));
        maxTempText.setText(Html.fromHtml(maxTemp + " " + login.getTempSymbol(this)));
        // Humidity thresholds use the same hundredths scale but skip temperature conversion, so a
        // stored 4000 shows as "40.0 %".
        String minHumid = PodData.getInstance().getMinimumHumidThreshold() == Short.MAX_VALUE ?
                "--" :
                NearbyPodsAdapter.oneDecimalFormat.format(PodData.getInstance().getMinimumHumidThreshold() / 100f);
        minHumidText.setText(Html.fromHtml(minHumid + " %"));
        String maxHumid = PodData.getInstance().getMaximumHumidThreshold() == Short.MAX_VALUE ?
                "--" :
                NearbyPodsAdapter.oneDecimalFormat.format(PodData.getInstance().getMaximumHumidThreshold() / 100f);
        maxHumidText.setText(Html.fromHtml(maxHumid + " %"));
        firmwareRevText.setText(PodData.getInstance().getFirmwareVersion());
        tempCoeffText.setText(PodData.getInstance().getTemperatureCoefficient());
        humidCoeffText.setText(PodData.getInstance().getHumidityCoefficient());

        // The calibration date is shown only when it lies after the current time. secondsToDate
        // turns the stored seconds into a Date, and getTime()/1000 turns it back into seconds for
        // the comparison with currentTimeSeconds.
        if (DateUtils.secondsToDate(PodData.getInstance().getCalibrationDate()).getTime() / 1000 > DateUtils.currentTimeSeconds()) {
            calibDateText.setText(DateUtils.formatDateOnly(PodData.getInstance().getCalibrationDate()));
            calibDateLayout.setVisibility(View.VISIBLE);
        } else {
            calibDateLayout.setVisibility(View.GONE);
        }

        // The three humidity rows are hidden for pods where isDesignatorAOrC is false, the same
        // test that decides whether a humidity log is fetched and synced.
        findViewById(R.id.min_humid_ll).setVisibility(pod.isDesignatorAOrC() ? View.VISIBLE : View.GONE);
        findViewById(R.id.max_humid_ll).setVisibility(pod.isDesignatorAOrC() ? View.VISIBLE : View.GONE);
        findViewById(R.id.rh_coeffi_ll).setVisibility(pod.isDesignatorAOrC() ? View.VISIBLE : View.GONE);

        IconFont.applyIconFont(
                findViewById(R.id.temp_min_ic_tv),
                findViewById(R.id.temp_avg_ic_tv),
                findViewById(R.id.temp_max_ic_tv),
                findViewById(R.id.temp_count_ic_tv));
        IconFont.applyIconFont(
                findViewById(R.id.humid_min_ic_tv),
                findViewById(R.id.humid_avg_ic_tv),
                findViewById(R.id.humid_max_ic_tv),
                findViewById(R.id.humid_count_ic_tv));

        // The alert status block is shown only when at least one threshold is set. An earlier
        // pod's block is hidden first, so only this pod's warnings show.
        for (int id : new int[] {R.id.pod_status_tv, R.id.status_hot_ll, R.id.status_cold_ll, R.id.status_dry_ll, R.id.status_humid_ll}) {
            findViewById(id).setVisibility(View.GONE);
        }
        if (hasSensorData()) {
            showPodStatus(pod);
        }
        // Both summaries are recomputed from the downloaded readings each time the form is shown.
        updateTemperatureSummary();
        updateHumiditySummary(pod);
    }

    /**
     * Checks the thresholds, not any readings: it is true when any threshold differs from the
     * Short.MAX_VALUE sentinel. Humidity thresholds must also be above zero, so a humidity
     * threshold of 0 counts as unset, while a temperature threshold of 0 counts as set.
     */
    private boolean hasSensorData() {
        PodData data = PodData.getInstance();
        return
                data.getMaximumTempThreshold() != Short.MAX_VALUE ||
                        data.getMinimumTempThreshold() != Short.MAX_VALUE ||
                        (data.getMinimumHumidThreshold() != Short.MAX_VALUE && data.getMinimumHumidThreshold() > 0) ||
                        (data.getMaximumHumidThreshold() != Short.MAX_VALUE && data.getMaximumHumidThreshold() > 0);
    }

    /**
     * Finds min, max and sum in a single pass over getValues(true). With no readings the labels
     * show the starting values 100 and -200 after display conversion, and an average of 0.
     */
    private void updateTemperatureSummary() {
        List<Float> allValues = PodData.getInstance().getValues(true);
        float minTemp = 100;
        float maxTemp = -200;
        double tempSum = 0;
        for (Float value : allValues) {
            minTemp = value < minTemp ? value : minTemp;
            maxTemp = value > maxTemp ? value : maxTemp;
            tempSum += value;
        }
        // The sum is kept as a double and divided by the count. For readings 20.0, 21.0 and 22.5
        // that is 63.5 / 3 = 21.1666…, which is converted to the display unit before
        // twoDecimalFormat rounds it.
        float avgTemp = allValues.size() > 0 ? (float) (tempSum / allValues.size()) : 0;
        ((TextView) findViewById(R.id.temp_min_tv)).setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(minTemp)) + login.getTempSymbol(this)));
        ((TextView) findViewById(R.id.temp_avg_tv)).setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(avgTemp)) + login.getTempSymbol(this)));
        ((TextView) findViewById(R.id.temp_max_tv)).setText(Html.fromHtml(NearbyPodsAdapter.twoDecimalFormat.format(login.toDisplayTemperature(maxTemp)) + login.getTempSymbol(this)));
        ((TextView) findViewById(R.id.temp_count_tv)).setText(String.valueOf(allValues.size()));

    }

    /**
     * Called each time the form is shown. setOnClickListener replaces any earlier listener, so
     * repeated calls do not stack dialogs. Each info icon opens a message dialog with its own text
     * and title strings.
     */
    private void setupInfoClickListeners() {
        podNameInfoText = (TextView) findViewById(R.id.pod_name_info_tv);
        TextView adaptiveLoggingInfo = (TextView) findViewById(R.id.adaptive_logging_info_tv);
        TextView buttonPressedInfo = (TextView) findViewById(R.id.button_pressed_icon_tv);
        TextView alertAfterInfo = (TextView) findViewById(R.id.alert_after_icon_tv);
        IconFont.applyIconFont(podNameInfoText, adaptiveLoggingInfo,buttonPressedInfo, alertAfterInfo);
        podNameInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.This_is_how_you_will_identify), getString(R.string.Pod_Name));
            }
        });
        adaptiveLoggingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.If_active_logs_are_recorded), getString(R.string.High_Resolution_Logging));
            }
        });
        buttonPressedInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Enable_to_store_these_settings), getString(R.string.Button_Press));
            }
        });
        alertAfterInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(v.getContext(), getString(R.string.Raise_an_alert_if_the), getString(R.string.Raise_Alert_After));
            }
        });
    }

    @Override
    protected boolean isNearbyTab() {
        return true;
    }

    /**
     * SelectPod shows the pod list (step2Layout) with scanning and refresh. FormEntry shows the
     * read-only settings form (formScroll) for the connected pod.
     */
    private enum ScreenState {
        FormEntry, SelectPod;
    }

    ;

    /**
     * onStart also forces SelectPod, so the form is never the first screen shown.
     */
    private ScreenState screenState = ScreenState.SelectPod;
    // just means whether the latest button click on stop pod was to sync w cloud
    private boolean syncedToCloud = false;
    /**
     * confirmStop and shareOptions refuse to act while this is true. It is set after a failed log
     * download and cleared in proceedToForm.
     */
    private boolean busy = false;
    // Set by killPod so the SHIPMENT_ACTIVE success reports a kill rather than a stop.
    private boolean killRequested = false;

    /**
     * Shows the extended server-error dialog once pingFailCount plus
     * BaseMidavikFragment.failedRequestCount reaches 3, and returns true when it did.
     */
    private boolean maybeShowServerError() {

        // Adds this activity's inherited ping failure count to the static request failure count
        // from BaseMidavikFragment. For example, 2 + 1 = 3 shows the dialog, while 1 + 1 = 2 lets
        // the caller retry.
        if (pingFailCount + BaseMidavikFragment.failedRequestCount >= 3) {
            // Only the Kill_Pod button gets a listener here. Choosing it runs killPod, which
            // writes the stop command without waiting for a successful sync.
            DialogHelper.buildTwoButtonDialog(this,
                    R.string.Ok,
                    R.string.Kill_Pod,
                    getString(R.string.Extended_Server_Error_Title),
                    getString(R.string.Extended_Server_Error_Message),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            killPod();
                        }
                    });
            // Returning true tells the retry handler in syncToCloud not to start another sync.
            return true;
        }
        return false;
    }

    /**
     * Records the last-sync time and enqueues the SHIPMENT_ACTIVE=0 write before any cloud sync.
     * It then takes the same invalid-readings path as stopPod. killRequested makes onWriteRequest
     * show the kill wording when that write succeeds.
     */
    private void killPod() {
        killRequested = true;
        User.setLastSync(this, pod, Calendar.getInstance().getTimeInMillis());// the time when the kill command was sent
        sendStopCommand();

        if (PodData.getInstance().removeInvalidReadings(pod) > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(StopPodActivity.this,
                            getString(R.string.Some_of_the_Pod_reading),
                            getString(R.string.Error_Code_201),
                            false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    syncToCloud(true); // stop the pod on successful sync
                                }
                            });
                }
            });
        } else {
            syncToCloud(false);// stop the pod on successful sync
        }
    }

    /**
     * Stops the sync queue, enqueues a write of 0 to SHIPMENT_ACTIVE, then restarts the queue. The
     * result comes back through onWriteRequest.
     */
    private void sendStopCommand() {
        getAppComponent().stopSync();
        getAppComponent().enqueueCommands(new WriteCommand(pod.address, GattUuids.CharacteristicId.SHIPMENT_ACTIVE, 0, BluetoothGattCharacteristic.FORMAT_UINT8, true));
        getAppComponent().startSync();
    }

    /**
     * Returns null for a healthy pod rather than an empty list, and buildSyncRequest passes that
     * on to setAlerts. Each warning adds one Alert: the first argument is 1 for temperature
     * warnings and 2 for humidity warnings, and the duration comes from PodData.
     */
    private List<Alert> buildAlertList() {
        List<Alert> list = null;
        if (!pod.isHealthy()) {
            list = new ArrayList<>();
            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {
                int value = PodData.getInstance().getTimeSpentColdTemp();
                list.add(new Alert(1, Alert.TYPE_TEMP_LOW, value));
            }
            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {
                int value = PodData.getInstance().getTimeSpentHotTemp();
                list.add(new Alert(1, Alert.TYPE_TEMP_HIGH, value));
            }
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {
                int value = PodData.getInstance().getTimeUnderThresholdRh();
                list.add(new Alert(2, Alert.TYPE_HUMIDITY_LOW, value));
            }
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {
                int value = PodData.getInstance().getTimeOverThresholdRh();
                list.add(new Alert(2, Alert.TYPE_HUMIDITY_HIGH, value));
            }
        }
        return list;
    }

    /**
     * With a non-empty temperature log, the form is shown later by DelayedSyncTask once the
     * downloads finish. With an empty log, showProgress(101) closes the progress dialog and the
     * form is shown at once. busy is cleared in both cases.
     */
    private void proceedToForm() {
        if (PodData.getInstance().getLogByteCount() > 0) {

            startDownload(true);
        } else {
            showProgress(101);
            showScreen(ScreenState.FormEntry);
        }
        setBusy(false);
    }

    /**
     * sensorCount is the number of temperature readings that buildSyncRequest passes in, used only
     * for PodDebugInfo.calculateBatteryLevel.
     */
    private JSONObject buildPodInfoJson(Pod pod, int sensorCount) {
        String model = "" + Build.MODEL + " " + Build.MANUFACTURER;
        // Stays "1.0" only if the package lookup throws NameNotFoundException; otherwise the
        // installed versionName replaces it.
        String version = "1.0";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int shipmentReset = PodData.getInstance().getShipmentResetCount();
        int totalReset = PodData.getInstance().getOverallResetCount();
        String firmware = PodData.getInstance().getFirmwareVersion();
        int battery = PodData.getInstance().getBatteryLevel();


        PodDebugInfo debugInfo = new PodDebugInfo(model,
                version,
                shipmentReset,
                totalReset,
                firmware,
                battery,
                PodDebugInfo.calculateBatteryLevel(pod, sensorCount));

        return debugInfo.toJson();
    }

    /**
     * Sets screenState and swaps the visible layout for the requested screen. For FormEntry, the
     * click listeners are set up before populateViews and setFormEnabled, because setFormEnabled
     * reads podNameInfoText, which setupInfoClickListeners assigns.
     */
    private void showScreen(ScreenState state) {
        switch (state) {
            case FormEntry:
                screenState = ScreenState.FormEntry;
                formScroll.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                header.setRefreshVisible(false);
                // The right-hand icon and action depend on syncedToCloud. After a successful sync
                // it shows upload and opens shareOptions; before that it shows stop and opens
                // confirmStop.
                header.configure(R.string.fa_arrow_left, R.string.Stop_Pod, syncedToCloud ? R.string.fa_upload : R.string.fa_stop)
                        .setClickListeners(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // The left arrow clears ignoreConnectionDrop, drops
                                                   // the connection and goes back to the list, the same
                                                   // sequence as onBackPressed on the form.
                                                   ignoreConnectionDrop = false;
                                                   resetConnection();
                                                   showScreen(ScreenState.SelectPod);
                                               }
                                           }, new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   if (syncedToCloud) {
                                                       shareOptions();
                                                   } else {
                                                       confirmStop();
                                                   }
                                               }
                                           }

                        );
                header.setRightEnabled(true);
                setupInfoClickListeners();
                populateViews();
                setFormEnabled(true);
                connectDialog.reset();
                dismissProgressDialog();
                break;
            case SelectPod:
                screenState = ScreenState.SelectPod;
                formScroll.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                header.setRefreshVisible(true);
                // Clearing the header listeners with null leaves the list screen with only the
                // refresh control active.
                header.configure(0, R.string.Stop_Pod, 0).setClickListeners(null, null);
                // The list is emptied and scanning restarted, so pods reappear only as the new
                // scan finds them.
                podAdapter.clear();
                listView.setAdapter(podAdapter);
                super.getAppComponent().startScan();
                updateEmptyState();
                break;
        }
    }

    /**
     * Writes 1 before the log download and 0 after it. onWriteRequest reads the written value back
     * from the command to decide what to do next.
     */
    private void sendStopLogging(boolean value, Pod pod) {

        // write command to stop temperature log
        getAppComponent().enqueueCommands(
                new WriteCommand(pod.address, GattUuids.CharacteristicId.STOP_LOGGING, value ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, true));
        getAppComponent().startSync();
    }

    /**
     * Used after an access code is accepted. It writes the same bytes to OWNER_ID and
     * PRE_CONFIGURED_OWNER_ID, then enables temperature-log notifications, so the download starts
     * without going through proceedToForm.
     */
    private void sendOwnerId(byte[] ownerId, Pod pod) {

        // write commands to set owner id and retrieve data
        getAppComponent().enqueueCommands(new WriteCommand(pod.address, GattUuids.CharacteristicId.OWNER_ID, ownerId, 0, false));
        getAppComponent().enqueueCommands(new WriteCommand(pod.address, GattUuids.CharacteristicId.PRE_CONFIGURED_OWNER_ID, ownerId, 0, false));
        getAppComponent().enqueueCommands(new NotifyCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG, 1, true));
        getAppComponent().startSync();

    }

    /**
     * For example, "Pod_<trackingId>_<tagName>_<date>.pdf", with the date in
     * DateUtils.fileNameFormat.
     */
    private String buildFileName(String ext) {
        // Pod_TrackingId_TagName_CurrentDate
        String name = "Pod_" + pod.trackingId + "_" + pod.getTagName() + "_" + DateUtils.fileNameFormat.format(new Date());
        return name + ext;
    }

    /**
     * The only call, in proceedToForm, passes true and starts the temperature log, with humidity
     * following through DelayedSyncTask. false would just close the progress dialog.
     */
    private void startDownload(boolean includeHumidity) {

        if (includeHumidity) {
            startTemperatureLog();
        } else {
            showProgress(101);
        }
    }

    /**
     * Callers hide all status rows first. This method shows the status heading, then either the OK
     * row or one row per active warning, each with its time from PodData formatted by
     * DateUtils.formatDuration.
     */
    private void showPodStatus(Pod pod) {

        IconFont.applyIconFont(
                findViewById(R.id.status_cold_ic_tv),
                findViewById(R.id.status_dry_ic_tv),
                findViewById(R.id.status_hot_ic_tv),
                findViewById(R.id.status_humid_ic_tv),
                findViewById(R.id.status_ok_ic_tv)
        );

        findViewById(R.id.pod_status_tv).setVisibility(View.VISIBLE);
        View okStatusLayout = findViewById(R.id.status_ok_ll);

        if (pod.isHealthy()) {
            okStatusLayout.setVisibility(View.VISIBLE);
        } else {
            // Hides the OK row for an unhealthy pod; the warning checks below are independent, so
            // several rows can show at once.
            okStatusLayout.findViewById(R.id.status_ok_ll).setVisibility(View.GONE);

            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Over_or_too_humid)) {
                int timeOverRH = PodData.getInstance().getTimeOverThresholdRh();
                findViewById(R.id.status_humid_ll).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.status_humid_tv)).setText(getString(R.string.reported_more, DateUtils.formatDuration(timeOverRH)));
            }
            if (pod.hasWarning(Pod.SensorWarning.Relative_Humidity_Under_or_too_dry)) {
                int timeUnderRH = PodData.getInstance().getTimeUnderThresholdRh();
                findViewById(R.id.status_dry_ll).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.status_dry_tv)).setText(getString(R.string.reported_more, DateUtils.formatDuration(timeUnderRH)));
            }
            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_hot)) {
                int timeSpentHotTemp = PodData.getInstance().getTimeSpentHotTemp();
                findViewById(R.id.status_hot_ll).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.status_hot_tv)).setText(getString(R.string.reported_more, DateUtils.formatDuration(timeSpentHotTemp)));
            }
            if (pod.hasWarning(Pod.SensorWarning.On_board_thermistor_too_cold)) {
                int timeSpentColdTemp = PodData.getInstance().getTimeSpentColdTemp();
                findViewById(R.id.status_cold_ll).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.status_cold_tv)).setText(getString(R.string.reported_more, DateUtils.formatDuration(timeSpentColdTemp)));
            }
        }
    }

    /**
     * remainingSamples counts the bytes still expected for the current log, with -1 meaning no log
     * is in progress. totalSamples is the byte count of both logs, and sentSamples counts down the
     * bytes of both logs not yet received. All three are byte counts, not reading counts.
     */
    private int remainingSamples = -1;
    private int totalSamples = 0;
    private int sentSamples = 0;

    /**
     * Acts only when no log is in progress and no buffer exists, so chunks after the first leave
     * the counters alone. For a humidity log, totalSamples and sentSamples carry over from the
     * temperature pass, so the progress percentage keeps climbing instead of restarting.
     */
    private void initSampling(boolean temp) {

        // set up the sample buffer for a new log
        if (remainingSamples == -1 && sampleBuffer == null) {
            if (temp) {
                remainingSamples = PodData.getInstance().getLogByteCount();
                // no temperature log
                if (remainingSamples == 0) {
                    showProgress(101);
                } else {
                    sampleBuffer = new ByteArrayBuilder(remainingSamples);
                    // For pods with humidity, the total includes the humidity bytes. For example,
                    // 400 temperature bytes plus 200 humidity bytes gives 600, so progress reaches
                    // (600-200)*100/600 = 66 when the temperature log finishes.
                    totalSamples = pod.isDesignatorAOrC() ?
                            remainingSamples + PodData.getInstance().getHumidityLogByteCount() :
                            remainingSamples;
                    sentSamples = totalSamples;
                }
            } else {
                // The humidity pass is entered only after the temperature pass set sampleBuffer to
                // null, and the new buffer is sized to the humidity byte count.
                remainingSamples = PodData.getInstance().getHumidityLogByteCount();
                sampleBuffer = new ByteArrayBuilder(remainingSamples);
            }
        }
    }

    final Handler uiHandler2 = new Handler();
    final UUID temperatureLogUuidCopy = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.TEMPERATURE_LOG);
    final UUID humidityLogUuidCopy = GattUuids.CharacteristicId.toUuid(GattUuids.CharacteristicId.HUMIDITY_LOG);
    private final Handler delayHandler = new Handler();


    /**
     * Runs once a log finishes. It carries the pod and which log just completed, so one class
     * handles both next steps.
     */
    private class DelayedSyncTask implements Runnable {
        private boolean fromTemperature;
        private Pod pod;

        public DelayedSyncTask(Pod pod, boolean fromTemperature) {
            this.fromTemperature = fromTemperature;
            this.pod = pod;
        }

        @Override
        public void run() {
            //does the pod have humidity?
            if (fromTemperature && pod.isDesignatorAOrC()) {

                // Enabling humidity notifications starts a second run of onCommandEvent, which
                // fills the new humidity buffer.
                getAppComponent().enqueueCommands(new NotifyCommand(pod.address,
                        GattUuids.CharacteristicId.HUMIDITY_LOG,
                        1,
                        true));
                getAppComponent().startSync();

            } else {
                // Reached after the humidity log, or after the temperature log on a pod without
                // humidity. It closes progress, writes STOP_LOGGING=0 and shows the form.
                showProgress(101);
                sendStopLogging(false, pod);
                showScreen(ScreenState.FormEntry);
            }
        }
    }

    /**
     * Runs only for humidity pods. Min and max are shown unrounded through String.valueOf, and the
     * average to two decimals through String.format with the default locale. With no readings the
     * labels show 100, 0.00, 0 and a count of 0.
     */
    private void updateHumiditySummary(Pod pod) {
        if (pod.isDesignatorAOrC()) {
            List<Float> allValues = PodData.getInstance().getValues(false);
            float minHumid = 100;
            float maxHumid = 0;
            double humidSum = 0;
            for (Float value : allValues) {
                minHumid = value < minHumid ? value : minHumid;
                maxHumid = value > maxHumid ? value : maxHumid;
                humidSum += value;
            }
            float avgHumid = allValues.size() > 0 ? (float) (humidSum / allValues.size()) : 0;
            findViewById(R.id.humidity_summary_frame).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.humid_min_tv)).setText(String.valueOf(minHumid));
            ((TextView) findViewById(R.id.humid_avg_tv)).setText(String.valueOf(String.format("%.2f", avgHumid)));
            ((TextView) findViewById(R.id.humid_max_tv)).setText(String.valueOf(maxHumid));
            ((TextView) findViewById(R.id.humid_count_tv)).setText(String.valueOf(allValues.size()));
        }
    }

    /**
     * Each field gets the inverse of value. showScreen passes true, so the fields become
     * non-editable and the pod-name info icon turns INVISIBLE, which keeps its layout space.
     */
    private void setFormEnabled(boolean value) {
        podNameEdit.setEnabled(!value);
        podStartedText.setEnabled(!value);
        loggingIntervalText.setEnabled(!value);
        adaptiveLoggingSwitch.setEnabled(!value);
        loggingDelayText.setEnabled(!value);
        buttonPressedSwitch.setEnabled(!value);
        alertAfterText.setEnabled(!value);
        minTempText.setEnabled(!value);
        maxTempText.setEnabled(!value);
        minHumidText.setEnabled(!value);
        maxHumidText.setEnabled(!value);
        podNameInfoText.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the cloud sync payload. It recomputes the temperature and humidity aggregates and
     * stores them back into PodData. logCondition is passed through to each Sensor.
     */
    public PodInfo buildSyncRequest(int syncFrequency, String trackingId, int logCondition) {

        // Thresholds are stored in hundredths, so -500 becomes -5.0. Both lines divide as float,
        // once by casting and once through the 100f literal.
        float minThreshold = (float) PodData.getInstance().getMinimumTempThreshold() / 100;
        float maxThreshold = PodData.getInstance().getMaximumTempThreshold() / 100f;
        // The raw coefficients are turned into a JSON array for the Sensor, while the form shows
        // the string form of the same coefficients.
        JSONArray tempCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getTemperatureCoefficientRaw());
        // The same temperature readings feed the aggregates, the Sensor's readings JSON and,
        // through allValues.size(), the battery calculation in buildPodInfoJson.
        List<Float> allValues = PodData.getInstance().getValues(true);
        float minTemp = 100;
        float maxTemp = -200;
        double tempSum = 0;
        for (Float value : allValues) {
            minTemp = value < minTemp ? value : minTemp;
            maxTemp = value > maxTemp ? value : maxTemp;
            tempSum += value;
        }
        float avgTemp = allValues.size() > 0 ? (float) (tempSum / allValues.size()) : 0;

        PodData.getInstance().setAvgMinMaxTemp(avgTemp, minTemp, maxTemp);
        List<Sensor> sensors = new ArrayList<>();
        // Temperature is sent as sensor number 1 with the pod's current temperature, the
        // thresholds, logCondition, the coefficients, the aggregates and all readings.
        sensors.add(new Sensor(1, PodData.getInstance().hasInvalidTriggers(pod), pod.temperature, minThreshold, maxThreshold, logCondition, tempCoefficients, avgTemp, minTemp, maxTemp, ReadingJson.readingsToJson(allValues)));

        // A second Sensor, number 3, is added only for designator A or C pods, so the list holds
        // one or two entries.
        if (pod.isDesignatorAOrC()) {
            float minHumidity = (float) PodData.getInstance().getMinimumHumidThreshold() / 100;
            float maxHumidity = PodData.getInstance().getMaximumHumidThreshold() / 100f;
            List<Float> allHumidityValues = PodData.getInstance().getValues(false);
            float minHumidityValue = 100;
            float maxHumidityValue = 0;
            double humidTotal = 0;

            for (Float value : allHumidityValues) {
                minHumidityValue = value < minHumidityValue ? value : minHumidityValue;
                maxHumidityValue = value > maxHumidityValue ? value : maxHumidityValue;
                humidTotal += value;
            }
            float avgHumidity = allHumidityValues.size() > 0 ? (float) (humidTotal / allHumidityValues.size()) : 0;
            PodData.getInstance().setAvgMinMaxHumid(avgHumidity, minHumidityValue, maxHumidityValue);
            JSONArray humidityCoefficients = ReadingJson.toJsonArray(PodData.getInstance().getHumidityCoefficientRaw());
            sensors.add(new Sensor(3, PodData.getInstance().hasInvalidTriggers(pod), pod.humidity, minHumidity, maxHumidity, logCondition, humidityCoefficients, avgHumidity, minHumidityValue, maxHumidityValue, ReadingJson.readingsToJson(PodData.getInstance().getValues(false))));
        }

        // Current time in whole seconds, passed for both time arguments of PodInfo.
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000L;
        int gracePeriod = PodData.getInstance().getGracePeriod();
        int interval = PodData.getInstance().getLoggingInterval();

        User user = new User(this);
        // Only temperature timestamps are sent; humidity readings go without their own timestamp
        // list.
        JSONArray temperatureTimeStamps = ReadingJson.timestampsToJson(PodData.getInstance().getTimestamps(true));
        PodInfo podInfo = new PodInfo(user,
                trackingId,
                syncFrequency,
                timeStamp, timeStamp,
                latitude, longitude,
                PodData.getInstance().getDeviceName(),
                "Pod info sync Android",
                pod.getPodDesignatorNumber(),
                gracePeriod,
                interval,
                pod.address,
                Sensor.toJsonArray(sensors, syncFrequency),
                temperatureTimeStamps,
                buildPodInfoJson(pod, allValues.size())
        );
        // May set null alerts when the pod is healthy, as buildAlertList returns null in that
        // case.
        podInfo.setAlerts(buildAlertList());

        // Activation method 2 when button-press activation is on, otherwise 1.
        podInfo.setActivationMethod(PodData.getInstance().isButtonPressActive() ? 2 : 1);
        return podInfo;
    }

    /**
     * Handle notify callback
     */
    @Override
    public void onCommandEvent(CharacteristicData data) {

        boolean temp;
        // Notifications from any other characteristic are logged and dropped without touching the
        // sampling state.
        if (data.uuid.equals(temperatureLogUuid)) {
            temp = true;
            Logger.debug(TAG, "Got a temperature notification");
        } else if (data.uuid.equals(humidityLogUuid)) {
            temp = false;
            Logger.debug(TAG, "Got a humidity notification");
        } else {
            Logger.debug(TAG, "notification UUID matches neither temp or humidity log characteristic UUID: " + data.uuid);
            return;
        }

        // The first chunk of each log sets up the buffer and counters; later chunks find a log in
        // progress and go straight to appending.
        initSampling(temp);
        sampleBuffer.append(data.value);
        sentSamples -= data.value.length;
        remainingSamples -= data.value.length;
        // Both counters drop by the chunk length before the percentage is computed with integer
        // division. For example, with total 600 and a first 20-byte chunk, sentSamples becomes 580
        // and progress is (600-580)*100/600 = 3.
        showProgress(((totalSamples - sentSamples) * 100) / totalSamples);

        // Runs when the current log is complete; <= also covers a last chunk larger than the bytes
        // still expected.
        if (remainingSamples <= 0) {

            // Setting -1 marks no log in progress, before the readings are parsed and stored in
            // PodData for the matching sensor.
            remainingSamples = -1;
            PodData.getInstance().setReadings(sampleBuffer.getReadings(temp), temp);
            if (temp) {
                // Only the temperature buffer is cleared, which lets initSampling create the
                // humidity buffer. After the humidity log the buffer stays until resetSampling.
                sampleBuffer = null;
            }

            // Any pending task is removed before a new DelayedSyncTask is posted 65 ms later, so
            // only the latest completion drives the next step.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new DelayedSyncTask(pod, temp), 65);
        }
    }

    @Override
    public void onWriteRequest(final WriteCommand data) {

        Logger.debug(TAG, "onCommandExecuted success=" + data.getSuccess() + ", " + data);

        if (data.matchesCharacteristic(GattUuids.CharacteristicId.STOP_LOGGING)) {

            if (data.getSuccess()) {
                // getData holds the Integer that sendStopLogging wrote. A successful 1 means
                // logging is paused, so the pod's settings are read and the result goes to
                // PodSelectCallback.
                if (((Integer) data.getData()).intValue() == 1) {
                    super.readPodSettings(getConnectingPod().address, new StopPodActivity.PodSelectCallback());
                }
            } else {
                // A failed write of 1 means the log cannot be read. It shows an error, marks the
                // activity busy and drops the connection. A failed write of 0 offers a dialog
                // whose button writes the stop command.
                if (((Integer) data.getData()).intValue() == 1) {

                    DialogHelper.showMessage(this,
                            getString(R.string.Log_Download_Error),
                            getString(R.string.Error));
                    setBusy(true);
                    ignoreConnectionDrop = false;
                    resetConnection();
                } else {
                    DialogHelper.showMessage(this,
                            getString(R.string.Unable_to_start_logging),
                            getString(R.string.Error), true,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendStopCommand();
                                }
                            });
                }
            }

        } else if (data.matchesCharacteristic(GattUuids.CharacteristicId.SHIPMENT_ACTIVE)) {
            if (data.getSuccess()) {
                // The form is rebuilt so the header reflects the current syncedToCloud.
                // killRequested is cleared as soon as it is read, so it affects one success
                // message only.
                showScreen(ScreenState.FormEntry);
                if (killRequested) {
                    killRequested = false;
                    DialogHelper.showMessage(this,
                            getString(R.string.Pod_Killed_Message),
                            getString(R.string.Pod_Killed_Title));
                } else {
                    DialogHelper.showMessage(this,
                            getString(R.string.Pod_has_synced_and_stopped),
                            getString(R.string.Success));
                }
            } else {
                DialogHelper.showMessage(this,
                        getString(R.string.Unable_to_write_settings),
                        getString(R.string.Error));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both layout calls come before super.onCreate, so they are in place when the base class
        // runs its creation code.
        setContentLayoutRes(R.layout.stop_pod_activity);
        setContentView(R.layout.tabbed_activity);
        super.onCreate(savedInstanceState);
        ((BottomNavigationView) findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.stop_pod_tab).setChecked(true).setEnabled(false);
        header = new HeaderBar(findViewById(R.id.header_rl));
        TextView podNameIconTV = (TextView) findViewById(R.id.pod_name_ic_tv);
        TextView podStartedTV = (TextView) findViewById(R.id.pod_started_ic_tv);
        TextView loggingIntervalIconTV = (TextView) findViewById(R.id.logging_interval_ic_tv);
        TextView adaptiveLoggingIconTV = (TextView) findViewById(R.id.adaptive_logging_ic_tv);
        TextView loggingDelayIconTV = (TextView) findViewById(R.id.logging_delay_ic_tv);
        TextView buttonPressedIconTV = (TextView) findViewById(R.id.button_pressed_ic_tv);
        TextView alertAfterIcon = (TextView) findViewById(R.id.alert_after_ic_tv);
        TextView minTempIcon = (TextView) findViewById(R.id.min_temp_ic_tv);
        TextView maxTempIcon = (TextView) findViewById(R.id.max_temp_ic_tv);
        TextView minRHIcon = (TextView) findViewById(R.id.min_rh_ic_tv);
        TextView maxRHIcon = (TextView) findViewById(R.id.max_rh_ic_tv);
        TextView firmwareRevIcon = (TextView) findViewById(R.id.firmware_rev_ic_tv);
        TextView tempCoeffIcon = (TextView) findViewById(R.id.temp_coeffi_ic_tv);
        TextView rhCoeffIcon = (TextView) findViewById(R.id.rh_coeffi_ic_tv);
        TextView calibDateIcon = (TextView) findViewById(R.id.calib_date_ic_tv);
        formScroll = (ScrollView) findViewById(R.id.step_1_sv);
        podNameEdit = (EditText) findViewById(R.id.pod_name_et);
        podStartedText = (TextView) findViewById(R.id.pod_started_tv);
        loggingIntervalText = (TextView) findViewById(R.id.logging_interval_tv);
        loggingDelayText = (TextView) findViewById(R.id.logging_delay_tv);
        alertAfterText = (TextView) findViewById(R.id.alert_after_tv);
        minTempText = (TextView) findViewById(R.id.min_temp_tv);
        maxTempText = (TextView) findViewById(R.id.max_temp_tv);
        minHumidText = (TextView) findViewById(R.id.min_rh_tv);
        maxHumidText = (TextView) findViewById(R.id.max_rh_tv);
        adaptiveLoggingSwitch = (Switch) findViewById(R.id.adaptive_logging_switch);
        buttonPressedSwitch = (Switch) findViewById(R.id.button_pressed_switch);
        firmwareRevText = (TextView) findViewById(R.id.firmware_rev_tv);
        tempCoeffText = (TextView) findViewById(R.id.temp_coeffi_tv);
        humidCoeffText = (TextView) findViewById(R.id.rh_coeffi_tv);
        calibDateText = (TextView) findViewById(R.id.calib_date_tv);
        calibDateLayout = (LinearLayout) findViewById(R.id.calib_date_ll);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2_rl);
        IconFont.applyIconFont(podNameIconTV,
                podStartedTV,
                loggingIntervalIconTV,
                adaptiveLoggingIconTV,
                loggingDelayIconTV,
                buttonPressedIconTV,
                alertAfterIcon,
                minTempIcon, maxTempIcon, minRHIcon, maxRHIcon,
                firmwareRevIcon, tempCoeffIcon, rhCoeffIcon,
                calibDateIcon);

        // Sets the adapter's selection mode to Yes_Stop_pod for this stop screen.
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Stop_pod);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Pod selected = podAdapter.getPod(i);
                // let's stop
                if (Pod.PodState.ACTIVE == selected.podState) {
                    // Clears the previous download, drops any existing link, then connects to the
                    // chosen pod 50 ms later through listView.postDelayed.
                    resetSampling();
                    ignoreConnectionDrop = false;
                    resetConnection();
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectToPod(selected);
                        }
                    }, 50);
                } else {
                    DialogHelper.showMessage(StopPodActivity.this,
                            getString(R.string.You_may_only_stop),
                            getString(R.string.Invalid_Pod));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause drops the Bluetooth connection, so an unfinished download does not continue in
        // the background.
        resetConnection();
        header.setRefreshVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh is shown only on the list screen. On the form, scanning is stopped because a pod
        // is already connected.
        if (screenState == ScreenState.SelectPod) {
            header.setRefreshVisible(true);
        }
        if (screenState.equals(ScreenState.FormEntry)) {
            super.getAppComponent().stopScan();
        }
    }

    @Override
    public void onServicesDiscovered() {

        // PodData is reset before STOP_LOGGING=1 is written, so nothing from a previously
        // connected pod leaks into this pod's form or sync. super.onServicesDiscovered runs after
        // these steps.
        connectDialog.reset();
        PodData.getInstance().resetInstance();
        sendStopLogging(true, getConnectingPod());
        super.onServicesDiscovered();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start, including a return from the background, goes back to the pod list and
        // starts a new scan.
        showScreen(ScreenState.SelectPod);
        podAdapter.clear();
    }

    /**
     * Refused while busy. Pods whose lastActiveTime is outside DateUtils.isInPast get the
     * delayed-start wording; both dialogs end in stopPod.
     */
    protected void confirmStop() {

        // busy is set after a failed log download, so the same download-error message is shown
        // instead of a stop dialog.
        if (isBusy()) {
            DialogHelper.showMessage(this, getString(R.string.Log_Download_Error), getString(R.string.Error));
        } else {
            if (DateUtils.isInPast(pod.lastActiveTime)) {
                DialogHelper.buildTwoButtonDialog(this,
                        getString(R.string.Stop_Pod),
                        getString(R.string.Are_you_sure_stop_Pod),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopPod();
                            }
                        });
            } else {
                DialogHelper.buildTwoButtonDialog(this,
                        R.string.Stop,
                        getString(R.string.Delayed_Started_Pod),
                        getString(R.string.This_Pod_has_not_started),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopPod();
                            }
                        }, null);
            }
        }
    }

    /**
     * Delete invalid readings from log and upload to cloud
     */

    protected void stopPod() {

        // delete invalid readings
        if (PodData.getInstance().removeInvalidReadings(pod) > 0) {
            // When invalid readings were removed, the user is told first and the sync runs with
            // errorExists true after the dialog. Otherwise it runs at once with errorExists false.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(StopPodActivity.this,
                            getString(R.string.Some_of_the_Pod_reading),
                            getString(R.string.Error_Code_201),
                            false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // control over logging will happen once we receive cloud response
                                    syncToCloud(true);
                                }
                            });
                }
            });
        } else {
            // control over logging will happen once we receive cloud response
            syncToCloud(false);
        }
    }

    protected void shareOptions() {

        if (isBusy()) {
            DialogHelper.showMessage(this, getString(R.string.Log_Download_Error), getString(R.string.Error));
        } else {
            DialogHelper.showListDialog(this, R.string.Select_Sharing_Option,
                    new DialogHelper.ItemListener() {

                        @Override
                        public void onItemSelected(int which, String text) {
                            // The offset query parameter is added only when ServerFeatures reports
                            // time zone support for the logged-in user's time zone; otherwise the
                            // URLs carry none.
                            String urlParam = ServerFeatures.supportsTimeZone(login.timeZone) ? "?offset=" + DateUtils.getTimeZoneOffset() : "";
                            // The index follows the order of the three strings passed last: 0
                            // shares a tracking link as text, 1 downloads the PDF report and 2
                            // downloads the CSV log.
                            switch (which) {
                                case 0:
                                    // The text message is the intro line followed by the cloud URL
                                    // with the pod's tracking id after "#/pods/".
                                    String intro = "Check out my Pod " + pod.getTagName() + " with the following tracking link\n\n";
                                    String message = intro + AppConfig.cloudUrl + "#/pods/" + pod.trackingId;
                                    shareText(message, false);
                                    break;
                                case 1:
                                    downloadAndShare(AppConfig.reportApiUrl + "api/v0.6/pdf/" +
                                                    pod.trackingId + urlParam,
                                            buildFileName(".pdf"));
                                    break;
                                case 2:
                                    downloadAndShare(AppConfig.reportApiUrl + "package/logdownload/" +
                                                    pod.trackingId + urlParam,
                                            buildFileName(".csv"));
                                    break;
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    },
                    getString(R.string.Share_Tracking_Link),
                    getString(R.string.Share_PDF),
                    getString(R.string.Share_CSV));
        }
    }


    protected void shareFile(File file) {

        // ACTION_SEND_MULTIPLE is used with a one-item list in EXTRA_STREAM. The chooser lets the
        // user pick the app that sends it.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Pod " + pod.getTagName() + " Report");
        // PDF reports go as application/pdf, CSV logs as text/csv.
        emailIntent.setType(file.getName().endsWith(".csv") ? "text/csv" : "application/pdf");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(file));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(emailIntent, "Send File Using:"));
    }

    /**
     * The report is saved under fileName at the root of external storage, then handed to
     * shareFile.
     */
    protected void downloadAndShare(String url, final String fileName) {

        FileDownloader downloader = new FileDownloader(this);
        downloader.setMessage(getString(R.string.Downloading));

        downloader.setListener(new FileDownloader.DownloadListener() {

            @Override
            public void onStart(String url) {
            }

            @Override
            public void onProgress(String url, int percent) {
            }

            @Override
            public void onComplete(String url, File file, long length) {
                if (fileName != null && fileName.endsWith(".csv")) {
                    shareFile(file);
                } else {
                    shareFile(file);
                }
            }
        });
        File downloadFile = new File(Environment.getExternalStorageDirectory(), fileName);
        downloader.download(url, downloadFile, false);
    }

    protected void shareText(String text, boolean isCSV) {
        // The chooser's main intent is this SMS intent, with the text in sms_body.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "5550100000", null));
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.putExtra("sms_body", text);

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));

        // Queries which apps handle a mailto intent, then builds one SENDTO intent per app, pinned
        // to that app's package. These become the chooser's extra initial entries.
        List<ResolveInfo> mailApps = getPackageManager().queryIntentActivities(mailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        for (ResolveInfo mailApp : mailApps) {
            Intent targeted = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            targeted.setPackage(mailApp.activityInfo.packageName);
            // EXTRA_EMAIL carries the string "Pod <tagName>"; the message itself goes in
            // EXTRA_TEXT.
            targeted.putExtra(Intent.EXTRA_EMAIL, "Pod" + " " + pod.getTagName());
            targeted.putExtra(Intent.EXTRA_SUBJECT, "");
            targeted.putExtra(android.content.Intent.EXTRA_TEXT, text);
            targetShareIntents.add(targeted);
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, smsIntent);
        // isCSV only changes the chooser title; the one caller passes false.
        chooserIntent.putExtra(Intent.EXTRA_TITLE, isCSV ? "Send CSV using:" : "Send text using:");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));

        startActivity(chooserIntent);
    }

    /**
     * errorExists becomes log condition 1. The stop command is written only after the cloud accepts
     * the sync.
     */
    protected void syncToCloud(final boolean errorExists) {
        // Captured before the request, so the last-sync time recorded on success is when the stop
        // was started, not when the reply arrived.
        final long stopTime = Calendar.getInstance().getTimeInMillis();
        // The sync frequency is fixed at 3. The log condition is set inside each Sensor and again
        // on the PodInfo itself.
        final PodInfo podInfo = buildSyncRequest(3, pod.trackingId, errorExists ? 1 : 0);
        podInfo.setLogCondition(errorExists ? 1 : 0);
        CloudSyncTask syncTask = new CloudSyncTask(this);
        syncTask.setLoadingMessageId(R.string.Syncing_with_Cloud);
        syncTask.setCallback(new ApiResponse.Callback() {
            @Override
            public void onResult(boolean success, Object result, int statusCode) {
                // On success the activity marks itself synced, stores the last-sync time for the
                // pod and writes SHIPMENT_ACTIVE=0. The stop-success dialog then comes from
                // onWriteRequest. The list is cleared.
                if (success) {
                    syncedToCloud = true;
                    // record the time locally after a successful sync
                    User.setLastSync(StopPodActivity.this, pod, stopTime);
                    sendStopCommand();
                    podAdapter.clear();
                } else {
                    String errorMessage;
                    // A missing or non-String result falls back to the generic sync-error string;
                    // a String result is shown as given.
                    if (result == null || !(result instanceof String)) {
                        errorMessage = getString(R.string.Pod_has_synced_error);
                    } else {
                        errorMessage = (String) result;
                    }
                    // The stop-time error is matched by this message prefix only. The retry reuses
                    // the same podInfo and task with the stop time set to 0 and does not ask the
                    // user.
                    if (errorMessage.startsWith("Stop time has already been set")) {
                        // resend without a stop time
                        podInfo.setStopLoggingTime(0);
                        syncTask.sync(podInfo);
                    } else {
                        // Any other failure offers Retry. Each retry first checks
                        // maybeShowServerError, so after enough combined failures the user gets
                        // the kill option instead of another sync.
                        DialogHelper.buildTwoButtonDialog(StopPodActivity.this, R.string.Retry, getString(R.string.Error),
                                errorMessage,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!maybeShowServerError()) {
                                            syncToCloud(errorExists);
                                        }
                                    }
                                }, null);
                    }
                }
            }
        });
        syncTask.sync(podInfo);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // Every disconnect, including the one after a pod is stopped, returns to the list and
        // starts a new scan.
        showScreen(ScreenState.SelectPod);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public void startTemperatureLog() {
        // Writing 1 to the notify command enables temperature-log notifications, whose chunks then
        // arrive in onCommandEvent.
        getAppComponent().enqueueCommands(new NotifyCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG, 1, true));
        getAppComponent().startSync();
    }

    /**
     * Handles the result of readPodSettings. The pod is stored and the connect timeout cancelled
     * whether or not the read succeeded; a failed read does nothing more here.
     */
    private class PodSelectCallback implements BasePodListActivity.ConnectCallback {

        @Override
        public void onResult(boolean connectSuccess, final Pod pod) {
            StopPodActivity.this.pod = pod;
            cancelTimeout();

            if (connectSuccess) {
                // A new pod starts unsynced, so the form header offers stop rather than share.
                syncedToCloud = false;

                // If the app is not allowed, a listed package must first enter an access code:
                // acceptance writes owner ids and starts the download, and cancelling drops the
                // connection and clears the dialogs. An unlisted package gets an error. An allowed
                // app goes straight to proceedToForm.
                if (!MidavikApplication.isAllowed((Context) StopPodActivity.this)) {

                    if (MidavikApplication.isPackageListed(StopPodActivity.this)) {
                        new AccessCodeDialog(StopPodActivity.this.pod.address, StopPodActivity.this, new AccessCodeDialog.AccessCodeListener() {
                            @Override
                            public void onCodeAccepted() {

                                byte[] ownerId = DateUtils.buildSettingsBytes(StopPodActivity.this);
                                sendOwnerId(ownerId, pod);
                            }

                            @Override
                            public void onCancelled() {
                                resetConnection();
                                ignoreConnectionDrop = false;
                                connectDialog.reset();
                                dismissProgressDialog();
                            }
                        }).show();

                    } else {
                        DialogHelper.showMessage(StopPodActivity.this, getString(R.string.invalid_distributor_id), getString(R.string.Error));
                    }
                } else {
                    proceedToForm();
                }
            }
        }
    }

    ;

    /**
     * Values outside 0 to 100 close the progress dialog, which is why callers pass 101 to end it.
     * For example, 45 is formatted into the Downloading_s string as "45%".
     */
    public void showProgress(int percent) {

        if (percent < 0 || percent > 100) {
            dismissProgressDialog();
        } else {
            showProgress(String.format(getString(R.string.Downloading_s), percent + "%"));
        }
    }

    @Override
    public void onBackPressed() {
        // On the form, Back drops the connection and returns to the pod list instead of leaving
        // the activity.
        if (screenState.equals(ScreenState.FormEntry)) {
            ignoreConnectionDrop = false;
            resetConnection();
            showScreen(ScreenState.SelectPod);
        } else {
            super.onBackPressed();
        }
    }
}
