/*
 * Checks how ApiResponse turns a server reply into success or failure plus error text. It also
 * checks how parseReply raises BaseMidavikFragment's static rejected and failed request counters,
 * depending on the HTTP status.
 */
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

  /**
   * Minimal subclass whose parse hands the text straight to parseJson with a null first argument.
   */
  private static class Reply extends ApiResponse {
    @Override
    protected boolean parseResponse(String response) {
      return parseJson(null, response);
    }
  }

  @Test
  public void errorCodeMarksFailureAndCarriesTheServersText() {
    Reply reply = new Reply();
    // An errorCode of 400 makes the reply a failure even though success is true.
    assertFalse(reply.parseResponse("{\"success\":true,\"errorCode\":400,\"error\":\"Stop time has already been set\"}"));
    assertEquals("Stop time has already been set", reply.getErrorMessage());
    // An errorCode of -1 counts as success, and text that is not JSON counts as failure.
    assertTrue(new Reply().parseResponse("{\"errorCode\":-1}"));
    assertFalse(new Reply().parseResponse("Connection refused"));
  }

  @Test
  public void onlyFailedRepliesCountAndOnlyUnexpectedStatusesAsFailedRequests() {
    Reply reply = new Reply();
    // The counters are static and shared across tests, so only the change is asserted.
    int rejected = BaseMidavikFragment.rejectedRequestCount;
    int failed = BaseMidavikFragment.failedRequestCount;
    assertTrue(reply.parseReply(201, "{}"));
    assertFalse(reply.parseReply(200, "{\"errorCode\":400}"));
    for (int status : new int[] {401, 403, 0, 500}) {
      assertFalse(reply.parseReply(status, "{}"));
    }
    // Of the five failing calls, the test expects three to raise the rejected count and two the
    // failed count.
    assertEquals(rejected + 3, BaseMidavikFragment.rejectedRequestCount);
    assertEquals(failed + 2, BaseMidavikFragment.failedRequestCount);
  }
}
