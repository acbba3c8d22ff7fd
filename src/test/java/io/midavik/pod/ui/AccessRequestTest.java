package io.midavik.pod.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.gson.JsonObject;

import io.midavik.pod.host.cloud.CloudServer;
import io.midavik.pod.model.PodData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccessRequestTest {

  @Test
  public void accessRequestReachesTheCloud() throws Exception {
    CloudServer server = CloudServer.start();
    server.pointApp();
    try {
      PodData.getInstance().setOwnerIds(new byte[] {0, 0, 0, 0, 0, 7, 0, 0});
      Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
      AccessCodeDialog dialog = new AccessCodeDialog("00:11:22:33:44:55", screen, null);
      dialog.show();
      dialog.requestCodeButton.performClick();
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      for (int i = 0; i < 500 && server.accessRequests().isEmpty(); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      JsonObject request = server.accessRequests().get(0);
      assertEquals(0x001122334455L, request.get("macAddress").getAsLong());
      assertEquals(7, request.get("ownerID").getAsInt());
    } finally {
      server.stop();
    }
  }
}
