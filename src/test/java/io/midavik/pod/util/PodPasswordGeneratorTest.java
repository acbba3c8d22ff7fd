/*
 * Checks PodPasswordGenerator.verify: a code that does not match the MAC gives false, and
 * characters outside its alphabet throw IllegalArgumentException.
 */
package io.midavik.pod.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PodPasswordGeneratorTest {

  @Test
  public void wrongAccessCodeIsRefused() {
    assertFalse(PodPasswordGenerator.verify("00000000", "AA:BB:CC:DD:EE:FF"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void codeOutsideTheAlphabetThrows() {
    // AccessCodeDialog shows "denied" for any exception.
    PodPasswordGenerator.verify("WXYZ!!!!", "AA:BB:CC:DD:EE:FF");
  }
}
