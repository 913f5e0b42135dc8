/*
 * Posts a JPEG, with optional text fields, as multipart/form-data. The image comes from the File
 * when one was given and otherwise from the byte array. Each non-null params() entry becomes a
 * text part, followed by the image as part "file" named image.jpg, then the closing boundary.
 */
package com.calreren.driverphase2.network.base;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * multipart/form-data upload: params() as text fields and the JPEG (from a File or from memory) as part "file".
 */
public abstract class BaseUploadRequest extends BaseRequest {
    /**
     * The delimiter between parts; it must not occur inside a field value or in the image bytes.
     */
    private static final String BOUNDARY = "----DriverAnywhereBoundary7d93b1";

    /**
     * Only one of file and data is set, by whichever constructor was used.
     */
    private File file;
    private byte[] data;

    public BaseUploadRequest(File file) {
        this.file = file;
    }

    public BaseUploadRequest(byte[] data) {
        this.data = data;
    }

    public HashMap<String, Object> params() {
        return new HashMap<>();
    }

    @Override
    String query() {
        return "";
    }

    @Override
    void send(HttpURLConnection connection) throws IOException {
        // The whole file is read into memory before anything is written, so a read error is an
        // IOException that reaches networkFailure before the method is set.
        byte[] image = file != null ? FileUtils.readFileToByteArray(file) : data;
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = connection.getOutputStream();
        HashMap<String, Object> params = params();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // Values are written through string concatenation, i.e. their toString();
                    // entries with null values are skipped entirely.
                    write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + entry.getValue() + "\r\n");
                }
            }
        }
        write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\""
                + "\r\nContent-Type: image/jpeg\r\n\r\n");
        // With no image, an empty file part is still sent.
        if (image != null) {
            out.write(image);
        }
        // The leading CRLF ends the image part, and the trailing "--" marks the last boundary.
        write(out, "\r\n--" + BOUNDARY + "--\r\n");
        out.close();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
