/*
 * Base activity for the bottom-tab screens: it puts each tab's own layout inside a shared tabbed
 * frame and switches tabs by starting the selected tab's activity. A subclass calls
 * setContentLayoutRes first and then setContentView(int). setContentView inflates the tab layout
 * into content_container and, in guest mode, hides the bottom bar and shows the guest tab. Each
 * onResume wires the bottom bar to launch the chosen tab in a fresh task with no transition,
 * unless leaveGuard is set.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.ui.MidavikBaseActivity;
import io.midavik.pod.ui.HomeTabsUIStructure.NewStartFlowStructure.StartPodConfigureActivity;
import io.midavik.pod.util.BottomNavHelper;

public class HomeTabsActivity extends MidavikBaseActivity {
    private boolean isGuest;

    /**
     * Stays 0 until setContentLayoutRes is called, so a subclass must set it before calling
     * setContentView(int), which inflates it.
     */
    private int contentLayoutRes;
    FrameLayout contentContainer;
    // While set, a bottom item tap runs it instead of switching tabs.
    protected View.OnClickListener leaveGuard;

    public void setContentLayoutRes(int res){
        contentLayoutRes = res;
    }

    @Override
    public MidavikApplication getMidavikApplication() {
        return (MidavikApplication)getApplication();
    }

    @Override
    public PodBluetoothController getAppComponent() {
        // Subclasses use this controller for BLE work, such as stopping the scan when a tab
        // resumes.
        return (getMidavikApplication().asBleController());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Initialize the bottom navigation view for switching between the tab activities
        BottomNavigationView bottomNavigationView = (BottomNavigationView)findViewById(R.id.bottom_navigation);
        BottomNavHelper.disableShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (leaveGuard != null) {
                    leaveGuard.onClick(bottomNavigationView);
                    // Returning false leaves the tapped item unselected, so the bar still shows
                    // the current tab while the guard handles the tap.
                    return false;
                }
                Intent intent = new Intent();
                switch (item.getItemId()) {
                    case R.id.start_pod_tab:
                        intent = new Intent(HomeTabsActivity.this, StartPodConfigureActivity.class);
                        break;

                    case R.id.stop_pod_tab:
                        intent = new Intent(HomeTabsActivity.this, StopPodActivity.class);
                        break;

                    case R.id.nearby_pods_tab:
                        intent = new Intent(HomeTabsActivity.this, NearbyPodsActivity.class);
                        break;

                    case R.id.pod_cloud_tab:
                        intent = new Intent(HomeTabsActivity.this, PodCloudActivity.class);
                        break;


                    case R.id.settings_tab:
                        intent = new Intent(HomeTabsActivity.this, UserSettingsActivity.class);
                        break;

                    default:
                        break;
                }
                // CLEAR_TASK with NEW_TASK finishes every activity in the current task, so the new
                // tab replaces the back stack and Back does not return to the previous tab.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Zero enter and exit animations make the tab switch look like an in-place content
                // change.
                overridePendingTransition(0, 0);
                return true;
            }
        });
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The layout passed in must contain a FrameLayout with id content_container; the tab
        // layout from contentLayoutRes is attached to it.
        contentContainer = (FrameLayout) findViewById(R.id.content_container);
        LayoutInflater.from(this).inflate(contentLayoutRes, contentContainer, true);

        //Get isGuest from SharedPreferences
        isGuest = PreferenceManager.getDefaultSharedPreferences(HomeTabsActivity.this).getBoolean("isGuest", false);

        //If we are in guest mode hide the Bottom Navigation View and show the guest tab
        if(isGuest){
            Log.d("TEST","YES");
            findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
            findViewById(R.id.guest_tab).setVisibility(View.VISIBLE);
        }

    }
}
