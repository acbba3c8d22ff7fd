// Stand-in for the crash-reporting SDK's native-crash kit, which no registry serves: a kit handed
// to Fabric.with.
package com.crashlytics.android.ndk;

/**
 * Empty, unlike the SDK class, which is a Fabric Kit.
 */
public class CrashlyticsNdk {
}
