package io.midavik.pod.cookie;

import java.nio.charset.Charset;

/**
 * Constants used in cookie handling.
 *
 */
public final class CookieConstants {
    /**
     * The U.S. ASCII character set.
     */
    public static final Charset ASCII = Charset.forName("US-ASCII");
}
