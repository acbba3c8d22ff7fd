// Stands in for the phone: the Android system's part of hosting the app under Robolectric.
// Robolectric creates MidavikApplication from the manifest; with robolectric.bindRealServices set it
// creates BleService for the application's bind and hands its binder over, as Android would.
package io.midavik.pod.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.midavik.pod.MidavikApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class PhoneHost {

  private PhoneHost() {
  }

  /** The booted app: its service bound, a Bluetooth LE phone with Bluetooth on. */
  public static MidavikApplication boot() {
    MidavikApplication app = (MidavikApplication) RuntimeEnvironment.getApplication();
    // Turns Bluetooth LE on whatever the device, where a real phone has it only if its hardware
    // does and its user has switched Bluetooth on.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    idle();
    return app;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the launcher activity of the manifest, as the phone's home screen does; null without one. */
  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    MidavikApplication app = boot();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (intent == null) {
      return null;
    }
    Class<? extends Activity> activity =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
    idle();
    return controller;
  }
}
