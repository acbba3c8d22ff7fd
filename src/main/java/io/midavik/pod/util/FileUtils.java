/*
 * Maps names to files in the app's cache directory, and reads or writes whole files as UTF-8 text
 * or raw bytes. Failures are printed and turn into null or nothing.
 */
package io.midavik.pod.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Response cache files for ApiClient, kept in the app's cache directory.
 */
public class FileUtils {
    private final File dir;

    public FileUtils(Context context) {
        dir = context.getCacheDir();
    }

    public File getFile(String name) {
        // Only builds the path; no file is created.
        return new File(dir, name);
    }

    // A missing or unreadable file gives null.
    public static String readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            // The buffer is sized from the file's length at this moment; a short read ends the
            // loop, and only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeFile(File file, byte[] data) {
        try {
            // FileOutputStream replaces any earlier contents; a failure is printed and the caller
            // is not told.
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
