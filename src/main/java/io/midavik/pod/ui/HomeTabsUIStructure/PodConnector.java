/*
 * Connects to a single Pod over the application's BLE controller and reads its settings, passing
 * controller events on to an optional connection listener and operation listener. connectToPod
 * counts attempts and reconnects at most three times. The ProgressTracker's cancel and
 * negative-progress callbacks cancel or retry the connection. readSettings shows progress,
 * schedules a 20-second timeout toast, installs a SettingsReader and queues seven characteristic
 * reads. The reader stores each value in the PodData singleton and finishes on the calibration
 * date read. Whether the progress dialog is still showing decides whether a late success or a
 * timeout toast is reported.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.CharacteristicData;
import io.midavik.pod.bluetooth.command.ConnectionError;
import io.midavik.pod.bluetooth.command.GattUuids.CharacteristicId;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.ReadCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.bluetooth.value.ByteArrayValue;
import io.midavik.pod.bluetooth.value.ByteValue;
import io.midavik.pod.bluetooth.value.IntValue;
import io.midavik.pod.bluetooth.value.ShortValue;
import io.midavik.pod.bluetooth.value.StringValue;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.ProgressTracker;

//Handles connecting to Pods and reading their settings once connected
public class PodConnector implements BleEventListener
{
    private static final String TAG = PodConnector.class.getSimpleName();
    /**
     * Created on the thread that builds the connector and bound to its looper; it is used only for
     * the delayed timeout toasts.
     */
    private Handler handler = new Handler();
    /**
     * Connection-phase progress: advanced once for each real connect attempt and reset after the
     * settings are read.
     */
    public ProgressTracker connectionDialog;
    /**
     * Created on the first showProgress call and reused afterwards, so later calls only change its
     * message.
     */
    private ProgressDialog progressDialog;
    
    public Login login;
    
    /**
     * Set by connectToPod. The tracker's retry callback reconnects to it, and the settings
     * listener receives it.
     */
    public Pod currentPod;
    private PodBluetoothController mBleController;
    private android.support.v7.app.AppCompatActivity mActivity;

    private PodConnectionListener connectionListener;
    private OperationListener readListener;
    private PodOperationListener operationListener;
    /**
     * Number of connectToPod calls since the last reset. cancelConnection resets it, and so does a
     * service discovery when the current pod is ready.
     */
    private int connectAttempts = 0;
    
    public PodConnector(android.support.v7.app.AppCompatActivity activity) {
        mActivity = activity;
        initialize();
    }

    private void initialize() {
        // The cast requires the hosting activity's Application object to be MidavikApplication.
        mBleController = ((MidavikApplication) mActivity.getApplication()).asBleController();
        login = new Login(mActivity);

        connectionDialog = new ProgressTracker(DialogHelper.createProgressDialog(mActivity, mActivity.getString(R.string.app_name)));
        connectionDialog.setCancelListener(new ProgressTracker.CancelListener(){
            @Override
            public void onCancel() {
                cancelConnection();
            }

        });
        connectionDialog.setProgressListener(new ProgressTracker.ProgressListener(){
            @Override
            public void onProgress(int progress) {
                // A negative progress value is treated as a retry signal. connectToPod then
                // increments the attempt count, so retries stop after the fourth call.
                if (progress < 0) {
                    connectToPod(currentPod);
                }
            }
        });
    }
    
    public void cancelConnection() {
        // Resetting the count means the next connectToPod call is treated as a first attempt
        // again.
        connectAttempts = 0;
        mBleController.disconnect();
    }
    
    @Override
    public void onAdapterStateChanged(int state) {
        // Only the ON transition matters: the progress dialog is closed and scanning resumes.
        if (state == BluetoothAdapter.STATE_ON){
            dismissProgressDialog();
            mBleController.startScan();
        }
    }
    
    public void showToastAfter(final int message, long millis) {
        // Clears every pending runnable on this handler, so only the most recently scheduled toast
        // can fire.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The toast appears only if the progress dialog was still up, meaning the
                // operation had not finished. Dismissing the dialog is both the check and the
                // cleanup.
                if (dismissProgressDialog()) {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    // A service-discovery timeout also drops the connection and resets the attempt
                    // count.
                    if (message == R.string.Unable_to_discover_Pod_services) {
                        cancelConnection();
                    }
                }
            }}, millis);
    }
    
    // [BleEventListener]
    
    @Override
    public void onBluetoothError(ConnectionError event) {
        // This error is the only one that gets a dialog; every other ConnectionError is ignored
        // here.
        if (event.equals(ConnectionError.BLUETOOTH_CANNOT_BE_ENABLED)) {
            DialogHelper.showMessage(mActivity, mActivity.getString(R.string.Unable_to_turn_ON), "");
        }
    }

    @Override
    public void onCommandEvent(CharacteristicData event) {
    }
    
    @Override
    public void onConnected() {
    }

    @Override
    public void onReadEvent(ReadCommand event) {
        // Each read result goes to both the internal settings reader and the external operation
        // listener, when they are set.
        if (readListener != null) {
            readListener.onResult(event);
        }
        if (operationListener != null) {
            operationListener.onOperationResult(event);
        }
    }
    
    @Override
    public void onDisconnected() {
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
    }

    @Override
    public void onNotificationEvent(NotifyCommand event) {
    }
    
    @Override
    public void onPodUpdated(Pod pod) {
        // A pod update is reported to the connection listener as the pod being connected.
        if (connectionListener != null) {
            connectionListener.onPodConnected(pod);
        }
    }
    
    @Override
    public void onPodFound(Pod pod) {
        if (connectionListener != null) {
            connectionListener.onPodFound(pod);
        }
    }
    
    @Override
    public void onPodLost(Pod pod) {
        if (connectionListener != null) {
            connectionListener.onPodDisconnected(pod);
        }
    }
    
    @Override
    public void onServicesDiscovered() {
        Logger.info(TAG, "onGattServicesDiscovered pod connected? " + isPodConnected());
        // The attempt counter is reset only when the controller reports the current pod as ready.
        if (isPodConnected()) {
            connectAttempts = 0;
        }
        if (connectionListener != null) {
            connectionListener.onServicesDiscovered();
        }
    }
    
    @Override
    public void onWriteRequest(WriteCommand event) {
        if (operationListener != null) {
            operationListener.onNotification(event);
        }
    }

    // [/BleEventListener]
    
    /**
     * Sets the listener for low-level connection events.
     * 
     * @param listener object to receive connection updates
     */
    public void setConnectionListener(PodConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Sets the listener for operation-specific events.
     * 
     * @param listener object to receive operation results
     */
    public void setOperationListener(PodOperationListener listener) {
        operationListener = listener;
    }

    /**
     * Shows a progress display with the specified message, updating the message if one exists.
     * 
     * @param message message to show
     */
    public void showProgress(String message) {
        // ProgressDialog.show both creates and displays the dialog; a dialog that already exists
        // only gets its message updated.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mActivity, null, message, false);
        } else {
            progressDialog.setMessage(message);
        }
        // Shows the dialog again if it was cancelled earlier by dismissProgressDialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        Logger.info(TAG, "Showing progress dialog with message: " + message);
    }
    
    public void showProgressResource(int resId) {
        showProgress(mActivity.getString(resId));
    }
    
    /**
     * Handles the reads queued by readSettings: each successful result is stored in PodData, and
     * the first failure ends the read with a failure report.
     */
    private class SettingsReader implements OperationListener {
        private SettingsReadListener listener;
        
        public SettingsReader(SettingsReadListener l) {
            this.listener = l;
        }
        
        @Override
        public void onResult(ReadCommand event) {
            // A failed read reports failure at once, whichever characteristic it was for.
            if (event.getSuccess()) {
                if (event.matchesCharacteristic(CharacteristicId.OVERALL_RESET_COUNT)) {
                    PodData.getInstance().setOverallResetCount(event.getFormat().getBytes());
                } else if (event.matchesCharacteristic(CharacteristicId.SHIPMENT_RESET_COUNT)) {
                    PodData.getInstance().setShipmentResetCount(event.getFormat().getBytes());
                } else if (event.matchesCharacteristic(CharacteristicId.BATTERY_LEVEL)) {
                    PodData.getInstance().setBatteryLevel(event.getFormat().getBytes());
                } else if (event.matchesCharacteristic(CharacteristicId.SI7021_CALIBRATION_DATA)) {
                    PodData.getInstance().setCoefficients(event.getFormat().getBytes());
                } else if (event.matchesCharacteristic(CharacteristicId.OWNER_ID)) {
                    PodData.getInstance().setOwnerIds(event.getFormat().getBytes());
                } else if (event.matchesCharacteristic(CharacteristicId.FIRMWARE_REVISION_NO)) {
                    PodData.getInstance().setFirmwareVersion(((StringValue)event.getFormat()).getStringValue());
                } else if (event.matchesCharacteristic(CharacteristicId.CALIBRATION_DATE)) {
                    PodData.getInstance().setCalibrationDate(event.getFormat().getBytes());
                    Logger.debug(TAG, "readData " + PodData.getInstance());
                    connectionDialog.reset();
                    // Success is reported only if the dialog was still showing. If the 20-second
                    // timeout has already dismissed it and shown its toast, a later calibration
                    // result skips onSettingsRead(true).
                    if (dismissProgressDialog()) {
                        if (listener != null) {
                            listener.onSettingsRead(true, currentPod);
                        }
                        cancelPendingToasts();
                    }
                    // Detaches the reader so later read events reach only the operation listener.
                    readListener = null;
                }
            } else {
                dismissProgressDialog();
                if (listener != null) {
                    listener.onSettingsRead(false, currentPod);
                }
                cancelPendingToasts();
            }
        }
    }

    /**
     * Interface for representing low-level connection events.
     *
     */
    public interface PodConnectionListener {
        public void onPodFound(Pod pod);
        public void onPodConnected(Pod pod);
        public void onPodDisconnected(Pod pod);
        public void onServicesDiscovered();
        public void onDisconnected();
    }

    /**
     * Interface for receiving read results and write events from the Pod.
     *
     */
    public interface PodOperationListener {
        public void onOperationResult(ReadCommand command);
        public void onNotification(WriteCommand command);
    }

    /**
     * Internal interface for receiving read command results.
     *
     */
    private static interface OperationListener {
        public void onResult(ReadCommand command);
    }

    /**
     * Interface for notifying listeners that the settings have been read.
     *
     */
    public static interface SettingsReadListener {
        public void onSettingsRead(boolean success, Pod pod);
    }

    public Pod getPod() {
        return currentPod;
    }
    
    /**
     * Example: the first call sets the count to 1 and shows the "Connecting to" message. The
     * second and third calls show the attempt number. If the pod is not ready, each of these drops
     * any existing link and connects again. The fourth call shows the error dialog and resets the
     * count to 0.
     */
    public void connectToPod(Pod pod) {
        currentPod = pod;

        connectAttempts++;
        String message;
        if (connectAttempts <= 1) {
            message = String.format(mActivity.getString(R.string.Connecting_to_s), pod.getTagName());
        } else {
            message = String.format(mActivity.getString(R.string.Attempt_s_to), connectAttempts, pod.getTagName());
        }
        
        connectionDialog.setMessage(message);
        Logger.info(TAG, "connectToPod connected? " + mBleController.isPodReady(pod) + " | " + message);

        // When the link is already up, nothing reconnects; the code waits for service discovery
        // with a timeout toast.
        if (mBleController.isPodReady(pod)){
            showProgressResource(R.string.Discovering_Pod_services);
            showErrorAfterTimeout(R.string.Unable_to_discover_Pod_services);
        }
        else if (connectAttempts <= 3){
            // Drops any current link before connecting, so only one connection attempt is active.
            mBleController.disconnect();
            connectionDialog.incrementProgress();
            mBleController.connectPod(pod);
        }
        else{
            DialogHelper.showMessage(mActivity, mActivity.getString(R.string.Unable_to_connect), mActivity.getString(R.string.Error));
            cancelConnection();
        }
    }
    
    public boolean isPodConnected() {
        return mBleController.isPodReady(currentPod);
    }
    
    public void cancelPendingToasts() {
        handler.removeCallbacksAndMessages(null);
    }
    
    public void readSettings(String address, SettingsReadListener listener) {
        // The dialog and timeout are set up before the reads are queued. SettingsReader reports
        // success only if it can still dismiss this dialog.
        showProgressResource(R.string.Reading_Pod_settings);
        showErrorAfterTimeout(R.string.Unable_to_read_settings);
        readListener = new SettingsReader(listener);
        // Every value type is read back through getBytes except the firmware revision, which
        // SettingsReader casts to StringValue, so that read must keep using StringValue.
        mBleController.enqueueCommands(
                new ReadCommand(address, CharacteristicId.OVERALL_RESET_COUNT, new ShortValue()),
                new ReadCommand(address, CharacteristicId.SHIPMENT_RESET_COUNT, new ByteValue()),
                new ReadCommand(address, CharacteristicId.BATTERY_LEVEL, new ByteValue()),
                new ReadCommand(address, CharacteristicId.SI7021_CALIBRATION_DATA, new ByteArrayValue()),
                new ReadCommand(address, CharacteristicId.FIRMWARE_REVISION_NO, new StringValue()),
                new ReadCommand(address, CharacteristicId.OWNER_ID, new IntValue()),
                new ReadCommand(address, CharacteristicId.CALIBRATION_DATE, new IntValue()));
        mBleController.startSync();
    }
    
    /**
     * Returns true only when a dialog existed and was showing. Callers use that result to tell
     * whether the operation was still pending.
     */
    public boolean dismissProgressDialog() {
        boolean found = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            found = true;
            Logger.info(TAG, "Dismissed progress dialog");
        } else {
            Logger.info(TAG, "dismissProgressDialog progress dialog is either null (" 
                    + (progressDialog == null) + ") or not showing (" 
                    + ((progressDialog == null) ? "--" : !progressDialog.isShowing()) + ")");
        }
        return (found);
    }
    
    public void showErrorAfterTimeout(int messageId) {
        // Shows the message if the progress dialog is still up after 20 seconds
        showToastAfter(messageId, 20000L);
    }
}
