package io.midavik.pod.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.midavik.pod.ui.BaseMidavikFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

  private static class Reply extends ApiResponse {
    @Override
    protected boolean parseResponse(String response) {
      return parseJson(null, response);
    }
  }

  @Test
  public void errorCodeMarksFailureAndCarriesTheServersText() {
    Reply reply = new Reply();
    assertFalse(reply.parseResponse("{\"success\":true,\"errorCode\":400,\"error\":\"Stop time has already been set\"}"));
    assertEquals("Stop time has already been set", reply.getErrorMessage());
    assertTrue(new Reply().parseResponse("{\"errorCode\":-1}"));
    assertFalse(new Reply().parseResponse("Connection refused"));
  }

  @Test
  public void onlyFailedRepliesCountAndOnlyUnexpectedStatusesAsFlags() {
    Reply reply = new Reply();
    int count = BaseMidavikFragment.count;
    int flags = BaseMidavikFragment.flags;
    assertTrue(reply.parseReply(201, "{}"));
    assertFalse(reply.parseReply(200, "{\"errorCode\":400}"));
    for (int status : new int[] {401, 403, 0, 500}) {
      assertFalse(reply.parseReply(status, "{}"));
    }
    assertEquals(count + 3, BaseMidavikFragment.count);
    assertEquals(flags + 2, BaseMidavikFragment.flags);
  }
}
