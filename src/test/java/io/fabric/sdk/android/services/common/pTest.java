package io.fabric.sdk.android.services.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class pTest {

  @Test
  public void installerNameIsLookedUpAndNoneGivesNull() {
    Context context = RuntimeEnvironment.getApplication();
    assertNull(new p().a(context));

    // Robolectric's package manager shadow keeps the installer set here.
    context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    assertEquals("com.android.vending", new p().a(context));
  }
}
