/*
 * Process-wide Application that owns the Bluetooth plumbing and tracks activities. At creation it
 * stores itself for static context access, makes the event dispatcher, binds BleService and
 * registers for activity lifecycle callbacks. Once the service connects, its events go to the
 * dispatcher, which passes them on to the listeners added here. The controller methods forward
 * requests to the bound service and do nothing, or return false, while no service is bound. Static
 * helpers use the pod's owner lists, the package name and the logged-in company type to decide
 * whether this app may use a pod.
 */
package io.midavik.pod;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.bluetooth.BleEventListener;
import io.midavik.pod.bluetooth.BleService;
import io.midavik.pod.bluetooth.command.BleCommand;
import io.midavik.pod.bluetooth.command.WriteCommand;
import io.midavik.pod.model.ClimateHistory;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MidavikApplication extends Application implements Application.ActivityLifecycleCallbacks,
    PodBluetoothController {
  private static final String TAG = MidavikApplication.class.getSimpleName();
  /**
   * Created once with the application and handed out by getModel, so every caller shares one
   * ClimateHistory.
   */
  private final ClimateHistory model = new ClimateHistory();
  private BleEventDispatcher eventDispatcher;
  private ServiceConnection serviceConnection;
  private BleService bleService;
  private List<Activity> activities;
  /**
   * Raised in onActivityStarted and lowered in onActivityStopped. Zero or less means that no
   * activity of this app is started.
   */
  private int startedActivityCount;

  /**
   * Scans the whole list with no early exit. An empty list gives false, and [0, 0, 5] gives true.
   */
  private static boolean containsNonZero(List<Integer> ids) {
    boolean containsNonZero = false;
    for (int id : ids) {
      if (id != 0) {
        containsNonZero = true;
      }
    }
    return containsNonZero;
  }

  /**
   * Set first thing in onCreate. A call to getAppContext before that throws NullPointerException.
   */
  private static MidavikApplication instance;

  /**
   * Maps the package name to a number by substring match, checked in order, and the first match
   * wins. A package named io.midavik.pod.debug contains the first string and yields 1. The second
   * and third checks yield 3 and 2, and an unmatched name yields 0.
   */
  private static int getAppVariant(Context context) {
    String packageName = context.getPackageName();
    if (packageName.contains("io.midavik.pod")) {
      return 1;
    } else if (packageName.contains("com.coldtrak.flashlink.ble")) {
      return 3;
    } else if (packageName.contains("com.americanthermal.logic360")) {
      return 2;
    }
    return 0;
  }

  public static Context getAppContext() {
    return instance.getApplicationContext();
  }

//region Static Methods

  public static String getUserAgent(Context context) {
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String version = pInfo.versionName;

    StringBuilder userAgent = new StringBuilder()
        .append(context.getPackageName())
        .append("/")
        .append(version)
        .append(" (Android ")
        .append(Build.VERSION.RELEASE)
        .append(")");

    return userAgent.toString();
  }

  /**
   * Decides access in this order. An empty list A, or one whose first two entries are zero, allows
   * access. Otherwise the app variant must be in list A, and then the device type must be in list
   * B, unless B holds only zeros. For variant 1, A = [1, 2] with B = [0, 0] gives true, while B =
   * [4] with device type 3 gives false.
   */
  public static boolean isAllowed(Context context) {
    List<Integer> ownerIdA = PodData.getInstance().getOwnerIdA();
    List<Integer> ownerIdB = PodData.getInstance().getOwnerIdB();

    if (ownerIdA.isEmpty()) {
      return true;
    }
    // A non-empty list needs at least two entries here, else get(1) throws
    // IndexOutOfBoundsException. The Integer entries are unboxed for the == 0 tests.
    if (ownerIdA.get(0) == 0 && ownerIdA.get(1) == 0) {
      return true;
    }
    // contains boxes the int variant and compares by equals, so entries match by value.
    if (!ownerIdA.contains(getAppVariant(context))) {
      // If the owner who owns the pod does't allow the current app in OwnerIdA list,
      // we return false as user is not alloed to access this pod
      return false;
    } else if (!containsNonZero(ownerIdB)) {
      // If the above condition is not hit, means the owner allows the current app
      // Here we check if the owner asks us to give the access only to certain device type
      // if he gave zeros everywhere in the OwnerIdB, we allow it, else only the listed device types get access
      return true;
    } else {
      return ownerIdB.contains(getDeviceType(context));
    }
  }

  public static boolean isPackageListed(Context context) {
    // Checks only list A, so unlike isAllowed it returns false for an empty list.
    return PodData.getInstance().getOwnerIdA().contains(getAppVariant(context));
  }

  public static int getDeviceType(Context context) {
    // Builds a new Login from the context on every call and reads its company type.
    return new Login(context).company.type;
  }

//endregion

//region Private Methods

  private void sendCloseFragmentBroadcast() {
    // Sent through LocalBroadcastManager, so only receivers registered in this process for this
    // action string get it.
    Intent intent = new Intent("io.midavik.pod.ui.MidavikFragment.ACTION_CLOSE_FRAGMENT");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

//endregion

  //region Override PodBluetoothController
  @Override
  public void notifyStatus(WriteCommand writeCommand) {
    // Queues a single WriteCommand on the service, in the same way enqueueCommands queues several
    // commands.
    if (bleService != null) {
      bleService.enqueueWrite(writeCommand);
    }
  }

  @Override
  public void addListener(BleEventListener listener) {
    eventDispatcher.addListener(listener);
  }

  @Override
  public void connectPod(Pod pod) {
    // Until the service binds, bleService is null, and every controller call here then does
    // nothing (or answers false).
    if (bleService != null) {
      bleService.connect(pod.address);
    }
  }

  @Override
  public void enqueueCommands(BleCommand... commands) {
    if (bleService != null) {
      bleService.enqueueCommands(commands);
    }
  }

  @Override
  public void removeListener(BleEventListener listener) {
    eventDispatcher.removeListener(listener);
  }

  @Override
  public boolean isBluetoothLeSupported() {
    Context appContext = getApplicationContext();
    return appContext.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_BLUETOOTH_LE);
  }

  @Override
  public boolean isPodReady(final Pod pod) {
    // The short-circuit keeps the unbound case from calling into a null service.
    return bleService != null && bleService.isConnectedTo(pod);
  }

  @Override
  public boolean isConnected() {
    return bleService != null && bleService.ensureBluetoothEnabled();
  }

  @Override
  public void startScan() {
    if (bleService != null) {
      bleService.startScan();
    }
  }

  @Override
  public void stopScan() {
    if (bleService != null) {
      bleService.stopScan();
    }
  }

  @Override
  public void disconnect() {
    if (bleService != null) {
      bleService.disconnect();
    }
  }

  @Override
  public void startSync() {
    if (bleService != null) {
      bleService.startQueue();
    }
  }

  @Override
  public void stopSync() {
    if (bleService != null) {
      bleService.stopQueue();
    }
  }

//endregion

  public void finishAllActivities() {
    // finish does not remove the activity from the list here. Removal waits for
    // onActivityDestroyed, which runs later, so the list does not change during this loop.
    for (Activity activity : activities) {
      activity.finish();
    }
  }

  public PodBluetoothController asBleController() {
    return this;
  }

  public ClimateHistory getModel() {
    return model;
  }

  //region Override ActivityLifecycleCallbacks Methods
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Every created activity is tracked so finishAllActivities can reach it, and it leaves the
    // list in onActivityDestroyed.
    activities.add(activity);

    String baseURL = ApiResponse.getBaseUrl();

    // TextUtils.isEmpty treats null and zero length alike. This check runs again on every activity
    // creation.
    if (TextUtils.isEmpty(baseURL)) {
      ApiResponse.setBaseUrl("");
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    activities.remove(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    startedActivityCount++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedActivityCount--;
    // Android starts an incoming activity before it stops the outgoing one, so switching screens
    // keeps the count above zero. The count drops to zero only when the last started activity
    // stops.
    if (startedActivityCount <= 0) {
      sendCloseFragmentBroadcast();
    }
  }

  @Override
  public void onCreate() {
    // Assigned before anything else so that getAppContext works for code run during startup.
    instance = this;
    super.onCreate();
    activities = new ArrayList<>();
    eventDispatcher = new BleEventDispatcher();
    serviceConnection = new BleServiceConnection();
    // Binding is asynchronous, and bleService stays null until onServiceConnected runs. Until
    // then, controller calls made right after launch are dropped.
    bindService(new Intent(getApplicationContext(), BleService.class), serviceConnection,
        BIND_AUTO_CREATE);

    registerActivityLifecycleCallbacks(this);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Written on every launch, so the stored flag is reset to true each time the process starts.
    // apply saves it asynchronously.
    preferences.edit().putBoolean("autoSyncToggleKey", true).apply();
  }

  @Override
  public void onTerminate() {
    unbindService(serviceConnection);
    super.onTerminate();
  }

  private class BleServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      // This cast holds only for a service in this process that returns a BleService.LocalBinder.
      bleService = ((BleService.LocalBinder) service).getService();
      // A failed initialization is only logged. bleService stays set and still receives the
      // dispatcher.
      if (!bleService.isInitialized()) {
        Logger.e(TAG, "Unable to initializeBluetooth Bluetooth Service");
      }
      bleService.setListener(eventDispatcher);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // After this, the controller methods do nothing until onServiceConnected runs again.
      bleService = null;
    }
  }
}
