/*
 * Drives the scan step of starting a pod: nearby pods found by the app-wide Bluetooth controller
 * are listed, the user taps an inactive one to connect, and once services are discovered its
 * settings are read before moving to the confirm screen. PodConnector sits between the two:
 * onResume registers it on the app component and makes this activity its listener, and onPause
 * removes it. When the application check refuses access but the package is listed, an access-code
 * dialog gates the step, and accepting it enqueues the start commands first. The
 * showConnectionDropped flag links deliberate cancels to onDisconnected so that only unexpected
 * drops show a message.
 */
package io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.GattUuids;
import io.midavik.pod.bluetooth.command.NotifyCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.Pod;
import io.midavik.pod.ui.AccessCodeDialog;
import io.midavik.pod.ui.HomeTabsUIStructure.HomeTabsActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.PodConnector;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.Logger;

public class StartPodScanActivity extends HomeTabsActivity  implements PodConnector.PodConnectionListener {
    private static final String TAG = StartPodScanActivity.class.getSimpleName();

    private HeaderBar headerBar;
    private TextView btStatusView;
    protected NearbyPodsAdapter podAdapter;
    protected SwipeRefreshLayout refreshLayout;
    protected ListView podList;

    private Pod selectedPod;
    private PodBluetoothController podManager;
    private PodConnector podConnector;

    /**
     * Set to false just before a deliberate cancel (a tap on a pod, a cancelled access code) so
     * the next onDisconnected skips its dialog. onDisconnected always sets it back to true, so it
     * silences a single disconnect only.
     */
    boolean showConnectionDropped = true;

    /**
     * sends the commands to start the pod. Just sends the commands. doesn't do anything else.
     *  @param ownerId
     * @param pod
     */
    private void sendStartCommands(byte[] ownerId, Pod pod) {
        // write the owner ID and the pre-configured owner ID to the pod
        super.getAppComponent().enqueueCommands(new BleCommand[]{new WriteCommand(pod.address, GattUuids.CharacteristicId.OWNER_ID, ownerId, 0, false)});
        // The same owner ID bytes go to both characteristics. Each write is enqueued as its own
        // one-element batch, and the notify command is enqueued after both.
        super.getAppComponent().enqueueCommands(new BleCommand[]{new WriteCommand(pod.address, GattUuids.CharacteristicId.PRE_CONFIGURED_OWNER_ID, ownerId, 0, false)});
        // enable temp log notifications
        super.getAppComponent().enqueueCommands(new NotifyCommand(pod.address, GattUuids.CharacteristicId.TEMPERATURE_LOG, 1, true));
        //TODO what is this?
        super.getAppComponent().startSync();
    }

    /**
     * Passes the pod to the confirm screen as the "connectedPod" extra; the zero transitions keep
     * the switch unanimated, as back and header navigation do here.
     */
    private void goToConfirm(Pod pod) {

        Intent i = new Intent(this, StartPodConfirmActivity.class);
        i.putExtra("connectedPod", pod);
        startActivity(i);
        overridePendingTransition(0, 0);

    }

    /**
     * Stopping first and then clearing the adapter removes old results from the list before
     * onPodFound starts adding new ones.
     */
    private void restartScan() {
        podManager.stopScan();

        podAdapter.clear();
        podAdapter.notifyDataSetChanged();

        podManager.startScan();
    }

