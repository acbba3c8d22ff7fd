// Stand-in for the crash-reporting SDK's crash kit, which no registry serves: a kit handed to
// Fabric.with.
package com.crashlytics.android;

/**
 * Empty, unlike the SDK class, which is a Fabric Kit with static logging methods.
 */
public class Crashlytics {
}
