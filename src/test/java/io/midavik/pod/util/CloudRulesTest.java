package io.midavik.pod.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

  @Test
  public void readingJsonGivesPlainNumbersWithReadingsToTwoDecimals() {
    assertEquals("[3,-7]", ReadingJson.toJsonArray(Arrays.asList(3, -7)).toString());
    assertEquals("[21.46,-5.1]", ReadingJson.readingsToJson(Arrays.asList(21.456f, -5.1f)).toString());
    assertEquals("[1700000000]", ReadingJson.timestampsToJson(Arrays.asList(1700000000L)).toString());
  }

  @Test
  public void offsetIsSentOnlyForARealZone() {
    assertTrue(ServerFeatures.supportsTimeZone("America/New_York"));
    assertFalse(ServerFeatures.supportsTimeZone("null"));
    assertFalse(ServerFeatures.supportsTimeZone(""));
    assertFalse(ServerFeatures.supportsTimeZone(null));
  }
}