    /**
     * Runs on every onResume. With 0 as the right text, HeaderBar hides the right view, so its
     * empty listener is never reachable. The refresh button restarts the scan, the same as
     * pull-to-refresh.
     */
    private void setupHeader() {
        headerBar.configure(R.string.fa_arrow_left, R.string.Start_Pod_2_3, 0)
                .setClickListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

        headerBar.refreshButton.setVisibility(View.VISIBLE);
        headerBar.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartScan();
            }
        });
    }


    @Override
    public void onPodFound(Pod pod) {
        // allowsPodUpdates is true here, so only pods reporting buttonPressed are listed; a
        // subclass returning false lists every pod. Any pod that gets listed also stops the
        // pull-to-refresh spinner.
        if ( allowsPodUpdates() && !pod.buttonPressed) {
            return;
        }
        podAdapter.addOrUpdatePod(pod);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDisconnected() {
        // Sync is stopped before the message. The dialog goes through runOnUiThread so it is shown
        // on the main thread, whichever thread delivers this callback.
        if( showConnectionDropped ) {
            podManager.stopSync();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(StartPodScanActivity.this, getString(R.string.Please_ensure_you_are), getString(R.string.Connection_Dropped), false, null);
                }
            });
        }
        showConnectionDropped = true;
    }

    @Override
    public void onPodConnected(final Pod pod) {
        // With updates allowed, a pod whose button is not pressed is removed if it is listed.
        // Otherwise a listed pod is redrawn in place, and an unlisted one goes through onPodFound,
        // which applies the same button filter again.
        if (allowsPodUpdates() && !pod.buttonPressed) {
            if (podAdapter.containsPod(pod)) {
                onPodDisconnected(pod);
            }
        }
        else {
            if (podAdapter.containsPod(pod)) {
                podAdapter.notifyDataSetChanged();
            }
            else {
                onPodFound(pod);
            }
        }
    }

    @Override
    public void onPodDisconnected(Pod pod) {
        podAdapter.removePod(pod);
    }


    @Override
    public void onServicesDiscovered() {
        Logger.debug(TAG, "onGattServicesDiscovered dismissing progress dialog");

        // Once discovered, dismiss dialog
        podConnector.dismissProgressDialog();

        // grab the pod from the connector so that we have the mac address of the pod we actually connected to
        selectedPod = podConnector.getPod();

        // Only a valid settings read continues. An invalid read does nothing here, leaving the
        // connection and the connection dialog as they are.
        podConnector.readSettings(selectedPod.address, new PodConnector.SettingsReadListener() {
            @Override
            public void onSettingsRead(boolean valid, final Pod pod) {
                if ( valid ) {

                    // If access is allowed, go straight to confirm. If it is refused but the
                    // package is listed, ask for an access code. Otherwise show an error and stay
                    // on this screen.
                    if( !MidavikApplication.isAllowed(StartPodScanActivity.this) ) {
                        // not allowed to connect to that pod. lets give them a chance?
                        if( MidavikApplication.isPackageListed(StartPodScanActivity.this) ) {
                            final AccessCodeDialog accessCodeDialog = new AccessCodeDialog(pod.address, StartPodScanActivity.this, new AccessCodeDialog.AccessCodeListener() {
                                @Override
                                public void onCancelled() {
                                    // The flag is cleared first so the disconnect caused by
                                    // cancelConnection does not show the dropped-connection
                                    // message. The connection dialog is then reset and the
                                    // progress dialog dismissed.
                                    showConnectionDropped = false;
                                    podConnector.cancelConnection();
                                    podConnector.connectionDialog.reset();
                                    podConnector.dismissProgressDialog();
                                }
                                @Override
                                public void onCodeAccepted() {


                                    // These bytes become the owner ID written to both
                                    // characteristics. goToConfirm runs right after enqueueing and
                                    // does not wait for the commands to finish.
                                    byte[] ownerId = DateUtils.buildSettingsBytes(StartPodScanActivity.this);
                                    sendStartCommands(ownerId, pod);

                                    goToConfirm(pod);

                                }
                            });
                            accessCodeDialog.show();
                        }
                        else {
                            DialogHelper.showMessage(StartPodScanActivity.this, getString(R.string.invalid_distributor_id), getString(R.string.Error));
                        }
                    } else {

                        goToConfirm(pod);
                    }
                }
            }
        });
    }

    /**
     * Hook for subclasses. Returning true makes onPodFound and onPodConnected keep only pods whose
     * button is pressed.
     */
    protected boolean allowsPodUpdates() {
        return true;
    }


    /**
     * When the controller is not connected, the list is emptied with setPods(null) and the status
     * text is shown. The result is returned, but the calls here ignore it.
     */
    protected boolean updateBtStatus() {
        boolean isConnected = podManager.isConnected();

        if (isConnected) {
            btStatusView.setVisibility(View.INVISIBLE);
        }
        else {
            podAdapter.setPods(null);
            btStatusView.setVisibility(View.VISIBLE);
        }

        return isConnected;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own layout is handed to the base class before the tabbed shell layout is
        // applied with setContentView.
        this.setContentLayoutRes(R.layout.start_pod_scan_activity);
        setContentView(R.layout.tabbed_activity);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // set the correct tab to checked
        Menu menu =  navigation.getMenu();
        MenuItem menuItem = menu.findItem(R.id.start_pod_tab);
        menuItem.setChecked(true)
                .setEnabled(false);// turn off enabled so they can't click on it --
        // they are already on it!


        podManager = getAppComponent();


        headerBar = new HeaderBar(findViewById(R.id.header_rl));

        btStatusView = (TextView)findViewById(R.id.bt_status_tv);
        btStatusView.setVisibility(View.INVISIBLE);

        podAdapter = new NearbyPodsAdapter(this);
        podAdapter.setSelectionMode(NearbyPodsAdapter.SelectionMode.Yes_Start_Pod);
        podList = (ListView)findViewById(R.id.generic_lv);

        // Only INACTIVE pods can be started. Any current connection is cancelled with its drop
        // message silenced, and the new connect is posted to run 50 ms later.
        podList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Pod pod = podAdapter.getPod(position);
                Logger.debug(TAG, "user tapped on pod " + pod.getTagName() + " with MAC " + pod.address);

                if (Pod.PodState.INACTIVE == pod.podState) {
                    showConnectionDropped = false;
                    podConnector.cancelConnection();
                    // give the connection a few ms to recover before connecting to the tapped pod
                    podList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            podConnector.connectToPod(pod);
                        }
                    }, 50);
                }
                else {
                    DialogHelper.showMessage(StartPodScanActivity.this, getString(R.string.You_may_only_start), getString(R.string.Invalid_Pod));
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.pull_refresh_srl);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                restartScan();
            }
        });

        podList.setAdapter(podAdapter);

        updateBtStatus();

        // Created last, but it is registered and given this listener only in onResume, so
        // connection callbacks begin after resume.
        podConnector = new PodConnector(this);




    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the connector stops its callbacks while the screen is paused; onResume adds it
        // back.
        getAppComponent().removeListener(podConnector);
    }

    @Override
    public void onResume()
    {
        super.onResume();


        // Every resume re-registers the connector, refreshes the Bluetooth status, reconfigures
        // the header and starts a scan. onPause does not stop the scan.
        getAppComponent().addListener(podConnector);
        podConnector.setConnectionListener(this);



        updateBtStatus();
        setupHeader();
        podManager.startScan();




    }

}
