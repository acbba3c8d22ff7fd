/*
 * Shared base for the app's activities: it exposes the application and its Bluetooth controller,
 * registers each activity with the application on create and removes it on destroy, and logs pause
 * and resume.
 */
package io.midavik.pod.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.midavik.pod.PodBluetoothController;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.util.Logger;

public abstract class MidavikBaseActivity extends AppCompatActivity {

    private static final String TAG = MidavikBaseActivity.class.getSimpleName();

    public MidavikApplication getMidavikApplication() {
        return (MidavikApplication) getApplication();
    }

    public PodBluetoothController getAppComponent() {
        return getMidavikApplication().asBleController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always passes null as the bundle, whatever state was restored.
        getMidavikApplication().onActivityCreated(this, null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base class tears the activity down.
        getMidavikApplication().onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info(TAG, "paused Midavik activity " + this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "resumed Midavik activity " + this.getClass().getName());
    }

}
