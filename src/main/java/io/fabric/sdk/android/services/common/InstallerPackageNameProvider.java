/*
 * Finds which package installed this app, looking it up once per provider through MemoryValueCache
 * with a loader that asks the PackageManager. getInstallerPackageName gives null both for no
 * installer and for any failure.
 */
package io.fabric.sdk.android.services.common;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.cache.MemoryValueCache;
import io.fabric.sdk.android.services.cache.ValueLoader;

/**
 * Installer name lookup; results go through installerPackageNameCache with
 * installerPackageNameLoader as the loader.
 */
public class InstallerPackageNameProvider {

  // Loads the installer package name, "" when there is none.
  private final ValueLoader<String> installerPackageNameLoader = new ValueLoader<String>() {

    public String loadInstallerPackageName(Context context) {
      String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
      // Mapping null to "" gives the cache a non-null value, so a missing installer is looked up
      // only once and not on every call.
      return (installerPackageName == null) ? "" : installerPackageName;
    }

    @Override
    public String load(Context context) {
      return loadInstallerPackageName(context);
    }
  };

  /**
   * Each provider has its own cache, so a new provider looks the name up again.
   */
  private final MemoryValueCache<String> installerPackageNameCache = new MemoryValueCache<>();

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
      Fabric.getLogger().e("Fabric", "Failed to determine installer package name", e);
    }

    return installerPackageName;
  }
}
