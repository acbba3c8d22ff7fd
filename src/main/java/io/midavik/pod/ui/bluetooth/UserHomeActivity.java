/*
 * Runs the signed-in user's main screen: five tabs for starting, stopping and finding pods, the
 * cloud portal and settings, opening on Nearby Pods. Guests see a separate guest tab instead of
 * the tab bar, and pressing back logs them out. While the activity is started, it refreshes the
 * account from the cloud, first after two hours, then every two hours after a success or one
 * minute after a failure; onStop cancels the chain and onStart begins it again.
 */
package io.midavik.pod.ui.bluetooth;

import android.arch.lifecycle.Lifecycle;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.TemperatureFormat;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudFetchTask;
import io.midavik.pod.ui.BrowserFragment;
import io.midavik.pod.ui.LoginActivity;
import io.midavik.pod.ui.SettingsFragment;
import io.midavik.pod.ui.MidavikBaseActivity;
import io.midavik.pod.ui.bluetooth.connect.NearbyPodsFragment;
import io.midavik.pod.ui.bluetooth.connect.StartPodFragment;
import io.midavik.pod.ui.bluetooth.connect.StopPodFragment;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.Logger;
import io.midavik.pod.util.TimeZoneProvider;

/**
 * Tracks the visible tab's tag in currentTab so onBackPressed can route each back press to that
 * tab's fragment.
 */
public class UserHomeActivity extends MidavikBaseActivity implements TabHost.OnTabChangeListener {

    private static final String TAG = NearbyPodsFragment.class.getSimpleName();

    private HeaderBar userHeader;
    private View clickBlocker;
    private User user;
    private String currentTab;
    private boolean isGuest;

    /**
     * Returned by getRefreshMinutes; nothing in this class changes it or uses it for the refresh
     * timer.
     */
    private int refreshMinutes = 15;



    /**
     * Two hours: 2 * 3600 * 1000 = 7,200,000 ms, computed in int range before widening to long.
     */
    private final long refreshIntervalMs = 2 * 3600 * 1000;
    /**
     * Carries only refresh runs, so onStop can clear it wholesale.
     */
    private final Handler refreshHandler = new Handler();

    private View createTabIndicator(int icon, int title) {
        View v = getLayoutInflater().inflate(R.layout.tab_background, null);

        TextView iconTv = (TextView) v.findViewById(R.id.symbol_tv);
        iconTv.setText(icon);
        IconFont.applyIconFont(iconTv);

        ((TextView) v.findViewById(R.id.title_tv)).setText(title);
        return v;
    }

    /**
     * The fragments get no arguments. onBackPressed switches on the tags tab0 to tab4, and
     * setCurrentTab(2), called after the listener is attached, opens Nearby Pods.
     */
    private void setupTabs() {
        FragmentTabHost host = (FragmentTabHost) findViewById(android.R.id.tabhost);
        FragmentManager fm = getSupportFragmentManager();
        host.setup(this, fm, android.R.id.tabcontent);

        host.addTab(host.newTabSpec("tab0").setIndicator(createTabIndicator(R.string.fa_play, R.string.Start_Pod)), StartPodFragment.class, null);
        host.addTab(host.newTabSpec("tab1").setIndicator(createTabIndicator(R.string.fa_stop, R.string.Stop_Pod)), StopPodFragment.class, null);
        host.addTab(host.newTabSpec("tab2").setIndicator(createTabIndicator(R.string.fa_compass, R.string.Nearby_Pods)), NearbyPodsFragment.class, null);
        host.addTab(host.newTabSpec("tab3").setIndicator(createTabIndicator(R.string.fa_cloud, R.string.Pod_Cloud)), BrowserFragment.class, null);
        host.addTab(host.newTabSpec("tab4").setIndicator(createTabIndicator(R.string.fa_gear, R.string.Settings)), SettingsFragment.class, null);

        host.setOnTabChangedListener(this);

        host.setCurrentTab(2);
    }

    /**
     * Clears the guest flag so onCreate will not start in guest mode again, then opens login and
     * finishes every activity so back cannot return here.
     */
    private void logout() {
        PreferenceManager.getDefaultSharedPreferences(MidavikApplication.getAppContext()).edit().putBoolean("isGuest", false).apply();
        startActivity(LoginActivity.createIntent(UserHomeActivity.this));
        getMidavikApplication().finishAllActivities();
    }

