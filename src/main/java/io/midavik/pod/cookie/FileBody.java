/*
 * Streams a file's bytes into a multipart body, with the mime type and file name fixed at
 * construction.
 */
package io.midavik.pod.cookie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file part, sent under the given name and mime type.
 */
public class FileBody extends ContentBody {
    private final File file;
    private final String mimeType;
    private final String filename;

    public FileBody(File file, String mimeType, String filename) {
        this.file = file;
        this.mimeType = mimeType;
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public void writeTo(OutputStream out) throws IOException {
        // The file is opened on each call, so every write sends the contents as they are at that
        // moment.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases the file handle even when a read or write throws.
            in.close();
        }
    }
}
