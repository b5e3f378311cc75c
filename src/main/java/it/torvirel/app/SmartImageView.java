/*
 * Loads a remote image into the view off the main thread. setImageUrl calls cancel on the view's
 * previous SmartImageTask, wraps the URL in a WebImage and queues a new task on a pool shared by
 * every instance. The completion handler sets the bitmap only when one was decoded, so a failed
 * load keeps whatever the view already shows. WebImage does the blocking HTTP fetch and the
 * decode.
 */
package it.torvirel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that shows the image at a URL: a SmartImageTask loads it on a background thread
 * and hands the bitmap back on the main thread.
 */
public class SmartImageView extends ImageView
{
    /**
     * Static, so at most four downloads run at once across all SmartImageViews; further tasks wait
     * in the pool's queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);
    private SmartImageTask currentTask;

    public SmartImageView(Context context) { super(context); }
    public SmartImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public SmartImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setImageUrl(final String url)
    {
        // Calling cancel first is meant to keep an older, slower request from replacing a newer
        // image on a reused view.
        if (currentTask != null) currentTask.cancel();
        currentTask = new SmartImageTask(getContext(), new WebImage(url));
        currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap != null) setImageBitmap(bitmap);
            }
        });
        threadPool.execute(currentTask);
    }

    /** A SmartImage that reads the image from its URL. */
    static class WebImage implements SmartImage
    {
        private final String url;

        WebImage(String url) { this.url = url; }

        @Override
        public Bitmap getBitmap(Context context)
        {
            // A null URL, and any failure below (bad URL, timeout, an HTTP error status,
            // undecodable data), gives null.
            if (url == null) return null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // Runs after the stream is closed, whether decoding returned or threw.
                    conn.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }
    }
}