    /**
     * Logs in again with the stored credentials to fetch the account. On success the returned
     * Login, its time zone and its temperature format are saved; the next run is scheduled
     * whatever the result.
     */
    private void refreshCloudData() {
        CloudFetchTask refresh = new CloudFetchTask(this);
        refresh.setProgressView(null);

        // retry after one minute on failure, after the regular interval on success
        refresh.setCallback(new ApiResponse.Callback() {
            @Override
            public void onResult(boolean success, Object data, int status) {
                if(success) {
                    Login login = (Login) data;
                    login.save(UserHomeActivity.this);
                    TimeZoneProvider.setZone(login.timeZone, login.timeZoneOffset);

                    new TemperatureFormat(login.temperatureFormat).save(UserHomeActivity.this);
                }

                // Not once stopped: onStart starts the chain again.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshCloudData();
                        }
                    }, success ? refreshIntervalMs : 60000);
                }
            }
        });
        refresh.login(user.username, user.password);
    }

    public User getCurrentUser() {
        return user;
    }

    public HeaderBar getUserHeader() {
        return userHeader;
    }

    public View getClickBlocker() {
        return clickBlocker;
    }

    public int getRefreshMinutes() {
        return refreshMinutes;
    }

    @Override
    public void onTabChanged(String tabId) {

        currentTab = tabId;
    }

    /**
     * Guests always log out. Otherwise each tab may consume back: the browser steps back through
     * its history, Start Pod goes back one step, and Stop Pod cancels form entry. Anything else
     * falls through to the default.
     */
    @Override
    public void onBackPressed() {
        if (isGuest) {
            logout();
        } else {
            // Tags tab2 (Nearby Pods) and tab4 (Settings) reach the default case.
            switch (currentTab) {
                case "tab3":
                    Fragment podCloudFrag = getSupportFragmentManager().findFragmentByTag("tab3");
                    if (podCloudFrag instanceof BrowserFragment) {
                        if (((BrowserFragment) podCloudFrag).canGoBack()) {
                            ((BrowserFragment) podCloudFrag).goBack();
                        } else {
                            super.onBackPressed();
                        }
                    } else {
                        Logger.e(TAG, "Pod Cloud tab is not an instance of PodCloudFragment");
                        super.onBackPressed();
                    }
                    break;
                case "tab0":
                    Fragment startPodFrag = getSupportFragmentManager().findFragmentByTag("tab0");
                    if (startPodFrag instanceof StartPodFragment) {
                        if (((StartPodFragment) startPodFrag).canStepBack()) {
                            ((StartPodFragment) startPodFrag).onBackPressed();
                        } else {
                            super.onBackPressed();
                        }
                    } else {
                        Logger.e(TAG, "Start Pod tab is not an instance of StartPodFragment");
                        super.onBackPressed();
                    }
                    break;
                case "tab1":
                    Fragment stopPodFrag = getSupportFragmentManager().findFragmentByTag("tab1");
                    if (stopPodFrag instanceof StopPodFragment) {
                        if (((StopPodFragment) stopPodFrag).isFormEntry()) {
                            ((StopPodFragment) stopPodFrag).cancelFormEntry();
                        } else {
                            super.onBackPressed();
                        }
                    } else {
                        Logger.e(TAG, "Stop Pod tab is not an instance of StopPodFragment");
                        super.onBackPressed();
                    }
                    break;
                default:
                    Logger.debug(TAG, "Unknown current tab ID: " + currentTab);
                    super.onBackPressed();
                    break;
            }
        }
    }

    /**
     * isGuest is read once here from the default shared preferences; the tabs are built for guests
     * too and then hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_home_activity);

        user = new User(this);

        userHeader = new HeaderBar(findViewById(R.id.header_rl));
        clickBlocker = findViewById(R.id.click_blocker_view);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        isGuest = sp.getBoolean("isGuest", false);

        setupTabs();

        if (isGuest) {
            findViewById(android.R.id.tabs).setVisibility(View.GONE);
            findViewById(R.id.guest_tab).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first refresh waits a full interval rather than running at once; from then on,
     * refreshCloudData schedules each following run.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCloudData();
            }
        }, refreshIntervalMs);
    }

    @Override
    protected void onStop() {
        // Stops the refresh chain while the activity is not visible. A fetch already in flight
        // schedules no next run when it returns.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }
}
