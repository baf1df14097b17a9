/*
 * Posts one JSON body to a URL as UTF-8 with blocking HttpURLConnection calls. It throws
 * IOException on a failed connection or any status outside 200 to 299, and always disconnects. It
 * is shared as one eagerly created instance that holds no state.
 */
package co.garvalor.app.android;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts JSON bodies over HTTP. Call it off the main thread.
 */
public class EventUploader {
    public static final EventUploader instance = new EventUploader();

    public static EventUploader getInstance() {
        return instance;
    }

    public void send(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 15 seconds for both connecting and reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before the status is read, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, such as 204 passing or 404 failing, becomes an
            // IOException for the caller to handle.
            if (code < 200 || code >= 300) {
                throw new IOException("Upload to " + url + " failed with HTTP " + code);
            }
            Logger.debug("Uploaded to " + url);
        } finally {
            connection.disconnect();
        }
    }
}
