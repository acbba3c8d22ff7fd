/*
 * Base screen for the home tabs that list pods found over Bluetooth LE. It listens to the app
 * component's BLE events only while resumed. Found and updated pods go to the list adapter,
 * filtered by the subclass's isNearbyTab and each pod's buttonPressed flag, and also to a private
 * list that pingInBackground turns into cloud-sync records and then clears. connectToPod retries
 * through the connect dialog's progress listener. readPodSettings then queues a batch of
 * characteristic reads, and ConnectReadHandler stores each reply in the PodData singleton until
 * the last one arrives. One progress dialog and one 20-second timeout decide whether a finished
 * read still reports a result. Location updates run from onStart to onStop and supply the
 * coordinates for sync.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.ByteArrayValue;
import io.midavik.pod.bluetooth.value.ByteValue;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.ShortValue;
import io.midavik.pod.bluetooth.value.StringValue;
import io.midavik.pod.model.Alert;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.PodInfo;
import io.midavik.pod.model.Sensor;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiClient;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudSyncTask;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.LocationTracker;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ProgressTracker;
import io.midavik.pod.util.TimeZoneProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Subclasses only have to say through isNearbyTab whether the tab shows just button-pressed pods.
 * The activity is registered as the BLE listener in onResume and as the click listener of the ping
 * error dialog.
 */
public abstract class BasePodListActivity extends HomeTabsActivity implements View.OnClickListener, BleEventListener {

    /**
     * Shared by every instance of this class. A successful sync result resets it, and a failed
     * result or a deferred ping raises it. The combined count decides when the ping error dialog
     * appears.
     */
    protected static int pingFailCount = 0;
    public static int instanceCount = 0, pendingCount = 0;
    protected static boolean isDismissing = false;
    private static final String TAG = BasePodListActivity.class.getSimpleName();
    protected SwipeRefreshLayout refreshLayout;
    protected ListView listView;
    protected NearbyPodsAdapter podAdapter;
    protected User userRecord;
    /**
     * Stays null when the device lacks Bluetooth LE support, because onCreate only builds it
     * otherwise. Cancelling it resets the connection, and a negative progress value triggers
     * another connect attempt.
     */
    protected ProgressTracker connectDialog;
    protected Login login;
    protected Handler uiHandler = new Handler();
    private TextView btStatusText;
    /**
     * Created on first use by showProgress and then reused for every later message.
     * dismissProgressDialog reports whether it was still visible.
     */
    private ProgressDialog progressDialog;
    /**
     * Flipped once with getAndSet, so the no-internet dialog appears at most once for this
     * activity instance.
     */
    private AtomicBoolean internetErrorShown;
    private ApiClient.OfflineListener pingListener;
    /**
     * Non-null only while a settings read is running. onReadEvent forwards reads to it, and
     * notifyResult sets it back to null, so reads that arrive outside a settings read are dropped.
     */
    private BleReadListener bleReadListener;
    /**
     * Counts tries for the current connection. resetConnection sets it back to 0, and so does a
     * service discovery that finds the pod ready.
     */
    private int connectAttempts = 0;
    private Pod connectingPod = null;
    /**
     * Holds only the pending timeout toast. Both showToastDelayed and cancelTimeout clear all of
     * its callbacks, so at most one timeout is pending at a time.
     */
    private Handler timeoutHandler = new Handler();
    private LocationTracker locationHelper;
    private LocationUpdater locationListener;
    /**
     * Blocks a second ping error dialog until the user taps a button in the first one (see
     * onClick).
     */
    private boolean pingDialogShown;
    /**
     * Both stay 0 until a location is known. onStart ignores a last known position of exactly (0,
     * 0).
     */
    protected double latitude = 0, longitude = 0;
    /**
     * Pods seen since the last sync. pingInBackground converts the whole list and clears it.
     */
    private ArrayList<Pod> pods = new ArrayList<>();
    /**
     * When true, onDisconnected shows the dropped-connection dialog. Code that disconnects on
     * purpose sets it to false first, and onDisconnected sets it back to true, so each suppression
     * covers a single drop.
     */
    boolean ignoreConnectionDrop = true;

