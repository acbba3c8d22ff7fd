// The start: boots the app on the Robolectric phone as the manifest declares it, with the replacement
// cloud (one account, demo / demo) and one stand-in pod in range; prints what it shows and writes a
// picture of the screen to target/screen.png.
package io.midavik.pod.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.host.pod.ShadowPodGatt;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPodGatt.class)
public class Start {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    CloudServer cloud = CloudServer.start();
    cloud.addAccount("demo", "demo");
    cloud.pointApp();
    System.out.println("Cloud (replacement): " + cloud.url() + ", account demo / demo");
    PhoneHost.boot();
    FakePod.inRange("Pod 1", "C0:FF:EE:00:00:01", FakePod.TEMP_HUMIDITY,
        new float[] {4.5f, 55f}, new float[] {5.0f, 54f});
    System.out.println("Pod in range (stand-in): Pod 1, C0:FF:EE:00:00:01");
    ActivityController<? extends Activity> launcher = PhoneHost.launch();
    MidavikApplication app = (MidavikApplication) MidavikApplication.getAppContext();
    System.out.println("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
    System.out.println("Bluetooth LE supported: " + app.isBluetoothLeSupported());
    System.out.println("BleService bound, Bluetooth on: " + app.isConnected());
    Activity activity = launcher.get();
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    View root = activity.getWindow().getDecorView();
    printTexts(root);
    // Lays the screen out at a fixed 480 by 800 pixels, not at the size of any real device's
    // display.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen picture: target/screen.png");
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
