/*
 * Shows a list of row maps through SimpleAdapter, tints the row at an optional highlight position
 * and leaves every other row transparent, and tags each row view with the string form of its "ID"
 * entry. That same entry, parsed as a long, is the row's item id. The constructor also prepares a
 * cache directory: a LazyList folder in external app storage when storage is mounted, otherwise
 * the internal cache directory, created when absent.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import images.MemoryCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

public final class HighlightListAdapter extends SimpleAdapter {

    public final String idKey;
    public final List items;
    public final Integer highlightPosition;

    public HighlightListAdapter(Context context, ArrayList items, int resource, String[] from, int[] to, Integer highlightPosition) {
        super(context, items, resource, from, to);
        this.items = items;
        this.idKey = "ID";
        this.highlightPosition = highlightPosition;
        File cacheDir;
        new MemoryCache();
        Collections.synchronizedMap(new WeakHashMap());
        if (Environment.getExternalStorageState().equals("mounted")) {
            cacheDir = new File(context.getExternalFilesDir("mounted"), "LazyList");
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        Executors.newFixedThreadPool(5);
    }

    public final long getItemId(int position) {
        // Parses the string form of the row's "ID" value, so 42 and "42" both give 42L. A missing
        // key becomes "null" and throws NumberFormatException.
        return Long.parseLong(String.valueOf(((HashMap)this.items.get(position)).get(this.idKey)));
    }

    public final View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        // Both branches set a colour because a recycled view may still carry the tint from another
        // position. A null highlight position leaves every row plain.
        if (this.highlightPosition != null && this.highlightPosition == position) {
            view.setBackgroundColor(Color.parseColor("#AAffcc31"));
        } else {
            view.setBackgroundColor(Color.parseColor("#00000000"));
        }

        view.setTag(((HashMap)this.getItem(position)).get(this.idKey).toString());
        return view;
    }
}
