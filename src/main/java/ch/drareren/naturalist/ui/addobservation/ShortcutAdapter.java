/*
 * Shows shortcut names in a grid through ArrayAdapter's default text views. Each cell is painted
 * with the color stored at the same index of the fragment's shortcutColors, and the text is black
 * or white according to the cell's brightness. shortcutColors must hold an entry for every
 * position the adapter shows.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;

import java.util.ArrayList;

public final class ShortcutAdapter extends ArrayAdapter {
    public final ShortcutFragment fragment;

    public ShortcutAdapter(ShortcutFragment shortcutFragment, FragmentActivity fragmentActivity, ArrayList arrayList) {
        super(fragmentActivity, R.layout.gridview_shortcut_item, arrayList);
        this.fragment = shortcutFragment;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        ShortcutFragment shortcutFragment = this.fragment;
        String trim = ((String) shortcutFragment.shortcutColors.get(i)).trim();
        // A value without "#" gets one prepended, so "ff0000" and "#ff0000" both parse; an
        // unparsable value is logged and the fallback color is kept.
        if (!trim.contains("#")) {
            trim = "#".concat(trim);
        }
        int i2 = -6630;
        try {
            i2 = Color.parseColor(trim);
        } catch (Exception e) {
            shortcutFragment.logger.logMessage(e.getMessage());
        }
        view2.setBackgroundColor(i2);
        // Brightness is a weighted sum of the channels: a pure green cell gives 0.7152 times 255,
        // about 182.4, which is above 128, so its text is black. A pure red cell gives about 54.2
        // and gets white text.
        double red = Color.red(i2);
        Double.isNaN(red);
        Double.isNaN(red);
        double green = Color.green(i2);
        Double.isNaN(green);
        Double.isNaN(green);
        double blue = Color.blue(i2);
        Double.isNaN(blue);
        Double.isNaN(blue);
        // Dark text on light backgrounds, white text on dark ones
        int argb = (red * 0.2126d) + (green * 0.7152d) + (blue * 0.0722d) > 128.0d ? Color.argb(255, 0, 0, 0) : Color.argb(255, 255, 255, 255);
        // The cast relies on the item layout's root being a TextView, which ArrayAdapter's default
        // getView also requires.
        TextView textView = (TextView) view2;
        textView.setTextColor(argb);
        return textView;
    }
}