    /**
     * Swaps every entry whose address matches for the given pod, keeping its position. When no
     * entry matches, the pod is appended. After itr.add the cursor sits past the new element, so
     * the loop does not revisit it.
     */
    private void addOrReplacePod(Pod pod) {
        if (pods.isEmpty()) {
            pods.add(pod);
        } else {
            ListIterator<Pod> itr = pods.listIterator();
            while (itr.hasNext()) {
                if (itr.next().address.equals(pod.address)) {
                    itr.remove();
                    itr.add(pod);
                }
            }
            // If the loop replaced an entry, the pod object itself is now in the list, so contains
            // succeeds and the pod is not appended a second time.
            if (!pods.contains(pod)) {
                pods.add(pod);
            }
        }
    }

    @Override
    public void onAdapterStateChanged(int newState) {
        // Only the switch to on has an effect: the waiting dialog closes, the status text is
        // updated and scanning restarts. Every other adapter state is ignored.
        if (newState == BluetoothAdapter.STATE_ON) {
            dismissProgressDialog();
            updateEmptyState();
            super.getAppComponent().startScan();
        }
    }

    /**
     * Replaces any pending timeout. When it fires, the toast appears only if a progress dialog was
     * still open, so an operation that already closed its dialog stays silent.
     */
    protected void showToastDelayed(final int resId, long delayMillis) {
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dismissProgressDialog()) {
                    Toast.makeText(BasePodListActivity.this, resId, Toast.LENGTH_SHORT).show();
                    // Failing service discovery also drops the connection. The flag is cleared
                    // first so that this intentional disconnect does not raise the
                    // dropped-connection dialog on top of the toast.
                    if (resId == R.string.Unable_to_discover_Pod_services) {
                        ignoreConnectionDrop = false; //so we don't get another dialog.
                        resetConnection();
                    }
                }
            }
        }, delayMillis);
    }

    @Override
    public void onCommandEvent(CharacteristicData info) {
    }

    @Override
    public void onBluetoothError(ConnectionError connError) {
        // Only the case where Bluetooth cannot be turned on is reported. Other connection errors
        // fall through and do nothing.
        switch (connError) {
            case BLUETOOTH_CANNOT_BE_ENABLED:
                DialogHelper.showMessage(this,
                        getString(R.string.Unable_to_turn_ON), "");
                break;
        }
    }

    @Override
    public void onNotificationEvent(NotifyCommand info) {
    }

    @Override
    public void onReadEvent(ReadCommand info) {
        // Reads reach this screen only through an active settings handler installed by
        // readPodSettings.
        if (bleReadListener != null) {
            bleReadListener.onRead(info);
        }
    }

    @Override
    public void onWriteRequest(WriteCommand info) {}

    @Override
    public void onPodFound(Pod pod) {
        // The nearby tab shows only pods whose button was pressed, while other tabs show every
        // pod. The refresh spinner stops as soon as a pod is listed.
        if (!isNearbyTab() || pod.buttonPressed) {
            podAdapter.addOrUpdatePod(pod);
            refreshLayout.setRefreshing(false);
        }
        // Each sighting is queued for the next cloud sync, whether or not the list shows it.
        pods.add(pod);
    }

    protected void showProgress(String message) {
        // ProgressDialog.show both creates and displays the dialog. The isShowing check below
        // re-displays a reused dialog that dismissProgressDialog had cancelled.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message, false);
        } else {
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        Logger.info(TAG, "Showing progress dialog with message: " + message);
    }

    /**
     * Reads the connecting pod's settings into PodData, and getConnectingPod must be non-null. The
     * steps run in order: show the progress dialog, arm the 20-second timeout, clear the stored
     * button-press state, install the handler before any request goes out, then queue the batch.
     * With a null callback, the pod home screen opens when the read ends.
     */
    protected void readPodSettings(String macAddress, ConnectCallback callback) {
        showProgressRes(R.string.Reading_Pod_settings);
        showErrorDelayed(R.string.Unable_to_read_settings); // dismiss progress dialog if still showing
        PodData.getInstance().setButtonPressActive(false);
        // start listening
        bleReadListener = new ConnectReadHandler(super.getAppComponent(), callback, getConnectingPod());
        // issue requests
        super.getAppComponent().stopSync();
        // The batch is queued between stopSync and startSync. FIRMWARE_REVISION_NO comes before
        // CALIBRATION_DATE because the handler checks the firmware version when the calibration
        // date arrives.
        super.getAppComponent().enqueueCommands(
                new ReadCommand(macAddress, GattUuids.CharacteristicId.OWNER_ID,
                        new ByteArrayValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.DEVICE_NAME,
                        new StringValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.OVERALL_RESET_COUNT,
                        new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.SHIPMENT_RESET_COUNT,
                        new ByteValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.START_LOGGING_TIME,
                        new IntValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.BATTERY_LEVEL,
                        new ByteArrayValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.LOG_BYTE_COUNT,
                        new IntValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.HUMIDITY_LOG_BYTE_COUNT,
                        new IntValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE,
                        new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.HUMIDITY,
                        new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.TIME,
                        new IntValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR,
                        new IntValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.TIME_SPENT_COLD_ONBOARD_THERMISTOR,
                        new IntValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.TIME_SPENT_OVER_RH_THRESHOLD,
                        new IntValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.TIME_SPENT_UNDER_RH_THRESHOLD,
                        new IntValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.LOG_PERIOD,
                        new ShortValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.GRACE_PERIOD_ALERT_AFTER,
                        new IntValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD,
                        new ShortValue()),
                new ReadCommand(
                        macAddress,
                        GattUuids.CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD,
                        new ShortValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD,
                        new ShortValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD,
                        new ShortValue()),
                new ReadCommand(macAddress,
                        GattUuids.CharacteristicId.SI7021_CALIBRATION_DATA,
                        new ByteArrayValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.HUMIDITY_LOG_TRIGGER,
                        new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.TEMPERATURE_LOG_TRIGGER,
                        new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.FIRMWARE_REVISION_NO,
                        new StringValue()));
        // Only active pods get these four extra reads. Their replies are stored by the handler
        // like any other read.
        if (getConnectingPod().isActive()) {
            super.getAppComponent().enqueueCommands(
                    new ReadCommand(macAddress,
                            GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_LOGGING_TIME,
                            new ShortValue()),
                    new ReadCommand(macAddress,
                            GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_NUMBER_RESTARTS,
                            new ByteValue()),
                    new ReadCommand(macAddress,
                            GattUuids.CharacteristicId.POD_ONE_MAX_ACTIVE_MIN_TO_RESTART,
                            new ShortValue()),
                    new ReadCommand(
                            macAddress,
                            GattUuids.CharacteristicId.POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED,
                            new ByteValue()));
        }
        // Queued last because its reply either ends the read sequence or, on newer firmware,
        // queues the follow-up reads.
        super.getAppComponent().enqueueCommands(
                new ReadCommand(macAddress, GattUuids.CharacteristicId.CALIBRATION_DATE,
                        new IntValue()));
        super.getAppComponent().startSync();
    }

    @Override
    public void onConnected() {}

    @Override
    public void onPodUpdated(Pod pod) {
        // Uses the same visibility rule as onPodFound. A qualifying pod not yet shown is added. On
        // the nearby tab, a listed pod that no longer qualifies is removed. Either way, the sync
        // list keeps only the newest copy of each address.
        if (!isNearbyTab() || pod.buttonPressed) {
            if (!podAdapter.containsPod(pod)) {
                onPodFound(pod);
            } else {
                podAdapter.notifyDataSetChanged();
            }
        } else {
            if (podAdapter.containsPod(pod)) {
                onPodLost(pod);
            }
        }
        addOrReplacePod(pod);
    }

    @Override
    public void onDisconnected() {
        // The callback may not run on the UI thread, so the dialog is posted with runOnUiThread.
        // Sync is stopped before the user is told.
        if (ignoreConnectionDrop) {
            super.getAppComponent().stopSync();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(BasePodListActivity.this,
                            BasePodListActivity.this.getString(R.string.Please_ensure_you_are),
                            BasePodListActivity.this.getString(R.string.Connection_Dropped),
                            false, null);
                }
            });
        }
        // Reset unconditionally, so a caller that cleared the flag silences only this one drop.
        ignoreConnectionDrop = true;
    }

    protected void showProgressRes(int textRes) {
        showProgress(getString(textRes));
    }

    @Override
    public void onPodLost(Pod pod) {
        podAdapter.removePod(pod);
        if (podAdapter.isEmpty()) {
        }
    }

    @Override
    public void onServicesDiscovered() {
        // Discovery alone is not enough here: the attempt counter resets only if the connecting
        // pod also reports ready.
        Logger.info(TAG, "onGattServicesDiscovered pod connected? " + isPodConnected());
        // A connection counts as established once services are discovered with the pod connected,
        // so later connects start again from attempt 1.
        if (isPodConnected()) { // success, reset counter
            connectAttempts = 0;
        }
    }

    protected void showErrorDelayed(int resId) {
        // 20 * 1000 = 20000 ms, so the error toast appears 20 seconds later if the progress dialog
        // is still open.
        showToastDelayed(resId, 20 * 1000);
    }

    /**
     * Each call counts as one attempt. If the pod is ready, the screen moves on to service
     * discovery with its own 20-second timeout. Otherwise attempts 1 to 3 disconnect, advance the
     * dialog's progress and reconnect. The fourth call gives up with an error dialog and resets
     * the counter. Retries come back here through the progress listener set in onCreate. For
     * example, the first call reads "Connecting to" and the second call reads "Attempt 2".
     * connectDialog must exist, which needs Bluetooth LE support.
     */
    protected void connectToPod(final Pod pod) {
        connectingPod = pod;
        connectAttempts++;
        String msg;
        if (connectAttempts <= 1) {
            msg = String.format(getString(R.string.Connecting_to_s), pod.getTagName());
        } else {
            msg = String.format(getString(R.string.Attempt_s_to), connectAttempts, pod.getTagName());
        }
        connectDialog.setMessage(msg);
        Logger.info(TAG, "connectToPod connected? " + super.getAppComponent().isPodReady(pod) + " | " + msg);
        if (super.getAppComponent().isPodReady(pod)) { // connect success
            showProgressRes(R.string.Discovering_Pod_services);
            showErrorDelayed(R.string.Unable_to_discover_Pod_services);
        } else { // connect failed
            if (connectAttempts <= 3) {
                super.getAppComponent().disconnect();
                connectDialog.incrementProgress();
                super.getAppComponent().connectPod(pod);
            } else {
                DialogHelper.showMessage(this, getString(R.string.Unable_to_connect),
                        getString(R.string.Error));
                resetConnection();
            }
        }
    }

    /**
     * Scanning stops while the adapter is emptied and then starts again, so the list is rebuilt
     * from new onPodFound calls. The pending sync list is left as it is.
     */
    protected void refreshPods() {
        super.getAppComponent().stopScan();
        podAdapter.clear();
        podAdapter.notifyDataSetChanged();
        super.getAppComponent().startScan();
    }

    /**
     * Returns true on the tab that lists only pods whose button was pressed.
     */
    protected abstract boolean isNearbyTab();

    /**
     * Uses the app component's connection state as the Bluetooth-on check. When it is off, the
     * list is emptied and the status text shown. The return value tells onResume whether to
     * register for events and scan.
     */
    protected boolean updateEmptyState() {
        boolean btActive = super.getAppComponent().isConnected();

        if (btActive) {
            btStatusText.setVisibility(View.INVISIBLE);
        } else {
            podAdapter.setPods(null);
            btStatusText.setVisibility(View.VISIBLE);

        }
        return btActive;
    }

    /**
     * Depends on connectingPod having been set by connectToPod.
     */
    protected boolean isPodConnected() {
        return super.getAppComponent().isPodReady(getConnectingPod());
    }

    @Override
    public void onClick(View view) {
        // Any button tap counts as closing the ping error dialog, which lets the next third
        // failure show it again.
        if (view instanceof Button) { // dismiss tapped
            pingDialogShown = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        internetErrorShown = new AtomicBoolean(false);
        pingListener = new PingListener();
        locationListener = new LocationUpdater();
        // Drops any connection left from before, so each screen starts with no pod connected.
        super.getAppComponent().disconnect();
        userRecord = new User(this);
        podAdapter = new NearbyPodsAdapter(this);
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Nearby_Pods);
        btStatusText = (TextView) findViewById(R.id.bt_status_tv);
        btStatusText.setVisibility(View.INVISIBLE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh_srl);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPods();
            }
        });
        listView = (ListView) findViewById(R.id.generic_lv);
        listView.setAdapter(podAdapter);
        // Without Bluetooth LE the only way out is the dialog button, which finishes the activity.
        // In that case connectDialog and its listeners are never created.
        if (!super.getAppComponent().isBluetoothLeSupported()) { // BLE support check
            DialogHelper.showMessage(this, getString(R.string.Device_does_not_support_Bluetooth),
                    null, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            connectDialog =
                    new ProgressTracker(DialogHelper.createProgressDialog(this,
                            getString(R.string.app_name)));
            connectDialog.setCancelListener(new ProgressTracker.CancelListener() {
                @Override
                public void onCancel() {
                    // Cancelling is an intentional disconnect, so the dropped-connection dialog is
                    // suppressed for it.
                    ignoreConnectionDrop = false; //so we don't get another dialog.
                    resetConnection();
                }
            });
            connectDialog.setProgressListener(new ProgressTracker.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress < 0) { // progress is negative, try connecting
                                        // again
                        connectToPod(connectingPod);
                    }
                }
            });
            // bluetooth enabled check
            if (!super.getAppComponent().isConnected()) {
                DialogHelper.showMessage(this,
                        getString(R.string.Unable_to_turn_ON), "");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and stopping the scan keeps a paused tab from receiving BLE events or
        // updating its list.
        super.getAppComponent().removeListener(this);
        super.getAppComponent().stopScan();
        dismissProgressDialog();
        // Without Bluetooth LE support onCreate made no connect dialog.
        if (connectDialog != null) {
            connectDialog.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for events and scans only when Bluetooth is on; otherwise updateEmptyState has
        // already shown the status text.
        if (updateEmptyState()) {
            super.getAppComponent().addListener(this);
            super.getAppComponent().startScan();
        }
        login = new Login(this);
        // Drops reported in the first 1000 ms after resuming raise no dialog. This separate
        // Handler is not cleared by cancelTimeout, so the flag always comes back to true.
        ignoreConnectionDrop = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreConnectionDrop = true;
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tracker is created once and reused across later starts, while updates are started
        // and stopped with the visible lifetime.
        if (locationHelper == null) {
            locationHelper = new LocationTracker(this);
        }
        locationHelper.startUsingLocation(1, locationListener);
        if (locationHelper.isLocationAvailable()) {
            Location lastLoc = locationHelper.getLocation(true);
            // A last position of exactly (0, 0) is treated as no position, and the previous
            // coordinates are kept.
            if (0 != lastLoc.getLatitude() || 0 != lastLoc.getLongitude()) {
                latitude = lastLoc.getLatitude();
                longitude = lastLoc.getLongitude();
            }
        }
    }

    @Override
    public void onStop() {
        if (locationHelper != null) {
            // Updates stop before the activity stops, so the listener does not keep changing
            // coordinates in the background.
            locationHelper.stopUsingLocation(locationListener);
        }
        super.onStop();
    }

    /**
     * Setting the counter to 0 makes the next connectToPod show the first-attempt message and
     * grants three fresh attempts. Callers that want no dropped-connection dialog clear
     * ignoreConnectionDrop before calling.
     */
    protected void resetConnection() {
        connectAttempts = 0;
        super.getAppComponent().disconnect();
    }

    /**
     * Returns true only when a visible dialog was cancelled. The timeout toast and notifyResult
     * both act only on true, so whichever of the timeout or the finished read comes first wins,
     * and the other does nothing.
     */
    protected boolean dismissProgressDialog() {
        boolean dismissed = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissed = true;
            progressDialog.cancel();
            Logger.info(TAG, "Dismissed progress dialog");
        } else {
            Logger.info(TAG, "dismissProgressDialog progress dialog is either null " +
                    "(" + (null == progressDialog) + ") or not showing (" + (progressDialog == null ? "--" : !progressDialog.isShowing()) + ")");
        }
        return dismissed;
    }

    public Pod getConnectingPod() {
        return connectingPod;
    }

    protected void cancelTimeout() {
        // Called after a successful settings read so that the 20-second error toast never fires.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends one record per pod seen since the last call, then empties the list. The next sync
     * therefore holds only later sightings. An empty list sends nothing.
     */
    protected void pingInBackground() {
        if (pods.size() < 1) {
            Log.w(TAG, "pingInBackground NOT SENT pods=" + pods + ", count=" + (pods == null ? 0 : pods.size()));
            return;
        }

        CloudSyncTask task = new CloudSyncTask(this);
        // A successful result resets the shared failure count, and any other result adds one to
        // it.
        task.setCallback(new ApiResponse.Callback() {
            @Override
            public void onResult(boolean success, Object result, int code) {
                if (success) {
                    pingFailCount = 0;
                } else {
                    pingFailCount++;
                }
            }
        });
        task.getApiClient().setOfflineHandler(pingListener);
        task.setProgressView(null);
        PodInfo[] infos = new PodInfo[pods.size()];
        for (int i = 0; i < infos.length; i++) {
            Pod pod = pods.get(i);
            List<Sensor> sensors = new ArrayList<>();
            // Every pod sends sensor 1 with its temperature. Sensor 3 with humidity is added only
            // when the pod's designator is A or C.
            sensors.add(new Sensor(1, false, pod.temperature, 0,
                    0, 0, null, 0, 0, 0, new JSONArray()));
            if (pod.isDesignatorAOrC()) {
                sensors.add(new Sensor(3, false, pod.humidity, 0, 0, 0, null, 0, 0, 0, new JSONArray()));
            }
            // Seconds since the epoch, truncated by integer division: for example, 5250 ms becomes
            // 5 s. The same value fills both time fields.
            long time = Calendar.getInstance(TimeZoneProvider.getZone()).getTimeInMillis() / 1000L;
            PodInfo info = new PodInfo(userRecord, pod.trackingId, 2, time, time, latitude, longitude, pod.getTagName(),
                    null, pod.getPodDesignatorNumber(), 0, 0, pod.address, Sensor.toJsonArray(sensors, 2),
                    new JSONArray(), null);
            info.setAlerts(Alert.createAlerts(pod));
            infos[i] = info;
        }
        task.syncPods(infos);
        // Cleared right after the task is handed its records, so pods found from now on go into
        // the next batch.
        pods.clear();
    }

    /**
     * Deferred requests of type 2 add to the shared failure count. The error dialog appears on
     * every third one (counts 3, 6, 9 …) unless one is already open. While a dialog is open, the
     * short-circuit skips the increment. For example, a count of 2 becomes 3, and 3 % 3 == 0 shows
     * the dialog. Any other request type shows the no-internet dialog once.
     */
    private class PingListener implements ApiClient.OfflineListener {

        @Override
        public void onRequestDeferred(int requestType, ApiClient client) {
            if (requestType == 2) {
                if (!pingDialogShown && (++pingFailCount) % 3 == 0) {
                    pingDialogShown = true;
                    DialogHelper.showMessage(BasePodListActivity.this, getString(R.string.ping_error_description), getString(R.string.Error),
                            false, BasePodListActivity.this);
                }
            } else {
                if (!internetErrorShown.getAndSet(true)) {
                    DialogHelper.showMessage(BasePodListActivity.this, getString(R.string.No_internet_connection),
                            getString(R.string.Network_erro));
                }
            }
        }
    }

    /**
     * Stores every fix it receives, including (0, 0), unlike the filtered last location in
     * onStart. Provider and status changes are ignored.
     */
    private class LocationUpdater implements LocationListener {

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onLocationChanged(Location loc) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }
    }

    /**
     * Stores each successful read of the settings sequence in the PodData singleton and decides
     * when the sequence is over. It keeps the controller so that it can queue follow-up reads on
     * newer firmware.
     */
    private class ConnectReadHandler implements BleReadListener {

        private PodBluetoothController controller;
        private ConnectCallback callback;
        private Pod pod;

        public ConnectReadHandler(PodBluetoothController controller, ConnectCallback callback,
                                  Pod pod) {
            this.controller = controller;
            this.callback = callback;
            this.pod = pod;
        }

        private void notifyResult(boolean success) {
            // The result is delivered only if the progress dialog was still open, meaning the
            // timeout has not fired. With a null callback, the pod home screen opens whether the
            // read succeeded or failed.
            if (BasePodListActivity.this.dismissProgressDialog()) {
                if (callback != null) {
                    callback.onResult(success, pod);
                } else {
                    startActivity(PodHomeActivity.createIntent(BasePodListActivity.this, pod));
                }
            }
            // The handler always detaches itself, so replies still in the queue after the result
            // are ignored.
            bleReadListener = null;
        }

        @Override
        public void onRead(ReadCommand info) {
            Logger.debug(TAG, "onNormalBleRead: " + info);
            // Any failed read ends the whole sequence with a false result.
            if (info.getSuccess()) {
                if (info.matchesCharacteristic(CharacteristicId.DEVICE_NAME)) {
                    PodData.getInstance().setDeviceName(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.OVERALL_RESET_COUNT)) {
                    PodData.getInstance().setOverallResetCount(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.SHIPMENT_RESET_COUNT)) {
                    PodData.getInstance().setShipmentResetCount(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.START_LOGGING_TIME)) {
                    PodData.getInstance().setStartLoggingTime(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.ACTIVATION_TIME)) {
                    // On newer firmware this is the final read of the sequence. notifyResult
                    // closes the dialog before the timeout is cancelled, so a timeout firing in
                    // between would find no dialog and show no toast.
                    PodData.getInstance().setActivationTime(info.getFormat().getBytes());
                    notifyResult(true);
                    cancelTimeout();
                    Logger.debug(TAG, "standardBleRead " + PodData.getInstance());
                } else if (info.matchesCharacteristic(CharacteristicId.BATTERY_LEVEL)) {
                    PodData.getInstance().setBatteryLevel(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.LOG_BYTE_COUNT)) {
                    PodData.getInstance().setLogByteCount(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.HUMIDITY_LOG_BYTE_COUNT)) {
                    PodData.getInstance().setHumidityLogByteCount(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.CURRENT_BOARD_TEMPERATURE)) {
                    PodData.getInstance().setCurrentBoardTemperature(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.HUMIDITY)) {
                    PodData.getInstance().setCurrentHumidity(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TIME)) {
                    PodData.getInstance().setCurrentTime(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR)) {
                    PodData.getInstance().setTimeSpentHotTemp(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TIME_SPENT_COLD_ONBOARD_THERMISTOR)) {
                    PodData.getInstance().setTimeSpentColdTemp(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TIME_SPENT_OVER_RH_THRESHOLD)) {
                    PodData.getInstance().setTimeOverThresholdRh(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TIME_SPENT_UNDER_RH_THRESHOLD)) {
                    PodData.getInstance().setTimeUnderThresholdRh(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.BUTTON_PRESS_ACTIVE)) {
                    PodData.getInstance().setButtonPressActive(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.LOG_PERIOD)) {
                    PodData.getInstance().setLoggingInterval(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.GRACE_PERIOD_ALERT_AFTER)) {
                    PodData.getInstance().setGracePeriod(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD)) {
                    PodData.getInstance().setMinimumTempThreshold(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD)) {
                    PodData.getInstance().setMaximumTempThreshold(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD)) {
                    PodData.getInstance().setMinimumHumidThreshold(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD)) {
                    PodData.getInstance().setMaximumHumidThreshold(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.SI7021_CALIBRATION_DATA)) {
                    PodData.getInstance().setCoefficients(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.HUMIDITY_LOG_TRIGGER)) {
                    PodData.getInstance().setHumidityLogTrigger(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.TEMPERATURE_LOG_TRIGGER)) {
                    PodData.getInstance().setTemperatureLogTrigger(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.FIRMWARE_REVISION_NO)) {
                    PodData.getInstance().setFirmwareVersion(
                            ((StringValue) info.getFormat()).getStringValue());
                } else if (info.matchesCharacteristic(CharacteristicId.POD_ONE_CUMULATIVE_LOGGING_TIME)) {
                    PodData.getInstance().setCumulativeLoggingMinutes(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.POD_ONE_CUMULATIVE_NUMBER_RESTARTS)) {
                    PodData.getInstance().setDeviceFlag(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.POD_ONE_MAX_ACTIVE_MIN_TO_RESTART)) {
                    PodData.getInstance().setDeviceStatus(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED)) {
                    PodData.getInstance().setDeviceMode(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.OWNER_ID)) {
                    PodData.getInstance().setOwnerIds(info.getFormat().getBytes());
                } else if (info.matchesCharacteristic(CharacteristicId.CALIBRATION_DATE)) {
                    // The version read earlier in the same batch decides the next step. From 140
                    // upward, follow-up reads are queued and sync restarts, and the result waits
                    // for the activation time. Below 140, the sequence ends here.
                    PodData.getInstance().setCalibrationDate(info.getFormat().getBytes());
                    // newer firmware needs the button press state and activation time read as well
                    if (PodData.getInstance().getFirmwareVersionInt() >= 140) {
                        if(PodData.getInstance().getFirmwareVersionInt() > 140){
                            controller.enqueueCommands(new ReadCommand(info.getMacAddress(),
                                    CharacteristicId.BUTTON_PRESS_ACTIVE,
                                    new ByteValue()));
                            controller.enqueueCommands(new ReadCommand(info.getMacAddress(),
                                    CharacteristicId.BUTTON_PRESS_ACTIVE,
                                    new ByteValue()));
                        }
                        controller.enqueueCommands(new ReadCommand(info.getMacAddress(),
                                CharacteristicId.ACTIVATION_TIME,
                                new IntValue()));
                        controller.startSync();
                    }else{
                        // Older firmware has no follow-up reads, so the calibration date completes
                        // the sequence.
                        notifyResult(true);
                        cancelTimeout();
                        Logger.debug(TAG, "standardBleRead " + PodData.getInstance());
                    }
                }


            } else {
                // A failure on any characteristic ends the sequence at once with a false result.
                notifyResult(false);
            }
        }
    }

    /**
     * Receives the outcome of readPodSettings together with the pod that was being connected.
     */
    public interface ConnectCallback {

        void onResult(boolean success, Pod pod);
    }

    /**
     * Only one instance is active at a time, held in bleReadListener while a settings read is
     * running.
     */
    private interface BleReadListener {

        void onRead(ReadCommand info);
    }
}
