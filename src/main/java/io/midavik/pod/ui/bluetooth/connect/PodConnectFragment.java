/*
 * Lists nearby Pods found by a Bluetooth scan, connects to a chosen Pod with a limited number of
 * retries, reads its settings into the shared PodData object and reports the Pods it has seen to
 * the cloud. Scan callbacks keep two things current: the on-screen adapter and a pending list for
 * the next ping. A connection wait or a settings read shows a progress dialog and arms one 20 s
 * timeout. The read handler and the timeout each act only when dismissProgressDialog reports that
 * it hid a showing dialog, so whichever runs first decides the outcome. Bluetooth reads reach one
 * of two handlers through the readHandler field, which is cleared when a read sequence ends.
 * Listener registration and scanning follow onResume and onPause, and location updates follow
 * onStart and onStop.
 */
package io.midavik.pod.ui.bluetooth.connect;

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
import io.midavik.pod.ui.BaseMidavikFragment;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;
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
 * Base class for fragments that list nearby Midavik Pods, connect to them and read their settings.
 */
public abstract class PodConnectFragment extends BaseMidavikFragment implements View.OnClickListener, BleEventListener {

    private static final String TAG = PodConnectFragment.class.getSimpleName();

    private TextView statusText;
    protected ListView listView;
    protected Handler handler = new Handler();
    protected NearbyPodsAdapter podAdapter;
    protected SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    protected User userRecord;
    protected HeaderBar homeControls;

    /**
     * Number of connectToPod calls since it was last zeroed. It chooses the progress text and,
     * once above 3, the give-up branch.
     */
    private int connectAttempts = 0;
    /**
     * Raised for failed pings by both the sync callback and PingListener, and zeroed by a
     * successful sync. PingListener shows its dialog on multiples of 3.
     */
    private int pingFailureCount = 0;
    /**
     * Set once the no-internet dialog has been shown, so later non-ping deferrals stay silent. It
     * is created fresh in onCreate.
     */
    private AtomicBoolean networkErrorShown;
    private ApiClient.OfflineListener pingListener;
    protected Login login;
    /**
     * True while the ping error dialog is up, so PingListener stops counting. onClick clears it.
     */
    private boolean suppressPingError;

    protected ProgressTracker connectDialog;
    /**
     * Handler for the read sequence in progress, which onReadEvent forwards to. It is null when no
     * sequence is running or the last one has ended.
     */
    private BleReadListener readHandler;
    /**
     * Set by connectToPod and read by the read handlers and isPodConnected. readFullSettings needs
     * it to be non-null.
     */
    private Pod currentPod = null;
    /**
     * Holds at most one pending timeout runnable, because showDelayedToast clears it before
     * posting.
     */
    private Handler timeoutHandler = new Handler();

    private LocationTracker locationProvider;
    private LocationUpdater locationUpdater;
    /**
     * Last known position, sent with every ping. It stays 0 until onStart or LocationUpdater
     * supplies a fix.
     */
    protected double latitude = 0;
    protected double longitude = 0;

    /**
     * Pods seen since the last ping. pingInBackground sends one PodInfo per entry and then empties
     * the list.
     */
    private ArrayList<Pod> pendingPods = new ArrayList<Pod>();

    /**
     * Each entry with the same address is swapped for the new reading, and the list order is kept.
     * ListIterator.add inserts where the old entry was removed, so the new Pod is not visited
     * again in this loop. If no address matches, the Pod is appended, so the next ping reports it.
     */
    private void replacePod(Pod pod) {
        for (ListIterator<Pod> iterator = pendingPods.listIterator(); iterator.hasNext(); ) {
            final Pod current = iterator.next();
            if (current.address.equals(pod.address)) {
                iterator.remove();
                iterator.add(pod);
            }
        }
        if (!pendingPods.contains(pod)) {
            pendingPods.add(pod);
        }
    }

    /**
     * Backs both pull-to-refresh and the header refresh button. Scanning stops before the list is
     * cleared and restarts after, so the list is rebuilt from new scan results. pendingPods is not
     * touched, so the next ping still includes Pods seen before the refresh.
     */
    private void reloadPods() {
        super.getPodComponent().stopScan();
        podAdapter.clear();
        podAdapter.notifyDataSetChanged();
        super.getPodComponent().startScan();
    }

