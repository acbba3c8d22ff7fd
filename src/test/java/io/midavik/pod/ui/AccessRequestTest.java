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
    CloudServer server = CloudServer.shared();
    byte[] ownerIds = new byte[20];
    ownerIds[5] = 7;
    PodData.getInstance().setOwnerIds(ownerIds);
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    final boolean[] answered = {false};
    AccessCodeDialog dialog = new AccessCodeDialog("00:11:22:33:44:55", screen, new AccessCodeDialog.AccessCodeListener() {
      public void onCodeAccepted() {}

      public void onCancelled() {
        answered[0] = true;
      }
    });
    dialog.show();
    dialog.requestCodeButton.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    for (int i = 0; i < 500 && !answered[0]; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    JsonObject request = server.accessRequests().get(server.accessRequests().size() - 1);
    assertEquals(0x001122334455L, request.get("macAddress").getAsLong());
    assertEquals(PodData.getInstance().getOwnerIdB().get(0).intValue(), request.get("ownerID").getAsInt());
  }
}
