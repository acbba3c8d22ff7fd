/*
 * First screen of the start-pod flow. It shows the configure layout inside the tabbed frame, marks
 * the Start tab as current, and hosts an editable StartPodConfigureFragment. The header's right
 * arrow opens the scan screen only when the fragment's validate() returns true. Each resume stops
 * the BLE scan and rebuilds the header.
 */
package io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.ui.HomeTabsUIStructure.HomeTabsActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;

public class StartPodConfigureActivity extends HomeTabsActivity {

    protected static final String TAG = StartPodConfigureActivity.class.getSimpleName();
    private HeaderBar headerView;
    private StartPodConfigureFragment configureFragment;

    private void setupHeader() {
        // Passing null as the first listener gives the header no left-side action; only the right
        // arrow responds.
        headerView.configure(0, R.string.Start_Pod_1_3, R.string.fa_arrow_right).setClickListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (configureFragment.validate()) {
                    Intent intent = new Intent(StartPodConfigureActivity.this, StartPodScanActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });
        headerView.setRefreshVisible(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView because the base class inflates this layout inside
        // setContentView.
        setContentLayoutRes(R.layout.start_pod_configure_activity);
        setContentView(R.layout.tabbed_activity);

        ((BottomNavigationView) findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.start_pod_tab).setChecked(true).setEnabled(false);

        headerView = new HeaderBar(findViewById(R.id.header_rl));

        // After a rotation the fragment manager has already restored the form; only a first
        // start adds one.
        configureFragment = (StartPodConfigureFragment) getFragmentManager().findFragmentById(R.id.configure_fragment_container);
        if (configureFragment == null) {
            configureFragment = new StartPodConfigureFragment();
            Bundle bundle = new Bundle();
            // The fragment reads this flag to allow editing of the configuration form on this
            // screen.
            bundle.putBoolean("isFragmentEditable", true);
            configureFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.configure_fragment_container, configureFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops any scan still running from another tab when this screen comes back to the
        // foreground.
        this.getAppComponent().stopScan();
        setupHeader();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
