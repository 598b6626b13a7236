package com.cydero.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CyderoBitmapUtil {
    private static final String TAG = "CyderoBitmapUtil";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Downloads the image at the URL and decodes it; null when either fails. The download runs on
     * its own thread, since Android refuses network access on the main thread, where the
     * notification receiver runs.
     */
    public static Bitmap getLargeIconFromUrl(Context context, final String url) {
        FutureTask<Bitmap> download = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(download).start();
        try {
            return download.get();
        } catch (Exception e) {
            Log.w(TAG, "Large icon download failed: " + e);
            return null;
        }
    }
}
