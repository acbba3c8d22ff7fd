package io.midavik.pod.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.host.pod.ShadowPodGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPodGatt.class)
public class ScratchTest {
  @Test
  public void run() throws Exception {
    CloudServer server = CloudServer.start();
    server.pointApp();
    server.addAccount("ana", "secret");
    Activity login = PhoneHost.launch().get();
    System.out.println("SCREEN " + login);
    ((EditText) login.findViewById(R.id.username_et)).setText("ana");
    ((EditText) login.findViewById(R.id.password_et)).setText("secret");
    login.findViewById(R.id.login_btn).performClick();
    for (int i = 0; i < 100; i++) { PhoneHost.idle(); Thread.sleep(20); }
    System.out.println("NEXT " + shadowOf(login).getNextStartedActivity());
    server.stop();
  }
}
