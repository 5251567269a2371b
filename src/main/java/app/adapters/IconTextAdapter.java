/*
 * Builds list rows that pair a text with an optional icon, both taken from two parallel arrays by
 * row position. getView hands every row to createView, which inflates a new row instead of reusing
 * convertView, sets the text, then either loads the icon resource or clears the image.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.drareren.naturalist.R;

/**
 * An adapter displaying an icon and a text.
 */
public abstract class IconTextAdapter extends ArrayAdapter {
    public final Context context;
    public final String[] items;
    public final int[] iconIds;

    /**
     * iconIds must be at least as long as items, or createView throws for positions past its end.
     */
    public IconTextAdapter(Context context, String[] items, int[] iconIds) {
        super(context, R.layout.icon_text_adapter_layout, items);
        this.context = context;
        this.items = items;
        this.iconIds = iconIds;
    }

    public final View createView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.icon_text_adapter_layout, parent, false);

        TextView text = (TextView) row.findViewById(R.id.text);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);

        text.setText(items[position]);

        final Integer iconId = iconIds[position];
        // An id of zero marks a row without an icon, so the image view is emptied instead of
        // loading resource 0.
        if (iconId != 0) {
            icon.setImageResource(iconId);
        } else {
            icon.setImageDrawable(null);
        }

        return row;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent);
    }
}
