/*
 * Lists nearby pods and runs the connection flow when one is tapped. A tap on an active pod resets
 * any existing connection and calls connectToPod. Once GATT services are discovered, the activity
 * writes the logging characteristic and waits for the write result in onWriteRequest. It then
 * reads the pod settings and either opens PodHomeActivity or asks for an access code and writes
 * owner IDs first. The canSelectPod flag, shared by the click listener, callbacks and lifecycle
 * methods, blocks taps during a connect attempt or while the screen is not resumed, and a handler
 * loop pings in the background between onStart and onStop.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.AccessCodeDialog;
import io.midavik.pod.ui.LoginActivity;
import io.midavik.pod.ui.bluetooth.PodHomeActivity;
import io.midavik.pod.ui.bluetooth.connect.NearbyPodsFragment;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;

public class NearbyPodsActivity extends BasePodListActivity implements BleEventListener {
    private static final String TAG = NearbyPodsFragment.class.getSimpleName();
    protected HeaderBar headerView;
    AccessCodeDialog pendingDialog;
    /**
     * This handler carries only the auto-sync loop, so onStop can cancel that loop with one
     * removeCallbacks call.
     */
    protected Handler handler = new Handler();
    private boolean autoSyncEnabled;
    private long autoSyncIntervalMs;
    private boolean isGuest;

    /**
     * Pings, then reposts itself through scheduleAutoSync, so it repeats until onStop removes it.
     * For a non-guest with auto-sync off, scheduleAutoSync posts nothing and the loop ends after
     * this run.
     */
    protected Runnable autoSyncRunnable = new Runnable() {
        @Override
        public void run() {
            pingInBackground();
            scheduleAutoSync();
        }
    };

    /**
     * Gate for pod taps. It is false while paused or stopped and right after a tap. It is set true
     * again on resume, 1500 ms after a tap, when a non-active pod is tapped, when the pod page
     * opens directly, and when the access-code dialog is accepted or cancelled.
     */
    private boolean canSelectPod = false;

    @Override
    protected boolean isNearbyTab() {
        return false;
    }

    /**
     * Queues two writes of the same ID bytes, one to the owner ID characteristic and one to the
     * pre-configured owner ID characteristic, then starts the queue. The owner ID result returns
     * through onWriteRequest, which opens the pod page on success.
     */
    private void sendOwnerIds(byte[] ownerIds, Pod connectedPod) {
        super.getAppComponent().enqueueCommands(new BleCommand[] { new WriteCommand(connectedPod.address, GattUuids.CharacteristicId.OWNER_ID,  ownerIds, 0, false) });
        super.getAppComponent().enqueueCommands(new BleCommand[] { new WriteCommand(connectedPod.address, GattUuids.CharacteristicId.PRE_CONFIGURED_OWNER_ID, ownerIds, 0, false) });
        super.getAppComponent().startSync();
    }


    /**
     * Stops sync, queues one UINT8 write of 0 to the shipment-active characteristic of the pod
     * being connected, and starts sync again. The only caller here is the retry button of the
     * logging error dialog.
     */
    private void sendShipmentActive() {
        super.getAppComponent().stopSync();
        super.getAppComponent().enqueueCommands(new BleCommand[] { new WriteCommand(getConnectingPod().address, GattUuids.CharacteristicId.SHIPMENT_ACTIVE, 0, BluetoothGattCharacteristic.FORMAT_UINT8, true) });
        super.getAppComponent().startSync();
    }

    /**
     * Dispatches on the characteristic a finished write targeted; write results for any other
     * characteristic are ignored here.
     */
    @Override
    public void onWriteRequest(WriteCommand c) {
        if (c.matchesCharacteristic(GattUuids.CharacteristicId.STOP_LOGGING)) {
            if (c.getSuccess()) {
                // The written value identifies the request: 1 is the start-logging write sent from
                // onServicesDiscovered, so a successful one moves on to reading the pod settings.
                if((int) c.getData() == 1) {
                    // proceed to pod page
                    readPodSettings(getConnectingPod().address, new PodConnectionCallback());
                }
            } else {
                DialogHelper.showMessage(this, getString(R.string.Log_Download_Error), getString(R.string.Error));
                // After a failure, value 1 ends the connection attempt; any other value offers a
                // retry that writes shipment-active instead.
                if((int) c.getData() == 1) {
                    DialogHelper.showMessage(this, getString(R.string.Log_Download_Error), getString(R.string.Error));
                    ignoreConnectionDrop = false;
                    resetConnection();
                } else {
                    DialogHelper.showMessage(this, getString(R.string.Unable_to_start_logging), getString(R.string.Error), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendShipmentActive();
                        }
                    });
                }
            }
        } else if (c.matchesCharacteristic(GattUuids.CharacteristicId.OWNER_ID)){
            if (c.getSuccess()) {
                // Request code 2222 has no case in onActivityResult here, so its result goes to
                // the base class.
                startActivityForResult(PodHomeActivity.createIntent(this, getConnectingPod()), 2222);
            } else {
                DialogHelper.showMessage(this, getString(R.string.Log_Download_Error), getString(R.string.Error));
                ignoreConnectionDrop = false;
                resetConnection();
            }
        }
    }

    /**
     * Queues one UINT8 write of 1 when start is true, else 0, to the STOP_LOGGING characteristic
     * and starts the queue; the result arrives in onWriteRequest.
     */
    public void setLogging(boolean start, Pod connectedPod) {
        super.getAppComponent().enqueueCommands(new BleCommand[] { new WriteCommand(connectedPod.address, GattUuids.CharacteristicId.STOP_LOGGING, (start ? 1 : 0), BluetoothGattCharacteristic.FORMAT_UINT8, true) });
        super.getAppComponent().startSync();
    }

    /**
     * Receives the outcome of readPodSettings. On success, a device the application allows opens
     * the pod page at once. Otherwise, if the package is listed, an access-code dialog is shown
     * and kept in pendingDialog so onDisconnected can dismiss it; accepting it sends owner IDs
     * built from the settings bytes. On failure, a toast appears only if the app component still
     * reports the pod ready.
     */
    private class PodConnectionCallback implements ConnectCallback {
        @Override
        public void onResult(boolean success, Pod pod) {
            if (success) {
                if (!MidavikApplication.isAllowed((Context) NearbyPodsActivity.this)) {
                    if (MidavikApplication.isPackageListed(NearbyPodsActivity.this)) {
                        pendingDialog = new AccessCodeDialog(pod.address, NearbyPodsActivity.this, new AccessCodeDialog.AccessCodeListener() {
                            @Override
                            public void onCodeAccepted() {
                                byte[] ids = DateUtils.buildSettingsBytes(NearbyPodsActivity.this);
                                sendOwnerIds(ids, pod);
                                canSelectPod = true;
                            }

                            @Override
                            public void onCancelled() {
                                resetConnection();
                                ignoreConnectionDrop = false;
                                connectDialog.reset();
                                dismissProgressDialog();
                                canSelectPod = true;
                            }
                        });
                        pendingDialog.show();
                    } else {
                        DialogHelper.showMessage(NearbyPodsActivity.this, getString(R.string.invalid_distributor_id), getString(R.string.Error));
                    }
                } else {
                    startActivityForResult(PodHomeActivity.createIntent(NearbyPodsActivity.this, pod), 2222);
                    canSelectPod = true;
                }
            } else {
                if (NearbyPodsActivity.super.getAppComponent().isPodReady(pod)) {
                    Toast.makeText(NearbyPodsActivity.this, R.string.Unable_to_read_settings, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public void onDisconnected() {
        // Dismissing an open access-code dialog also sets ignoreConnectionDrop, so the flag is
        // already set when super.onDisconnected runs.
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
            ignoreConnectionDrop = true;
        }

        super.onDisconnected();
    }


    /**
     * Runs once the pod's GATT services are known. It clears the shared PodData instance, then
     * sends the start-logging write that begins the chain handled in onWriteRequest.
     */
    @Override
    public void onServicesDiscovered() {
        Log.d("TEST", "ON GATT SERVICES DISCONN");
        PodData.getInstance().resetInstance();

        setLogging(true, getConnectingPod());
        connectDialog.reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This tab's content layout and the shared tabbed frame are set before super.onCreate, and
        // listView is used only after that call.
        setContentLayoutRes(R.layout.nearby_pods_activity);
        setContentView(R.layout.tabbed_activity);

        super.onCreate(savedInstanceState);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Marks this tab checked and disabled in the bottom bar, so tapping it again does nothing.
        bottomNavigationView.getMenu().findItem(R.id.nearby_pods_tab).setChecked(true).setEnabled(false);

        // header
        headerView = new HeaderBar(this.findViewById(R.id.header_rl));

        // List taps go through PodItemClickListener, and the header refresh button reloads the
        // list through refreshPods.
        listView.setOnItemClickListener(new PodItemClickListener());
        headerView.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPods();
            }
        });
    }

    private class PodItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Pod pod = NearbyPodsActivity.this.podAdapter.getPod(position);
            // Guests only get an explanatory message, and any tap is ignored while canSelectPod is
            // false.
            if(isGuest){
                DialogHelper.showMessage(NearbyPodsActivity.this, getString(R.string.Guest_dialog_descr), getString(R.string.Guest));
            }else if(canSelectPod){
                // Only ACTIVE pods are connected, after any current connection is reset. Taps stay
                // blocked for 1500 ms through a one-off Handler that the removeCallbacks in onStop
                // does not cover.
                if (Pod.PodState.ACTIVE == pod.podState) {
                    ignoreConnectionDrop = false;
                    resetConnection();

                    connectToPod(pod);
                    canSelectPod = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canSelectPod = true;
                        }
                    }, 1500);
                } else {
                    DialogHelper.showMessage(NearbyPodsActivity.this, getString(R.string.Only_active_Pods_can_be), getString(R.string.Invalid_Pod));
                    canSelectPod = true;
                }
            }
        }
    }

    @Override
    public void onPause() {
        headerView.refreshButton.setVisibility(View.GONE);
        super.onPause();

        // Sends one more background ping on the way out when auto-sync is on; taps stay blocked
        // until onResume.
        if (autoSyncEnabled) {
            pingInBackground();
        }

        canSelectPod = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        headerView.refreshButton.setVisibility(View.VISIBLE);
        canSelectPod = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Re-reads guest status and auto-sync settings each time the activity becomes visible, clears
     * the pod list, and starts the loop that onStop cancels.
     */
    @Override
    public void onStart() {
        super.onStart();

        isGuest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isGuest", false);

        if(headerView != null) {
            if (isGuest) {
                headerView.configure(R.string.Back, R.string.Nearby_Pods, 0);
                headerView.setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(LoginActivity.createIntent(NearbyPodsActivity.this));
                        // The guest Back button opens the login screen, finishes every activity
                        // through the application, and clears the stored guest flag.
                        getMidavikApplication().finishAllActivities();
                        PreferenceManager.getDefaultSharedPreferences(NearbyPodsActivity.this).edit().putBoolean("isGuest", false).apply();
                    }}, null);
            } else {
                IconFont.applyIconFont(headerView.leftTv, headerView.rightTv);
                headerView.configure(0, R.string.Nearby_Pods, 0);
            }
        }

        podAdapter.setPods(null);

        autoSyncEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoSyncToggleKey", true);

        int intervalId = PreferenceManager.getDefaultSharedPreferences(this).getInt("autoSyncIntervalKey", 0);
        // The stored index picks an entry of AppConfig.intervalMinutes, and index 0 is used when
        // none is saved. The entry is then converted to milliseconds; an entry of 15, for example,
        // gives 15 * 60 * 1000 = 900000 ms.
        autoSyncIntervalMs = AppConfig.intervalMinutes.get(intervalId) * 60 * 1000;

        scheduleAutoSync();
    }

    @Override
    public void onStop() {
        // Removing pending posts ends the auto-sync loop before the base stop handling runs; the
        // next onStart schedules a fresh one.
        handler.removeCallbacks(autoSyncRunnable);
        super.onStop();
        canSelectPod = false;
    }

    /**
     * Guests always repost after a fixed 600000 ms, whatever the auto-sync settings. Other users
     * repost after autoSyncIntervalMs only when auto-sync is enabled.
     */
    protected void scheduleAutoSync() {
        if(isGuest){
            handler.postDelayed(autoSyncRunnable, 1000*60*10);//10 minutes
        } else{
            if (autoSyncEnabled) {
                Log.d("test", "auto sync interval: " + autoSyncIntervalMs);
                handler.postDelayed(autoSyncRunnable, autoSyncIntervalMs);
            }
        }
    }
}
