/*
 * Sizes are counted in kilobytes: with a 256 MB heap the limit is 65536 KB, and a 4,000,000-byte
 * bitmap counts as 3906 KB.
 */
package images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The pictures ImageLoader has decoded, by address, dropping the least recently used beyond a
 * quarter of the heap (sizes in KB).
 */
public class MemoryCache extends LruCache<String, Bitmap> {
    public MemoryCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 4));
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
