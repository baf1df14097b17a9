/*
 * Fetches push images over HTTP and decodes them with BitmapFactory. Every failure becomes null,
 * so callers must handle a missing image. resizeBitmap then caps a bitmap at the screen width
 * before it is shown. Both network calls block and must run off the main thread.
 */
package co.garvalor.app.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads and decodes push images. Call it off the main thread.
 */
public class ImageLoader {
    @SuppressLint("StaticFieldLeak")
    public static ImageLoader instance;
    public final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Null on any failure: a bad URL, an HTTP error or bytes that are no image. frames and meta
     * are not needed to load it.
     */
    public Bitmap getBitmap(String url, int frames, Context context, JSONObject meta) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only 200 passes; even another 2xx status such as 204 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error("Image download failed with HTTP " + connection.getResponseCode() + ": " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not an image, so this path can also
                // give null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Logger.error("Image download failed: " + url + " " + e);
            return null;
        } finally {
            // The null check covers a failure inside openConnection itself, before connection is
            // set.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Scales a bitmap wider than the screen down to the screen's width, keeping its aspect ratio.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Bitmaps no wider than the screen are returned as they are, never enlarged.
        if (bitmap.getWidth() <= screenWidth) {
            return bitmap;
        }
        // The height is scaled by the same ratio as the width: 2160×1080 on a 1080-pixel screen
        // gives 1080×540; the long product avoids int overflow on large images.
        int height = (int) ((long) bitmap.getHeight() * screenWidth / bitmap.getWidth());
        // Math.max keeps a very wide, thin image from getting height 0: 4000×2 on 1080 pixels
        // computes 0, which becomes 1.
        return Bitmap.createScaledBitmap(bitmap, screenWidth, Math.max(1, height), true);
    }
}
