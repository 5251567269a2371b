/*
 * Binds a list of row maps to the home place rows through SimpleAdapter and adds three things: a
 * row id parsed from each map's "ID", that id as the row view's tag, and two icons switched by the
 * LOCAL_DATA and HIDDEN entries. items keeps the list handed to the superclass so that each row
 * map can be read by position.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HomePlaceListAdapter extends SimpleAdapter {
    public final List items;
	public final String idTag;

    public HomePlaceListAdapter(FragmentActivity a, ArrayList fillMaps, String[] from, int[] to) {
        super(a, fillMaps, R.layout.activity_home_listitem_object, from, to);
        this.items = fillMaps;
        this.idTag = "ID";
    }

    /**
     * Each row map must hold a numeric "ID". A missing key becomes the text "null", so parseLong
     * throws NumberFormatException.
     */
    @Override
    public long getItemId(int position) {
		// String.valueOf turns a Long or Integer id into digits, for example 42 becomes "42" and
		// then 42L.
		String id = String.valueOf(((HashMap)items.get(position)).get(this.idTag));
        return Long.parseLong(id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The tag holds the raw ID object, so code that has only the view can read the place id.
        view.setTag(((HashMap)getItem(position)).get(this.idTag));

        HashMap item = (HashMap)items.get(position);
        Boolean localData;
        // LOCAL_DATA is parsed from its text, so only "true" (ignoring case) shows the icon. A
        // missing key hides it.
        if (item.get("LOCAL_DATA") != null) localData = Boolean.parseBoolean(item.get("LOCAL_DATA").toString());
        else localData = false;

        // Both icon states are set on every call because convertView may be a recycled row that
        // still shows the previous row's icons.
        if (localData) view.findViewById(R.id.home_imageview_localdata).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.home_imageview_localdata).setVisibility(View.GONE);

        // HIDDEN only has to be present. Any non-null value, even false, shows the hidden icon.
        if (item.get("HIDDEN") != null) view.findViewById(R.id.home_imageview_hidden).setVisibility(View.VISIBLE);
        else view.findViewById(R.id.home_imageview_hidden).setVisibility(View.GONE);
        return view;
    }

}
