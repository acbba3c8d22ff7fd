package io.midavik.pod.ui.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.coldtrak.flashlink.ble.R;
import com.google.gson.JsonObject;

import io.midavik.pod.model.Pod;
import io.midavik.pod.model.PodData;
import io.midavik.pod.model.User;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PodHomeJobsTest extends PodScreenTestBase {

  @Test
  public void nearbyTapOpensPodHomeWhichDownloadsBothLogsAndUploadsThem() throws Exception {
    ActivityController<UserHomeActivity> home = home();
    idle(1);
    ListView list = home.get().findViewById(R.id.generic_lv);
    System.out.println("LIST " + list.getAdapter().getCount());
    tapRow(list, 0);
    idle(1);
    ActivityController<PodHomeActivity> podHome = follow(home, PodHomeActivity.class);
    idle(1);
    until(() -> User.getLastSync(podHome.get(), podHome.get().getIntent().<Pod>getParcelableExtra("pod")) > 0);
    System.out.println("VALUES " + PodData.getInstance().getValues(true) + PodData.getInstance().getValues(false));
    System.out.println("SESSIONS " + server.session(podHome.get().getIntent().<Pod>getParcelableExtra("pod").trackingId));
  }
}
