/*
 * Holds one immutable name and value pair; toString gives the "name: value" line MultipartBuilder
 * writes for each field.
 */
package io.midavik.pod.cookie;

/**
 * One header field of a multipart part, e.g. Content-Type: image/jpeg.
 */
public class Cookie {
    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + ": " + value;
    }
}
