package io.fabric.sdk.android.services.common;

import android.content.Context;

/**
 * Installer name lookup; results go through b with a as the loader.
 */
public class p {

  // Loads the installer package name, "" when there is none.
  private final io.fabric.sdk.android.services.cache.ValueLoader<String> a = new io.fabric.sdk.android.services.cache.ValueLoader<String>() {

    public String a(Context context) {
      String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      return (installerPackageName == null) ? "" : installerPackageName;
    }

    @Override
    public String load(Context context) {
      return a(context);
    }
  };

  private final io.fabric.sdk.android.services.cache.MemoryValueCache<String> b = new io.fabric.sdk.android.services.cache.MemoryValueCache<>();

//region Public Methods
  public String a(Context context) {
    String installerPackageName = null;

    try {
      installerPackageName = b.get(context, a);
      // An empty value means no installer, so callers get null, never "".
      if ("".equals(installerPackageName)) {
        installerPackageName = null;
      }
    } catch (Exception e) {
      // Any failure is only logged, and null is returned.
      io.fabric.sdk.android.Fabric.getLogger().e("Fabric", "Failed to determine installer package name", e);
    }

    return installerPackageName;
  }
}
