/*
 * Collects named parts and writes them as a multipart/form-data body through the Apache HttpEntity
 * interface. addPart builds each part's header fields and stores them at the same index as its
 * body, and writeTo walks both lists in step. The body is produced again on every writeTo, and
 * getContent buffers one full copy in memory.
 */
package io.midavik.pod.cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data request body. Each part carries its fields in a CookieStore; STRICT also
 * names the type of text parts, BROWSER_COMPATIBLE only that of files.
 */
public class MultipartBuilder implements HttpEntity {
    private static final byte[] CRLF = {'\r', '\n'};

    private final CookiePolicy policy;
    /**
     * Random and fixed for the builder's life, so getContentType and writeTo name the same
     * boundary; a UUID without dashes is 32 hex characters.
     */
    private final String boundary = UUID.randomUUID().toString().replace("-", "");
    private final List<CookieStore> headers = new ArrayList<CookieStore>();
    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    public MultipartBuilder(CookiePolicy policy) {
        this.policy = policy;
    }

    public void addPart(String name, ContentBody body) {
        CookieStore fields = new CookieStore();
        // Name and file name go between the quotes as given. Example: name "log" with a FileBody
        // named "a.csv" gives form-data; name="log"; filename="a.csv".
        String disposition = "form-data; name=\"" + name + "\"";
        if (body.getFilename() != null) {
            disposition += "; filename=\"" + body.getFilename() + "\"";
        }
        fields.add(new Cookie("Content-Disposition", disposition));
        if (policy == CookiePolicy.STRICT || body.getFilename() != null) {
            fields.add(new Cookie("Content-Type", body.getMimeType()));
        }
        headers.add(fields);
        bodies.add(body);
    }

    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < bodies.size(); i++) {
            // Each part is written as --boundary, its header lines, an empty line, the body, then
            // CRLF; the closing line adds -- after the boundary.
            writeAscii(out, "--" + boundary);
            out.write(CRLF);
            for (Cookie field : headers.get(i)) {
                writeAscii(out, field.toString());
                out.write(CRLF);
            }
            out.write(CRLF);
            bodies.get(i).writeTo(out);
            out.write(CRLF);
        }
        writeAscii(out, "--" + boundary + "--");
        out.write(CRLF);
        out.flush();
    }

    private static void writeAscii(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(CookieConstants.ASCII));
    }

    /**
     * True because writeTo rebuilds the output from the kept parts each time.
     */
    public boolean isRepeatable() {
        return true;
    }

    public boolean isChunked() {
        return true;
    }

    /**
     * -1 reports an unknown length, which matches isChunked.
     */
    public long getContentLength() {
        return -1;
    }

    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public Header getContentEncoding() {
        return null;
    }

    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public boolean isStreaming() {
        return false;
    }

    @Deprecated
    public void consumeContent() {
    }
}
