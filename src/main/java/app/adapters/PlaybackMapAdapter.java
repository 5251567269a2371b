/*
 * Renders rows through SimpleAdapter's usual from/to binding, then styles each by its
 * "isAvailable" entry. Unavailable rows get a grey title and their image set from the row's
 * "playback_image" resource id; available rows get a white title.
 */
package app.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PlaybackMapAdapter extends SimpleAdapter {
    public final List items;

    public PlaybackMapAdapter(FragmentActivity a, ArrayList fillMaps, String[] from, int[] to) {
        super(a, fillMaps, R.layout.playback_map, from, to);
        // Kept so getView can read the extra keys of each row map.
        this.items = fillMaps;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap map = (HashMap)items.get(position);

        // Each row map needs a Boolean "isAvailable"; a missing entry makes the unboxing throw
        // NullPointerException.
        if (!(Boolean)map.get("isAvailable")) {
            ((TextView) view.findViewById(R.id.playback_title)).setTextColor(Color.GRAY);
            ((ImageView) view.findViewById(R.id.playback_image)).setImageResource((Integer)((HashMap)items.get(position)).get("playback_image"));
        } else {
            ((TextView) view.findViewById(R.id.playback_title)).setTextColor(Color.WHITE);
        }

        return view;
    }

}
