/*
 * Shows nearby pods and runs the connect flow for a tapped ACTIVE pod. The flow: reset the
 * connection, connect, then on service discovery write 1 to STOP_LOGGING. A successful write of 1
 * triggers a full settings read, and a successful read opens the pod home screen with request code
 * 2222 if the app is allowed. While autoSyncEnabled or guest mode holds, syncRunnable and
 * reloadPods repost each other on the handler, and onStop cancels them. Guest mode, read from the
 * "isGuest" preference, blocks connecting and swaps the toolbar for a Back button.
 */
package io.midavik.pod.ui.bluetooth.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.LoginActivity;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.bluetooth.UserHomeActivity;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.Logger;

/**
 * Shows a list of nearby Pods. Selecting an active Pod connects to it.
 */
public class NearbyPodsFragment extends PodConnectFragment {

    private static final String TAG = NearbyPodsFragment.class.getSimpleName();
    private boolean autoSyncEnabled;
    private long autoSyncIntervalMs;
    private boolean guestMode;

    /**
     * reloadPods posts this same runnable again, so each run schedules the next ping.
     */
    protected Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            pingInBackground();
            reloadPods();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2222 is the request code PodReadCallback uses to start PodHomeActivity. Here it only
        // logs the refresh minutes.
        switch(requestCode) {
            case 2222:
                // Assumes the host activity is a UserHomeActivity; any other host throws
                // ClassCastException.
                int count = ((UserHomeActivity) getActivity()).getRefreshMinutes();
                Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", count=" + count);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected boolean isAutoConnect() {
        return false;
    }

    @Override
    public void onServicesDiscovered() {
        connectDialog.reset();
        // Resets the shared PodData singleton before logging is enabled on the newly connected
        // pod.
        PodData.getInstance().resetInstance();
        setLoggingEnabled(true, getCurrentPod());
        super.onServicesDiscovered();
    }

