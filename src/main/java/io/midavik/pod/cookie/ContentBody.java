/*
 * Supplies a part's type, optional file name and bytes; MultipartBuilder writes the boundary and
 * header fields around them.
 */
package io.midavik.pod.cookie;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content of one multipart part.
 */
public abstract class ContentBody {

    public abstract String getMimeType();

    // Null for a part that is not a file.
    public abstract String getFilename();

    public abstract void writeTo(OutputStream out) throws IOException;
}
