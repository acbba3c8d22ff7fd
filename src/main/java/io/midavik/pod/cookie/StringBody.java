/*
 * Holds text as UTF-8 bytes for a multipart part; with no file name, MultipartBuilder adds its
 * Content-Type only under STRICT.
 */
package io.midavik.pod.cookie;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A text part, sent as UTF-8.
 */
public class StringBody extends ContentBody {
    private final byte[] content;

    public StringBody(String text) {
        // Encoded once here, so each writeTo sends the same bytes.
        content = text.getBytes(Charset.forName("UTF-8"));
    }

    public String getMimeType() {
        return "text/plain; charset=UTF-8";
    }

    public String getFilename() {
        return null;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }
}
