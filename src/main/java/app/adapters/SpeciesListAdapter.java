/*
 * Binds species rows from HashMaps into the listitem_species layout. Each row is tagged with its
 * raw "ID" value, its name is coloured by RARITY, and at most one of the A, B or H category icons
 * is shown. The "ID" value, parsed as a long, is also the item id.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ch.drareren.naturalist.R;

import java.util.HashMap;
import java.util.List;

public final class SpeciesListAdapter extends SimpleAdapter {

    public final List items;
    public final String idKey;
    public final Context context;

    public SpeciesListAdapter(FragmentActivity activity, List items, String[] from, int[] to) {
        super(activity, items, R.layout.listitem_species, from, to);
        this.context = activity;
        this.items = items;
        this.idKey = "ID";
    }

    public final long getItemId(int position) {
        // The string form of the value is parsed, so 3 and "3" give 3L. A missing "ID" becomes
        // "null" and throws NumberFormatException.
        return Long.parseLong(String.valueOf(((HashMap)this.items.get(position)).get(this.idKey)));
    }

    public final View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        // setTag stores the raw object, so code reading the tag gets whatever type the map holds.
        view.setTag(((HashMap)this.getItem(position)).get(this.idKey));
        TextView nameView;
        // The name colour is applied only when the layout has the name view. The category icons
        // below are looked up without that check and must exist.
        if ((nameView = view.findViewById(R.id.listitem_specie_name)) != null) {
            if (((HashMap)this.items.get(position)).get("RARITY") != null) {
                String rarity = ((HashMap)this.items.get(position)).get("RARITY").toString();
                // never, veryrare, rare and escaped each get their own colour. Any other value, or
                // no RARITY key, gets the default title colour, which also undoes a recycled row's
                // colour.
                if (rarity.equals("never")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_never));
                } else if (rarity.equals("veryrare")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_veryrare));
                } else if (rarity.equals("rare")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_rare));
                } else if (rarity.equals("escaped")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_escaped));
                } else {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.default_title_indicator_text_color));
                }
            } else {
                nameView.setTextColor(ContextCompat.getColor(this.context, R.color.default_title_indicator_text_color));
            }
        }

        String categoryType;
        // A, B and H exclude each other. Without a CATEGORY key all three icons are hidden.
        if (((HashMap)this.items.get(position)).get("CATEGORY") != null) {
            categoryType = ((HashMap)this.items.get(position)).get("CATEGORY").toString();
            // Each icon is set both ways, so "B" shows B and hides A and H, and an unknown value
            // such as "C" hides all three.
            if (categoryType.equals("A")) {
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
            }

            if (categoryType.equals("B")) {
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
            }

            if (categoryType.equals("H")) {
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
        }

        return view;
    }
}
