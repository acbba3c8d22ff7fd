/*
 * Checks that an app with no recorded installer yields null and that an installer once set is
 * returned.
 */
package io.fabric.sdk.android.services.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerPackageNameProviderTest {

  @Test
  public void installerNameIsLookedUpAndNoneGivesNull() {
    Context context = RuntimeEnvironment.getApplication();
    // No installer is set yet, so the loader stores "" and the provider reports null.
    assertNull(new InstallerPackageNameProvider().getInstallerPackageName(context));

    // Robolectric's package manager shadow keeps the installer set here.
    context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    // A new provider is needed here, because the first one has already cached the empty value and
    // would not look again.
    assertEquals("com.android.vending", new InstallerPackageNameProvider().getInstallerPackageName(context));
  }
}