    @Override
    public void onWriteRequest(WriteCommand writeCommand) {
        // Only STOP_LOGGING results are handled; other writes are ignored.
        if(writeCommand.matchesCharacteristic(GattUuids.CharacteristicId.STOP_LOGGING)) {
            if(writeCommand.getSuccess()) {
                // A successful write of 1 continues to the settings read. A successful write of 0
                // does nothing here.
                if((int) writeCommand.getData() == 1){
                    //run read settings command 
                    readFullSettings(getCurrentPod().address,  new PodReadCallback());
                }

            } else {
                DialogHelper.showMessage(getActivity(), getString(R.string.Log_Download_Error), getString(R.string.Error));

                // Every failure first shows the download error above. A write other than 1 then
                // offers a dialog whose click starts the shipment request.
                if((int) writeCommand.getData() != 1) {
                    // Stop logging failed
                    DialogHelper.showMessage(getActivity(), getString(R.string.Unable_to_start_logging), getString(R.string.Error), true,
                            new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            startShipmentRequest();
                        }
                    });
                } else {
                    // Start logging failed
                    DialogHelper.showMessage(getActivity(), getString(R.string.Log_Download_Error), getString(R.string.Error));
                    // The flag is cleared before resetConnection, the same order PodClickListener
                    // uses.
                    connectionDropAllowed = false;
                    resetConnection();
                }
            }
        }
    }

    /**
     * Stops sync, queues a write of 0 to SHIPMENT_ACTIVE for the current pod, then starts sync
     * again, in that order.
     */
    private void startShipmentRequest() {
        getPodComponent().stopSync();
        getPodComponent().enqueueCommands(new BleCommand[]{
                new WriteCommand(getCurrentPod().address, GattUuids.CharacteristicId.SHIPMENT_ACTIVE, 0, BluetoothGattCharacteristic.FORMAT_UINT8, true)
        });
        getPodComponent().startSync();
    }

    /**
     * true writes 1 and false writes 0 to STOP_LOGGING as an unsigned 8-bit value. The result
     * returns through onWriteRequest.
     */
    public void setLoggingEnabled(boolean enableLogging, Pod pod) {

        getPodComponent().enqueueCommands(new BleCommand[]{
                new WriteCommand(pod.address, GattUuids.CharacteristicId.STOP_LOGGING, enableLogging ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, true)
        });
        getPodComponent().startSync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nearby_pods_fragment, null);
    }

    @Override
    public void onPause() {
        homeControls.refreshButton.setVisibility(View.GONE);
        super.onPause();
        // Sends one more background ping when leaving the screen while auto sync is on.
        if(autoSyncEnabled)
            pingInBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        homeControls.refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // guestMode must be read before the toolbar setup and reloadPods, since both branch on it.
        guestMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isGuest", false);

        if(homeControls != null) {
            if(guestMode) {
                homeControls.configure(R.string.Back, R.string.Nearby_Pods, 0);
                homeControls.setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guest Back button opens login, finishes all activities, and then
                        // clears the guest flag.
                        startActivity(LoginActivity.createIntent(getActivity()));
                        ((UserHomeActivity)getActivity()).getMidavikApplication().finishAllActivities();
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putBoolean("isGuest", false).apply();
                    }
                }, null);
            } else {
                IconFont.applyIconFont(homeControls.leftTv, homeControls.windowTitleTv);
                homeControls.configure(0, R.string.Nearby_Pods, 0);
            }
        }

        // Each start empties the list, so getCount reports zero until pods are added again.
        podAdapter.setPods(null);

        autoSyncEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("autoSyncToggleKey", true);

        int currentIntervalPosition = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("autoSyncIntervalKey", 0);
        // The preference holds an index into AppConfig.intervalMinutes, not minutes. An entry of 5
        // gives 5*60*1000 = 300000 ms.
        autoSyncIntervalMs = AppConfig.intervalMinutes.get(currentIntervalPosition) * 60 * 1000;

        // Schedules the first sync after a full interval rather than running it now.
        reloadPods();
    }

    @Override
    public void onStop() {
        // Cancels the pending sync so no ping or repost happens after the fragment stops.
        handler.removeCallbacks(syncRunnable);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(new PodClickListener());
    }

    protected void reloadPods() {
        // Guests always sync every 600000 ms, ignoring the auto sync setting. Other users with
        // auto sync off get nothing posted, which ends the loop.
        if (guestMode) {
            handler.postDelayed(syncRunnable, 600000L);
        } else if (autoSyncEnabled) {
            Log.d("test", "auto sync interval: " + autoSyncIntervalMs);
            handler.postDelayed(syncRunnable, autoSyncIntervalMs);
        }
    }

    // ================================================================================================
    // PRIVATE CLASS DEFINITIONS
    // ================================================================================================
    private class PodClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Pod pod = podAdapter.getPod(position);

            // Guests get an explanation dialog and never connect.
            if(guestMode) {
                DialogHelper.showMessage(getActivity(), getString(R.string.Guest_dialog_descr), getString(R.string.Guest));
                return;
            }

            if (Pod.PodState.ACTIVE == pod.podState) {
                connectionDropAllowed = false;
                // Calls PodConnectFragment's resetConnection directly before connecting to the
                // tapped pod.
                NearbyPodsFragment.super.resetConnection();
                connectToPod(pod);
            } else {
                DialogHelper.showMessage(getActivity(), getString(R.string.Only_active_Pods_can_be), getString(R.string.Invalid_Pod));
            }
        }
    }

    private class PodReadCallback implements ReadResultCallback {
        @Override
        public void onResult(boolean readSuccess, Pod pod) {
            // A successful read opens the pod home screen for result 2222 if the app is allowed.
            // Otherwise it tears down the connection, the connect dialog and the progress dialog.
            if(readSuccess) {
                if(MidavikApplication.isAllowed(getContext())) {
                    startActivityForResult(PodHomeActivity.createIntent(getActivity(), pod), 2222);
                } else {
                    resetConnection();
                    connectionDropAllowed = false;
                    connectDialog.reset();
                    dismissProgressDialog();
                }
            } else if (getPodComponent().isPodReady(pod)){
                Toast.makeText(getActivity(), R.string.Unable_to_read_settings,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
