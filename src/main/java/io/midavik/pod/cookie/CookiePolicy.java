/*
 * Names two cookie-handling modes, strict and browser-compatible; no code here acts on either.
 */
package io.midavik.pod.cookie;

public enum CookiePolicy {
    STRICT,
    BROWSER_COMPATIBLE
}
