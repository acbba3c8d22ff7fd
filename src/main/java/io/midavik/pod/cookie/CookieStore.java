package io.midavik.pod.cookie;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A store of cookies, kept in the order they were added and indexed by lower-cased name.
 *
 */
public class CookieStore implements Iterable<Cookie> {
    /**
     * Keeps insertion order across all names. The map groups cookies by name lower-cased with
     * Locale.US, so lookups ignore case whatever the device locale.
     */
    private final List<Cookie> cookies = new LinkedList<Cookie>();
    private final Map<String, List<Cookie>> cookiesByName = new HashMap<String, List<Cookie>>();

    /**
     * Returns null for a null or unknown name. When a name has duplicates, the earliest added
     * cookie wins.
     */
    public Cookie findByName(String name) {
        Cookie cookie = null;
        if (name != null) {
            name = name.toLowerCase(Locale.US);
        } else {
            return null;
        }

        // first cookie registered under that name, if any
        List<Cookie> namedCookies = cookiesByName.get(name);
        if (namedCookies != null && !namedCookies.isEmpty()) {
            cookie = namedCookies.get(0);
        }

        return cookie;
    }

    /**
     * Null is ignored. Same-named cookies are kept side by side, and nothing is replaced.
     */
    public void add(Cookie cookie) {
        if (cookie != null) {
            final String lowercasedName = cookie.getName().toLowerCase(Locale.US);
            List<Cookie> cookiesByName = this.cookiesByName.get(lowercasedName);
            if (cookiesByName == null) {
                cookiesByName = new LinkedList<Cookie>();
                this.cookiesByName.put(lowercasedName, cookiesByName);
            }
            cookiesByName.add(cookie);
            this.cookies.add(cookie);
        }
    }

    /**
     * Returns an unmodifiable iterator over the cookies in this store. Cookies that were added
     * first are returned first.
     */
    public Iterator<Cookie> iterator() {
        // Calling remove() on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(cookies).iterator();
    }

    public String toString() {
        return cookies.toString();
    }
}
