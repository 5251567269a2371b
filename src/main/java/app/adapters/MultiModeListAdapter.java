/*
 * A SimpleAdapter with three behaviours chosen by mode. In mode 0, it draws action items from maps
 * holding listview_title, listview_description and listview_image, greying the positions listed in
 * items. In mode 1, it lets SimpleAdapter bind the row, then tags it with the map value under the
 * key in data and styles selected rows; getItemId also reads that key. Every other mode draws
 * protocol rows: data holds an id_universal value, and rows that do not match it are greyed with
 * their icon and checkbox hidden, while an empty string keeps every row active.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ch.drareren.naturalist.R;

import images.ImageLoader;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MultiModeListAdapter extends SimpleAdapter
{
    public final int mode;
    public final Context context;
    public final List items;
    public Object data;
    public final Object layout;

    public MultiModeListAdapter(Context context, ArrayList list, String[] from, int[] to, ArrayList ids)
    {
        super(context, list, ch.drareren.naturalist.R.layout.fab_list_action_item, from, to);
        mode = 0;
        this.context = context;
        // In mode 0, items is a list of Integer positions to grey out, not the row data.
        items = ids;
        layout = ch.drareren.naturalist.R.layout.fab_list_action_item;
        // The same list of row maps given to SimpleAdapter; mode 0 reads titles, descriptions and
        // images from it.
        data = list;
    }

    /**
     * In mode 1, key names the map entry holding the row id; in the other modes it is an
     * id_universal value to match, with "" matching all rows.
     */
    public MultiModeListAdapter(Context context, ArrayList list, int resource, String[] from, int[] to, String key, int mode)
    {
        super(context, list, resource, from, to);
        this.mode = mode;
        // Mode 2 and the other modes set the same fields and differ only in the object stored in
        // layout.
        if(mode != 2)
        {
            this.context = context;
            items = list;
            data = key;
            layout = new ImageLoader(context);
            return;
        } else
        {
            data = "";
            layout = ErrorReporter.getInstance();
            this.context = context;
            items = list;
            data = key;
            return;
        }
    }

    public final long getItemId(int position)
    {
        switch(mode)
        {
        case 1: // '\001'
            // String.valueOf accepts a String or a number, so a value of 42 or "42" gives id 42; a
            // missing key turns into "null" and makes parseLong throw NumberFormatException.
            return Long.parseLong(String.valueOf(((HashMap)items.get(position)).get((String)data)));

        default:
            return super.getItemId(position);
        }
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        final List items = this.items;
        final Object data = this.data;
        switch (mode) {
        case 1: // '\001'
        	final View getView = super.getView(position, convertView, parent);
        	// The tag is the row's id value read under the key held in data.
        	getView.setTag(((HashMap)getItem(position)).get((String)data));
        	
        	TextView tvName = (TextView)getView.findViewById(R.id.listitem_preference_specie_site_taxo_name);
        	
            if(tvName != null)
            {
                // A missing SELECTED entry counts as not selected; style 1 is bold and 0 normal,
                // and both are set so a recycled row loses the previous row's look.
                if(((HashMap)items.get(position)).get("SELECTED") != null && ((Boolean)((HashMap)items.get(position)).get("SELECTED")).booleanValue())
                    tvName.setTypeface(null, 1);
                else
                    tvName.setTypeface(null, 0);
            }
            TextView tvSite = (TextView)getView.findViewById(R.id.listitem_preference_specie_site_website);
            if(tvSite != null)
                if(((HashMap)items.get(position)).get("SELECTED") != null && ((Boolean)((HashMap)items.get(position)).get("SELECTED")).booleanValue())
                    tvSite.setTextColor(Color.rgb(255, 202, 40));
                else
                    tvSite.setTextColor(Color.GRAY);
            return getView;

        case 0: // '\0'
        	
        
	        // layout is an Integer only when the five-argument constructor was used, so mode 0
	        // depends on that constructor. The row is inflated fresh each time, which is why the
	        // grey text below never needs resetting.
	        final View fView = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(((Integer)layout).intValue(), parent, false);
	        
	        final TextView tvTitle = (TextView)fView.findViewById(ch.drareren.naturalist.R.id.fab_item_title);
	        tvTitle.setText((CharSequence)((HashMap)((List)data).get(position)).get("listview_title"));
	        // Integer.valueOf(position) lets List.contains match the boxed positions by equals.
	        if(items.contains(Integer.valueOf(position)))
	            tvTitle.setTextColor(Color.GRAY);
	        
	        final TextView tvDescr = (TextView)fView.findViewById(ch.drareren.naturalist.R.id.fab_item_description);
	        tvDescr.setText((CharSequence)((HashMap)((List)data).get(position)).get("listview_description"));
	        if(items.contains(Integer.valueOf(position)))
	            tvDescr.setTextColor(Color.GRAY);
	        
	        final ImageView imProtocol = (ImageView)fView.findViewById(ch.drareren.naturalist.R.id.fab_item_image);
	        // listview_image holds a drawable resource id written as a decimal string.
	        imProtocol.setImageResource(Integer.parseInt((String)((HashMap)((List)data).get(position)).get("listview_image")));
	        
	        
        
	        return fView;
        
	        
	        
	        
        default:
        	final View adapView = super.getView(position, convertView, parent);
        	final ImageButton icon = (ImageButton)adapView.findViewById(ch.drareren.naturalist.R.id.protocol_item_icon);
        	final TextView refName = (TextView)adapView.findViewById(ch.drareren.naturalist.R.id.protocol_item_ref_name);
        	final TextView siteName = (TextView)adapView.findViewById(ch.drareren.naturalist.R.id.protocol_item_site_name);
        	// The first time a view is seen, its original text colours are saved in the tag, so a
        	// recycled row that was greyed can get them back.
        	if(refName.getTag() == null)
        		refName.setTag(refName.getTextColors());
        	if(siteName.getTag() == null)
        		siteName.setTag(siteName.getTextColors());
        	final CheckBox selectCheckBox = (CheckBox)adapView.findViewById(R.id.ck_simulataneous_form);
        
	        
            // A row is active when no filter is set ("") or its id_universal equals the filter;
            // id_universal must be present in every map.
            if(((String)data).equals("") || ((HashMap)items.get(position)).get("id_universal").equals((String)data))
            {
                // showCheckbox and selected must be Boolean entries in each row map, or the cast
                // and unboxing fail.
                selectCheckBox.setVisibility(((Boolean)((HashMap)items.get(position)).get("showCheckbox")).booleanValue() ? View.VISIBLE : View.INVISIBLE);
                selectCheckBox.setChecked(((Boolean)((HashMap)items.get(position)).get("selected")).booleanValue());
                refName.setTextColor((ColorStateList)refName.getTag());
                siteName.setTextColor((ColorStateList)siteName.getTag());
                icon.setVisibility(View.VISIBLE);
                // Only active rows get a click listener, with action code 0 and the current
                // position.
                icon.setOnClickListener(new ListItemClickListener(this,position,0));
            } else
            {
                refName.setTextColor(Color.GRAY);
                siteName.setTextColor(Color.GRAY);
                icon.setVisibility(View.INVISIBLE);
                selectCheckBox.setVisibility(View.INVISIBLE);
            }
            return adapView;
        }
    }

}
