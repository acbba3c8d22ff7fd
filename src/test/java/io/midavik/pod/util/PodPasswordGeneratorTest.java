package io.midavik.pod.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import io.midavik.pod.util.codec.Base32Encoder;
import io.midavik.pod.util.codec.ByteCodec;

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

  @Test
  public void eightCharactersDecodeToTheFiveBytesTheEncoderTookIn() {
    byte[] bytes = {(byte) 0x9C, 0x01, (byte) 0xFF, 0x42, 0x10};
    String text = new Base32Encoder("0123456789ABCDEFGHIJKLMNOPQRSTUV=", false, false).encode(bytes);
    assertArrayEquals(bytes, ByteCodec.decode(text));
  }
}
