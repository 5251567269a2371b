/*
 * displayImage records the view's latest address in imageViews, answers at once from memoryCache
 * on a hit, and otherwise submits getBitmap to a pool of five threads. A loaded bitmap is cached
 * by address and posted to the main thread, where it is set only if imageViews still maps the view
 * to that address. getBitmap downloads a remote address once into cacheDir, under its hash code,
 * reuses that file afterwards, and decodes local paths directly. The views are held weakly, so
 * registering a view does not keep it alive.
 */
package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.AppLog;

/**
 * Shows pictures from the server or from files in ImageViews, loaded off the UI thread: from the
 * memory cache, else from the "LazyList" file cache, else downloaded into it. A picture is decoded
 * shrunk by powers of two while both sides stay at least imageSize pixels. A recycled view gets
 * only the last picture asked for it, and a picture that cannot be loaded leaves the view as it is.
 */
public class ImageLoader {
    public final MemoryCache memoryCache = new MemoryCache();
    public final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public final ExecutorService executorService = Executors.newFixedThreadPool(5);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final File cacheDir;
    /**
     * Minimum side, in pixels, that the sample-size loop in getBitmap keeps.
     */
    public int imageSize = 300;

    public ImageLoader(Context context) {
        // The external files directory when storage is mounted, else the app cache directory.
        if (Environment.getExternalStorageState().equals("mounted")) {
            cacheDir = new File(context.getExternalFilesDir("mounted"), "LazyList");
        } else {
            cacheDir = context.getCacheDir();
        }
        // Created up front so that downloads can write into it.
        cacheDir.mkdirs();
    }

    public void displayImage(final ImageView imageView, final String url) {
        // Registered before the cache check, so a pending load for an older address cannot
        // overwrite a cache hit.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) {
                    return;
                }
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    public void load(ImageView imageView, String url) { displayImage(imageView, url); }

    public Bitmap getBitmap(String url) {
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        // Any address without an http or https prefix is taken as a local file path.
        File file = remote ? new File(cacheDir, String.valueOf(url.hashCode())) : new File(url);
        if (remote && !file.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // The partial file is removed, so a later request downloads again instead of
                // decoding a truncated cache file.
                file.delete();
                AppLog.error("ImageLoader", "Cannot download " + url + ": " + e.getMessage());
                return null;
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For a 1200x900 picture and imageSize 300: 600 and 450 both reach 300, so the sample
        // becomes 2. Next, 300 reaches 300 but 225 does not, so the picture decodes at 600x450.
        while (bounds.outWidth / options.inSampleSize / 2 >= imageSize && bounds.outHeight / options.inSampleSize / 2 >= imageSize) {
            options.inSampleSize *= 2;
        }
        // If the file cannot be decoded, the bounds stay at -1, the loop never runs and this
        // returns null.
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
