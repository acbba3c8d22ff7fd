package io.fabric.sdk.android.services.common;

import android.content.Context;

/**
 * Installer name lookup; results go through installerPackageNameCache with installerPackageNameLoader as the loader.
 */
public class InstallerPackageNameProvider {

  // Loads the installer package name, "" when there is none.
  private final io.fabric.sdk.android.services.cache.ValueLoader<String> installerPackageNameLoader = new io.fabric.sdk.android.services.cache.ValueLoader<String>() {

    public String loadInstallerPackageName(Context context) {
      String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      return (installerPackageName == null) ? "" : installerPackageName;
    }

    @Override
    public String load(Context context) {
      return loadInstallerPackageName(context);
    }
  };

  private final io.fabric.sdk.android.services.cache.MemoryValueCache<String> installerPackageNameCache = new io.fabric.sdk.android.services.cache.MemoryValueCache<>();

//region Public Methods
  public String getInstallerPackageName(Context context) {
    String installerPackageName = null;

    try {
      installerPackageName = installerPackageNameCache.get(context, installerPackageNameLoader);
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