    @Override
    public void onAdapterStateChanged(int state) {
        // Only the change to STATE_ON is handled; other states fall through. Any progress dialog
        // is dismissed, the status text is updated from the component, and scanning starts.
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                dismissProgressDialog();
                updateEmptyState();
                super.getPodComponent().startScan();
                break;
        }
    }

    @Override
    public void onCommandEvent(CharacteristicData response) { }

    @Override
    public void onBluetoothError(ConnectionError error) {
        // Only BLUETOOTH_CANNOT_BE_ENABLED shows a message; other errors are ignored here.
        switch (error) {
            case BLUETOOTH_CANNOT_BE_ENABLED:
                DialogHelper.showMessage(getActivity(), getString(R.string.Unable_to_turn_ON), "");
                break;
        }
    }

    @Override
    public void onNotificationEvent(NotifyCommand response) { }

    @Override
    public void onReadEvent(ReadCommand response) {
        // readHandler is whichever handler readFullSettings or readBasicSettings installed last.
        // When it is null, replies outside a read sequence are dropped.
        if (readHandler != null) {
            readHandler.onBleRead(response);
        }
    }

    @Override
    public void onWriteRequest(WriteCommand response) { }

    protected abstract boolean isAutoConnect();

    @Override
    public void onConnected() { }

    @Override
    public void onPodFound(Pod pod) {
        // In auto-connect mode only Pods whose button is pressed are listed, and the refresh
        // spinner stops once one is. Outside that mode every Pod is listed. Each found Pod is
        // queued for the next ping either way.
        if (!isAutoConnect() || pod.buttonPressed) {
            podAdapter.addOrUpdatePod(pod);
            refreshLayout.setRefreshing(false);
        }
        pendingPods.add(pod);
    }

    @Override
    public void onPodUpdated(Pod pod) {
        // Example in auto-connect mode: a listed Pod whose button is no longer pressed is removed
        // through onPodLost. An unlisted Pod with the button pressed is added through onPodFound.
        // A listed Pod that still qualifies only triggers a redraw.
        boolean autoConnect = isAutoConnect();
        if (autoConnect && !pod.buttonPressed) {
            if (podAdapter.containsPod(pod)) {
                onPodLost(pod);
            }
        } else {
            if (podAdapter.containsPod(pod)) {
                podAdapter.notifyDataSetChanged();
            } else {
                onPodFound(pod);
            }
        }
        // Runs in every branch, so the ping list holds this latest reading under its address even
        // when the Pod is not shown.
        replacePod(pod);
    }

    /**
     * Shows a "Reading Pod settings" progress dialog and queues reads of the full Pod settings.
     * @param address          the Bluetooth address of the chosen Midavik Pod.
     * @param readResponseHandler notified when reading has finished or failed; if null, the Pod home screen is opened
     * @see {@link io.midavik.pod.model.PodData}
     */
    protected void readFullSettings(String address, final ReadResultCallback readResponseHandler) {
        // The timeout is armed right after the dialog is shown. If the reads have not ended within
        // 20 s, the timeout dismisses the dialog and shows the failure toast, and the handler's
        // later result is then dropped.
        showProgressResource(R.string.Reading_Pod_settings);
        showTimeoutToast(R.string.Unable_to_read_settings);

        // Cleared first so that a Pod whose firmware number is 140 or lower, which never gets the
        // BUTTON_PRESS_ACTIVE read, keeps false rather than an earlier Pod's value in the shared
        // PodData.
        PodData.getInstance().setButtonPressActive(false);
        // The handler captures the current Pod now, so its callback reports this Pod even if
        // currentPod changes later.
        readHandler = new NormalReadHandler(super.getPodComponent(), readResponseHandler, getCurrentPod());

        super.getPodComponent().stopSync();
        // Each read carries a value object that decodes that characteristic. The handler takes the
        // bytes from it, or the string for StringValue reads.
        super.getPodComponent().enqueueCommands(
                new ReadCommand(address, GattUuids.CharacteristicId.OWNER_ID, new ByteArrayValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.DEVICE_NAME, new StringValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.OVERALL_RESET_COUNT, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.SHIPMENT_RESET_COUNT, new ByteValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.START_LOGGING_TIME, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.BATTERY_LEVEL, new ByteArrayValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.LOG_BYTE_COUNT, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.HUMIDITY_LOG_BYTE_COUNT, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.HUMIDITY, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TIME, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TIME_SPENT_COLD_ONBOARD_THERMISTOR, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TIME_SPENT_OVER_RH_THRESHOLD, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TIME_SPENT_UNDER_RH_THRESHOLD, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.LOG_PERIOD, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.GRACE_PERIOD_ALERT_AFTER, new IntValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.SI7021_CALIBRATION_DATA, new ByteArrayValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.HUMIDITY_LOG_TRIGGER, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.TEMPERATURE_LOG_TRIGGER, new ShortValue()),
                new ReadCommand(address, GattUuids.CharacteristicId.FIRMWARE_REVISION_NO, new StringValue())
        );
        // Only an active Pod gets the four extra reads. getCurrentPod() is dereferenced here, so
        // connectToPod has to run before this method.
        if (getCurrentPod().isActive()) {
            super.getPodComponent().enqueueCommands(
                    new ReadCommand(address, GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_LOGGING_TIME, new ShortValue()),
                    new ReadCommand(address, GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_NUMBER_RESTARTS, new ByteValue()),
                    new ReadCommand(address, GattUuids.CharacteristicId.POD_ONE_MAX_ACTIVE_MIN_TO_RESTART, new ShortValue()),
                    new ReadCommand(address, GattUuids.CharacteristicId.POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED, new ByteValue())
            );
        }
        // CALIBRATION_DATE is queued last, after the optional block, because NormalReadHandler
        // uses its reply as the point to finish or to queue the follow-up reads.
        super.getPodComponent().enqueueCommands(new ReadCommand(address, GattUuids.CharacteristicId.CALIBRATION_DATE, new IntValue()));
        // Nothing is sent until startSync.
        super.getPodComponent().startSync();
    }

    /**
     * Convenience method for showing a progress dialog.
     * @param stringId the resource ID of a string to describe the action underway
     */
    protected void showProgressResource(int stringId) {
        showProgress(getString(stringId));
    }

    /**
     * Convenience method for showing a progress dialog.
     * @param message a message to describe the action underway
     */
    protected void showProgress(String message) {
        // One dialog is created lazily and reused. Later calls only change its message, and a
        // dialog hidden by cancel is shown again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), null, message, false);
        } else {
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        Logger.info(TAG, "Showing progress dialog with message: " + message);
    }

    @Override
    public void onPodLost(Pod pod) {
        // Removes the Pod from the visible list only. pendingPods keeps it for the next ping.
        podAdapter.removePod(pod);
        if (podAdapter.isEmpty()) {
        }
    }

    @Override
    public void onServicesDiscovered() {
        Logger.info(TAG, "onGattServicesDiscovered pod connected? " + isPodConnected());
        // A Pod that is connected when its services are discovered resets the count, so the next
        // connectToPod shows "Connecting to" again.
        if (isPodConnected()) {
            connectAttempts = 0;
        }
    }

    protected void showTimeoutToast(int resourceId) {
        // 20000 ms, so every step that uses this gives up after 20 s.
        showDelayedToast(resourceId, 20000);
    }

    /**
     * Every call counts one attempt, and the first attempt shows "Connecting to". If the Pod is
     * already connected, this waits for service discovery under a 20 s timeout. Calls 1 to 3 drop
     * any connection and reconnect. The 4th call gives up and resets the counter. resetConnection
     * also zeroes the counter, as does service discovery while connected.
     */
    protected void connectToPod(Pod pod) {
        currentPod = pod;
        connectAttempts++;

        // Example: the first call shows "Connecting to" plus the tag name. The second call passes
        // 2 and the tag name to the Attempt_s_to string.
        String progressMessage = connectAttempts <= 1 ?
                String.format(getString(R.string.Connecting_to_s), pod.getTagName())
                : String.format(getString(R.string.Attempt_s_to), connectAttempts, pod.getTagName());

        connectDialog.setMessage(progressMessage);
        Logger.info(TAG, "connectToPod connected? " + super.getPodComponent().isPodReady(pod) + " | " + progressMessage);
        // A ready Pod is not reconnected. The method waits for onServicesDiscovered, and if
        // discovery does not arrive within 20 s the timeout disconnects through resetConnection.
        if (super.getPodComponent().isPodReady(pod)) {
            showProgressResource(R.string.Discovering_Pod_services);
            showTimeoutToast(R.string.Unable_to_discover_Pod_services);
        } else if (connectAttempts <= 3) {
            // Any existing link is dropped before connecting, and the tracker's progress advances
            // by one per attempt.
            super.getPodComponent().disconnect();
            connectDialog.incrementProgress();
            super.getPodComponent().connectPod(pod);
        } else {
            DialogHelper.showMessage(getActivity(), getString(R.string.Unable_to_connect), getString(R.string.Error));
            resetConnection();
        }
    }

    protected void showDelayedToast(final int resourceId, long delay) {
        // Clearing first keeps at most one timeout pending, so a newer step replaces the older
        // step's timer.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The toast appears only if a progress dialog was still showing. If a read handler
                // already dismissed it, the timeout does nothing.
                if (dismissProgressDialog()) {
                    Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT).show();
                    // Only the discovery timeout disconnects. The flag is cleared first so that
                    // the disconnect it causes does not raise the Connection dropped dialog.
                    if (resourceId == R.string.Unable_to_discover_Pod_services) {
                        connectionDropAllowed = false;
                        resetConnection();
                    }
                }
            }
        }, delay);
    }

    /**
     * Returns the component's isConnected() result. When false, the adapter is emptied and the
     * status text shown; when true, the text is hidden and the list is left as it is. onResume
     * starts scanning only on true.
     */
    protected boolean updateEmptyState() {
        boolean bluetoothEnabled = super.getPodComponent().isConnected();
        if (bluetoothEnabled) {
            statusText.setVisibility(View.INVISIBLE);
        } else {
            podAdapter.setPods(null);
            statusText.setVisibility(View.VISIBLE);
        }
        return bluetoothEnabled;
    }

    protected boolean isPodConnected() {
        // Checks the Pod last passed to connectToPod.
        return super.getPodComponent().isPodReady(getCurrentPod());
    }

    protected void resetConnection() {
        // Zeroing the count makes the next connectToPod start again at "Connecting to", with three
        // reconnects available.
        connectAttempts = 0;
        super.getPodComponent().disconnect();
    }

    protected boolean dismissProgressDialog() {
        // Returns true only when it hid a showing dialog. The read handlers and the timeout both
        // check this result, so whichever runs first acts and the other finds nothing to dismiss.
        boolean dismissed = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            dismissed = true;
            Logger.info(TAG, "Dismissed progress dialog");
        } else {
            Logger.info(TAG, "dismissProgressDialog progress dialog is either null (" + (progressDialog == null) + ") or not showing (" +
                    (progressDialog == null ? "--" : !progressDialog.isShowing()) + ")");
        }
        return dismissed;
    }

    @Override
    public void onDisconnected() {
        // A disconnect raises the Connection dropped dialog unless the flag was cleared
        // beforehand. That happens after a discovery timeout, a cancelled connect, or in the first
        // second after onResume. Sync is stopped before the dialog is posted to the UI thread.
        if (connectionDropAllowed) {
            super.getPodComponent().stopSync();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(getActivity(), getString(R.string.Please_ensure_you_are), getString(R.string.Connection_Dropped), false, null);
                }
            });
        }
        // Reset after every disconnect, so each clearing of the flag silences only the next
        // disconnect.
        connectionDropAllowed = true;
    }

    /**
     * Shared by onDisconnected, the discovery timeout, the connect dialog's cancel listener and
     * onResume. It is visible within the package.
     */
    boolean connectionDropAllowed = true;

    public Pod getCurrentPod() {
        return currentPod;
    }

    protected void cancelTimeouts() {
        // Drops the pending timeout, if any. It is called when a read sequence finishes so that
        // its failure toast does not fire later.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles replies for readBasicSettings and stores each known characteristic in PodData.
     * Replies for other characteristics are ignored.
     */
    private class SettingsReadHandler implements BleReadListener {

        private ReadResultCallback readCompleted;

        public SettingsReadHandler(ReadResultCallback readCompleted) {
            this.readCompleted = readCompleted;
        }

        @Override
        public void onBleRead(ReadCommand response) {
            if (response.getSuccess()) {
                if (response.matchesCharacteristic(GattUuids.CharacteristicId.OVERALL_RESET_COUNT)) {
                    PodData.getInstance().setOverallResetCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.OWNER_ID)) {
                    PodData.getInstance().setOwnerIds(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.SHIPMENT_RESET_COUNT)) {
                    PodData.getInstance().setShipmentResetCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.BATTERY_LEVEL)) {
                    PodData.getInstance().setBatteryLevel(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.SI7021_CALIBRATION_DATA)) {
                    PodData.getInstance().setCoefficients(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.FIRMWARE_REVISION_NO)) {
                    PodData.getInstance().setFirmwareVersion(((StringValue) response.getFormat()).getStringValue());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.CALIBRATION_DATE)) {
                    PodData.getInstance().setCalibrationDate(response.getFormat().getBytes());
                    Logger.debug(TAG, "readData " + PodData.getInstance());

                    // The tracker is reset before reporting. The callback and cancelTimeouts run
                    // only when the dialog was still up; otherwise the timeout has already
                    // dismissed it and shown its toast.
                    connectDialog.reset();
                    if (dismissProgressDialog()) {
                        if (readCompleted != null) {
                            readCompleted.onResult(true, currentPod);
                        }
                        cancelTimeouts();
                    }
                    // Cleared in both cases so onReadEvent drops any further replies.
                    readHandler = null;
                }
            } else {
                // read failed: as on success, the tracker is reset and only a read whose dialog was
                // still up is reported; later replies are dropped. The timeout is cancelled.
                connectDialog.reset();
                if (dismissProgressDialog() && readCompleted != null) {
                    readCompleted.onResult(false, currentPod);
                }
                cancelTimeouts();
                readHandler = null;
            }
        }
    }

    /**
     * Handles replies for readFullSettings and writes each one into the PodData singleton. The
     * sequence ends on CALIBRATION_DATE or, for firmware number 140 or above, on ACTIVATION_TIME.
     */
    private class NormalReadHandler implements BleReadListener {

        /**
         * Kept from construction so that follow-up reads go to the same component.
         */
        private PodBluetoothController bluetoothComponent;
        private ReadResultCallback callback;
        /**
         * Hides the fragment's currentPod and holds the Pod captured when readFullSettings ran.
         */
        private Pod currentPod;

        public NormalReadHandler(PodBluetoothController bluetoothComponent, ReadResultCallback callback, Pod currentPod) {
            this.bluetoothComponent = bluetoothComponent;
            this.callback = callback;
            this.currentPod = currentPod;
        }

        /**
         * The callback, or the Pod home screen when there is no callback, only runs if the
         * progress dialog was still showing. If the timeout toast already dismissed it, the result
         * is dropped. readHandler is cleared either way, so onReadEvent ignores any later
         * replies.
         */
        private void notifyResult(boolean success) {
            if (dismissProgressDialog()) {
                if (callback != null) {
                    callback.onResult(success, currentPod);
                } else {
                    startActivity(PodHomeActivity.createIntent(getActivity(), currentPod));
                }
            }
            readHandler = null;
        }

        @Override
        public void onBleRead(ReadCommand response) {
            Logger.debug(TAG, "onNormalBleRead: " + response);
            if (response.getSuccess()) {
                if (response.matchesCharacteristic(GattUuids.CharacteristicId.DEVICE_NAME)) {
                    PodData.getInstance().setDeviceName(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.OVERALL_RESET_COUNT)) {
                    PodData.getInstance().setOverallResetCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.SHIPMENT_RESET_COUNT)) {
                    PodData.getInstance().setShipmentResetCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.START_LOGGING_TIME)) {
                    PodData.getInstance().setStartLoggingTime(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.ACTIVATION_TIME)) {
                    PodData.getInstance().setActivationTime(response.getFormat().getBytes());
                    notifyResult(true);
                    cancelTimeouts();
                    Logger.debug(TAG, "standardBleRead " + PodData.getInstance());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.BATTERY_LEVEL)) {
                    PodData.getInstance().setBatteryLevel(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.LOG_BYTE_COUNT)) {
                    PodData.getInstance().setLogByteCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.HUMIDITY_LOG_BYTE_COUNT)) {
                    PodData.getInstance().setHumidityLogByteCount(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.CURRENT_BOARD_TEMPERATURE)) {
                    PodData.getInstance().setCurrentBoardTemperature(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.HUMIDITY)) {
                    PodData.getInstance().setCurrentHumidity(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TIME)) {
                    PodData.getInstance().setCurrentTime(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TIME_SPENT_HOT_FOR_ON_BOARD_THERMISTOR)) {
                    PodData.getInstance().setTimeSpentHotTemp(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TIME_SPENT_COLD_ONBOARD_THERMISTOR)) {
                    PodData.getInstance().setTimeSpentColdTemp(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TIME_SPENT_OVER_RH_THRESHOLD)) {
                    PodData.getInstance().setTimeOverThresholdRh(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TIME_SPENT_UNDER_RH_THRESHOLD)) {
                    PodData.getInstance().setTimeUnderThresholdRh(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.BUTTON_PRESS_ACTIVE)) {
                    PodData.getInstance().setButtonPressActive(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.LOG_PERIOD)) {
                    PodData.getInstance().setLoggingInterval(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.GRACE_PERIOD_ALERT_AFTER)) {
                    PodData.getInstance().setGracePeriod(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.MINIMUM_TEMPERATURE_THRESHOLD__FOR_BOARD)) {
                    PodData.getInstance().setMinimumTempThreshold(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.MAXIMUM_TEMPERATURE_THRESHOLD_FOR_BOARD)) {
                    PodData.getInstance().setMaximumTempThreshold(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.MINIMUM_HUMIDITY_THRESHOLD)) {
                    PodData.getInstance().setMinimumHumidThreshold(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.MAXIMUM_HUMIDITY_THRESHOLD)) {
                    PodData.getInstance().setMaximumHumidThreshold(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.SI7021_CALIBRATION_DATA)) {
                    PodData.getInstance().setCoefficients(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.HUMIDITY_LOG_TRIGGER)) {
                    PodData.getInstance().setHumidityLogTrigger(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.TEMPERATURE_LOG_TRIGGER)) {
                    PodData.getInstance().setTemperatureLogTrigger(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.FIRMWARE_REVISION_NO)) {
                    PodData.getInstance().setFirmwareVersion(((StringValue) response.getFormat()).getStringValue());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_LOGGING_TIME)) {
                    PodData.getInstance().setCumulativeLoggingMinutes(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.POD_ONE_CUMULATIVE_NUMBER_RESTARTS)) {
                    PodData.getInstance().setDeviceFlag(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.POD_ONE_MAX_ACTIVE_MIN_TO_RESTART)) {
                    PodData.getInstance().setDeviceStatus(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.POD_ONE_MAX_NUMBER_OF_RESTARTS_ALLOWED)) {
                    PodData.getInstance().setDeviceMode(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.OWNER_ID)) {
                    PodData.getInstance().setOwnerIds(response.getFormat().getBytes());
                } else if (response.matchesCharacteristic(GattUuids.CharacteristicId.CALIBRATION_DATE)) {
                    PodData.getInstance().setCalibrationDate(response.getFormat().getBytes());
                    // Example by firmware number: 139 finishes here. 140 queues ACTIVATION_TIME
                    // only. 141 queues BUTTON_PRESS_ACTIVE reads before ACTIVATION_TIME. The
                    // follow-up reads start with startSync, and the result waits for the
                    // ACTIVATION_TIME reply.
                    if (PodData.getInstance().getFirmwareVersionInt() >= 140) {
                        if (PodData.getInstance().getFirmwareVersionInt() > 140) {
                            bluetoothComponent.enqueueCommands(new ReadCommand(response.getMacAddress(), GattUuids.CharacteristicId.BUTTON_PRESS_ACTIVE, new ByteValue()));
                            bluetoothComponent.enqueueCommands(new ReadCommand(response.getMacAddress(), GattUuids.CharacteristicId.BUTTON_PRESS_ACTIVE, new ByteValue()));
                        }
                        bluetoothComponent.enqueueCommands(new ReadCommand(response.getMacAddress(), GattUuids.CharacteristicId.ACTIVATION_TIME, new IntValue()));
                        bluetoothComponent.startSync();
                    } else {
                        notifyResult(true);
                        cancelTimeouts();
                        Logger.debug(TAG, "standardBleRead " + PodData.getInstance());
                    }
                }
            } else {
                // read failed: notify the callback
                notifyResult(false);
            }
        }
    }

    /**
     * Shows a "Reading Pod settings" progress dialog and queues reads of the basic Pod settings.
     * @param macAddress the Bluetooth MAC address of the Pod
     * @param readResponseHandler notified when reading has finished or failed
     * @see {@link io.midavik.pod.model.PodData}
     */
    protected void readBasicSettings(String macAddress, final ReadResultCallback readResponseHandler) {
        // SettingsReadHandler takes the replies. The 20 s timeout and the dialog work as in
        // readFullSettings, and the result is reported when the CALIBRATION_DATE reply arrives or
        // a read fails.
        showProgressResource(R.string.Reading_Pod_settings);
        showTimeoutToast(R.string.Unable_to_read_settings);

        readHandler = new SettingsReadHandler(readResponseHandler);

        super.getPodComponent().enqueueCommands(
                new ReadCommand(macAddress, GattUuids.CharacteristicId.OWNER_ID, new ByteArrayValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.OVERALL_RESET_COUNT, new ShortValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.SHIPMENT_RESET_COUNT, new ByteValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.BATTERY_LEVEL, new ByteValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.SI7021_CALIBRATION_DATA, new ByteArrayValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.FIRMWARE_REVISION_NO, new StringValue()),
                new ReadCommand(macAddress, GattUuids.CharacteristicId.CALIBRATION_DATE, new IntValue())
        );
        super.getPodComponent().startSync();
    }

    /**
     * Sends one cloud sync carrying every Pod in pendingPods and then empties the list. With no
     * activity attached nothing happens, and an empty list only logs a warning.
     */
    protected void pingInBackground() {
        if (getActivity() != null) {
            if (pendingPods.size() < 1) {
                Log.w(TAG, "pingInBackground NOT SENT pods=" + pendingPods + ", count=" + (pendingPods == null ? 0 : pendingPods.size()));
            } else {
                CloudSyncTask syncTask = new CloudSyncTask(getActivity());
                syncTask.setCallback(new ApiResponse.Callback() {
                    @Override
                    public void onResult(boolean success, Object result, int errorCode) {
                        // A successful sync zeroes the shared failure count that PingListener also
                        // raises.
                        if (success) {
                            pingFailureCount = 0;
                        } else {
                            pingFailureCount++;
                        }
                    }
                });
                // Deferred requests go to PingListener, which counts failed pings and shows the
                // network dialogs.
                syncTask.getApiClient().setOfflineHandler(pingListener);
                // No progress view is set, so the ping runs without visible UI.
                syncTask.setProgressView(null);

                PodInfo infos[] = new PodInfo[pendingPods.size()];
                for (int i = 0; i < infos.length; i++) {
                    Pod pod = pendingPods.get(i);
                    List<Sensor> sensorList = new ArrayList<Sensor>();
                    // Every Pod reports sensor 1 with its temperature. Sensor 3 with humidity is
                    // added only for designators A or C.
                    sensorList.add(new Sensor(1, false, pod.temperature, 0f, 0f, 0f, null, 0f, 0f, 0f, new JSONArray()));
                    if (pod.isDesignatorAOrC()) {
                        sensorList.add(new Sensor(3, false, pod.humidity, 0f, 0f, 0f, null, 0f, 0f, 0f, new JSONArray()));
                    }

                    // Calendar milliseconds count from the epoch whatever the zone, so dividing by
                    // 1000 gives whole seconds: 5250 ms becomes 5. The same value is passed for
                    // both time fields.
                    long timestamp = Calendar.getInstance(TimeZoneProvider.getZone()).getTimeInMillis() / 1000;
                    // Uses the last known latitude and longitude, or 0 if no fix has arrived.
                    PodInfo info = new PodInfo(userRecord, pod.trackingId,
                            2, timestamp, timestamp, latitude, longitude,
                            pod.getTagName(), null, pod.getPodDesignatorNumber(), 0, 0, pod.address,
                            Sensor.toJsonArray(sensorList, 2),
                            new JSONArray(), null);
                    info.setAlerts(Alert.createAlerts(pod));

                    infos[i] = info;
                }
                syncTask.syncPods(infos);
                // Cleared right after sending, whatever the result, so a Pod is reported again
                // only after it is found or updated again.
                pendingPods.clear();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Check for Bluetooth support in the first place
        if (!super.getPodComponent().isBluetoothLeSupported()) {
            // The dialog's button finishes the host activity, since nothing on this screen works
            // without Bluetooth LE.
            DialogHelper.showMessage(getActivity(), getString(R.string.Device_does_not_support_Bluetooth), null, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            // connectDialog exists only when Bluetooth is supported.
            connectDialog = new ProgressTracker(DialogHelper.createProgressDialog(getActivity(), getString(R.string.app_name)));
            // Cancelling the connect dialog drops the link without the Connection dropped dialog,
            // because the flag stops onDisconnected from showing it. The attempt count is also
            // zeroed.
            connectDialog.setCancelListener(new ProgressTracker.CancelListener() {
                @Override
                public void onCancel() {
                    connectionDropAllowed = false;
                    resetConnection();
                }
            });
            connectDialog.setProgressListener(new ProgressTracker.ProgressListener() {
                @Override
                public void onProgress(int remainingAttempts) {
                    // A negative remaining count calls connectToPod again for the same Pod, which
                    // counts as another attempt toward the limit of 3 reconnects.
                    if (remainingAttempts < 0) {
                        connectToPod(currentPod);
                    }
                }
            });

            // Checked once here. A later STATE_ON event starts scanning through
            // onAdapterStateChanged.
            if (!super.getPodComponent().isConnected()) {
                DialogHelper.showMessage(getActivity(), getString(R.string.Unable_to_turn_ON), "");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any Button click, including the ping error dialog's, lets PingListener count failures
        // again; other views change nothing.
        if (v instanceof Button) {
            suppressPingError = false;
        }
    }

    /**
     * Installed as the offline handler for each ping's ApiClient.
     */
    private class PingListener implements ApiClient.OfflineListener {

        @Override
        public void onRequestDeferred(int requestId, ApiClient forClient) {
            // Pings (id 2) are counted. Every third count, such as 3, 6 or 9, shows the ping
            // error dialog and stops counting until a Button is clicked. The dialog's listener is
            // this fragment, so its button resumes counting through onClick.
            if (requestId == 2) {
                if (!suppressPingError) {
                    pingFailureCount++;
                    // every third failed ping shows the error dialog
                    if (pingFailureCount % 3 == 0) {
                        suppressPingError = true;
                        DialogHelper.showMessage(getActivity(), getString(R.string.ping_error_description), getString(R.string.Error), false, PodConnectFragment.this);
                    }
                }
            } else if (!networkErrorShown.getAndSet(true)) {
                DialogHelper.showMessage(getActivity(), getString(R.string.No_internet_connection), getString(R.string.Network_erro));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error flag and listeners are created before any ping can run. Any existing Pod link
        // is dropped so the screen starts disconnected.
        networkErrorShown = new AtomicBoolean(false);
        pingListener = new PingListener();
        locationUpdater = new LocationUpdater();
        super.getPodComponent().disconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops Bluetooth events from reaching a paused fragment. Scanning
        // stops and the progress dialog is dismissed as well.
        super.getPodComponent().removeListener(this);
        super.getPodComponent().stopScan();
        dismissProgressDialog();
        // Without Bluetooth support there is no tracker.
        if (connectDialog != null) {
            connectDialog.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is always registered, so Bluetooth turning on starts the scan later;
        // scanning starts now only while Bluetooth is on.
        super.getPodComponent().addListener(this);
        if (updateEmptyState()) {
            super.getPodComponent().startScan();
        }
        login = new Login(getActivity());
        // A disconnect within the first 1000 ms after resuming does not show Connection dropped.
        // The runnable uses its own Handler, so cancelTimeouts does not remove it.
        connectionDropAllowed = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PodConnectFragment.this.connectionDropAllowed = true;
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tracker is created once and kept across stop and start, and updates go to
        // LocationUpdater.
        if (locationProvider == null) {
            locationProvider = new LocationTracker(getActivity());
        }
        locationProvider.startUsingLocation(1, locationUpdater);
        if (locationProvider.isLocationAvailable()) {
            Location location = locationProvider.getLocation(true);
            // A fix of exactly 0, 0 is treated as no fix, so the previous values are kept.
            if (0 != location.getLatitude() || 0 != location.getLongitude()) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
    }

    @Override
    public void onStop() {
        // Stops the updates that onStart began; the null check covers a stop without a start.
        if (locationProvider != null) {
            locationProvider.stopUsingLocation(locationUpdater);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // userRecord and homeControls are set only when the host is a UserHomeActivity.
        // homeControls is used below without a check, so this view expects that host.
        UserHomeActivity parent = getActivity() instanceof UserHomeActivity ? (UserHomeActivity) getActivity() : null;
        if (parent != null) {
            userRecord = parent.getCurrentUser();
            homeControls = parent.getUserHeader();
        }

        podAdapter = new NearbyPodsAdapter(getActivity());
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Nearby_Pods);
        // Hidden until updateEmptyState finds the component not connected.
        statusText = (TextView) view.findViewById(R.id.bt_status_tv);
        statusText.setVisibility(View.INVISIBLE);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh_srl);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPods();
            }
        });
        homeControls.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPods();
            }
        });

        listView = (ListView) view.findViewById(R.id.generic_lv);
        listView.setAdapter(podAdapter);
    }

    /**
     * Keeps latitude and longitude current for pings and, unlike onStart, also accepts 0, 0. The
     * other callbacks are ignored.
     */
    private class LocationUpdater implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    /**
     * Implemented by the two read handlers. onReadEvent forwards each reply to the one installed
     * in readHandler.
     */
    private interface BleReadListener {

        void onBleRead(ReadCommand response);
    }

    /**
     * success is false when a read failed, and from is the Pod captured for the read. It is called
     * only while the progress dialog was still showing.
     */
    public interface ReadResultCallback {

        void onResult(boolean success, Pod from);
    }
}
