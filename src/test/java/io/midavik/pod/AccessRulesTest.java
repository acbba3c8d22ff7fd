/*
 * Checks MidavikApplication.isAllowed against owner lists loaded into PodData, with a saved login
 * whose company type is 7. Each test starts from a reset PodData, so an owner list from an earlier
 * test cannot carry over.
 */
package io.midavik.pod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;

import io.midavik.pod.model.Login;
import io.midavik.pod.model.PodData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
  // The app's package, com.coldtrak.flashlink.ble, is app variant 3.
  private static final int VARIANT = 3;
  private Context context;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    new Login(new JSONObject("{\"company\":{\"id\":5,\"type\":7}}")).save(context);
    PodData.getInstance().resetInstance();
  }

  // The pod's OWNER_ID value: two app variants (list A), then four device types (list B).
  private static void owners(int a0, int a1, int b0, int b1, int b2, int b3) {
    // The six shorts fill the first twelve of the twenty bytes, big-endian as ByteBuffer writes by
    // default; the last eight stay zero.
    ByteBuffer buf = ByteBuffer.allocate(20);
    for (int id : new int[] {a0, a1, b0, b1, b2, b3}) {
      buf.putShort((short) id);
    }
    PodData.getInstance().setOwnerIds(buf.array());
  }

  @Test
  public void podWithoutOwnerListIsOpenToAll() {
    // Before any owner list is set, access is allowed.
    assertTrue(MidavikApplication.isAllowed(context));
    owners(0, 0, 9, 0, 0, 0);
    // With both variant slots zero, access is still allowed even though device type 9 is not the
    // login's 7.
    assertTrue(MidavikApplication.isAllowed(context));
  }

  @Test
  public void podOfOtherAppVariantIsRefused() {
    owners(1, 2, 0, 0, 0, 0);
    // Neither listed variant is 3, so access is refused.
    assertFalse(MidavikApplication.isAllowed(context));
  }

  @Test
  public void listedVariantPassesUnlessDeviceTypeIsNotListed() {
    owners(2, VARIANT, 0, 0, 0, 0);
    // A listed variant with all device slots zero passes.
    assertTrue(MidavikApplication.isAllowed(context));
    // The saved login's company type, 7, must be among the listed device types.
    owners(VARIANT, 0, 4, 7, 0, 0);
    assertTrue(MidavikApplication.isAllowed(context));
    owners(VARIANT, 0, 4, 8, 0, 0);
    assertFalse(MidavikApplication.isAllowed(context));
  }
}
