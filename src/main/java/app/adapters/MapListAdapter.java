/*
 * Binds the species rows shown alongside the map, each a HashMap whose optional keys switch the
 * row's decorations. These are a strike background and rarity colour on the name, hidden and
 * admin-hidden icons, a category icon, full or partial form icons, a recording-marker colour for
 * selected forms, and a new marker. selectedId marks the current form, and selectedIds, when
 * non-empty, marks further forms. Row tags and item ids both come from the "ID" entry, and the
 * decorations are reset on each bind because list views are recycled.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MapListAdapter extends SimpleAdapter {

    public final List items;
    public final String idKey;
    public final Context context;
    public final String selectedId;
    /**
     * Compared against each row's ID_FORM with contains, so entries must match those map values in
     * both type and value.
     */
    public final List selectedIds;
    /**
     * Computed once in the constructor from the list's size. A later change to selectedIds does
     * not update it, and a null list throws there.
     */
    public boolean hasSelection = false;

    public MapListAdapter(Context context, ArrayList items, String[] from, int[] to, String selectedId, ArrayList selectedIds) {
        // The row layout is fixed, and from and to map keys onto its views.
        super(context, items, R.layout.activity_home_listitem_in_map, from, to);
        this.context = context;
        this.items = items;
        this.idKey = "ID";
        this.selectedId = selectedId;
        this.selectedIds = selectedIds;
        this.hasSelection = selectedIds.size() > 0;
    }

    public final long getItemId(int position) {
        // A row without "ID" becomes "null" and throws NumberFormatException. The values 7 and "7"
        // both yield 7L.
        return Long.parseLong(String.valueOf(((HashMap)this.items.get(position)).get(this.idKey)));
    }

    public final View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        // The tag is the raw "ID" object, unlike the string tag HighlightListAdapter sets.
        view.setTag(((HashMap)this.getItem(position)).get(this.idKey));
        // Without either key the name gets the plain background and the default colour.
        if (((HashMap)this.items.get(position)).get("STRIKE_SPECIE") != null || ((HashMap)this.items.get(position)).get("RARITY") != null) {
            // The name view is looked up without a null check, so the row layout must contain it.
            TextView nameView = (TextView)view.findViewById(R.id.home_textview_specie_name);
            // With only RARITY set, the strike background is still cleared here, so a recycled
            // view loses it.
            if (((HashMap)this.items.get(position)).get("STRIKE_SPECIE") != null) {
                nameView.setBackgroundResource(R.drawable.bg_text_strike);
            } else {
                nameView.setBackgroundResource(0);
            }

            if (((HashMap)this.items.get(position)).get("RARITY") != null) {
                String rarity = ((HashMap)this.items.get(position)).get("RARITY").toString();
                // never, veryrare, rare and escaped each have their own colour. Any other rarity
                // falls back to the default title colour.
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
        } else {
            TextView nameView = (TextView)view.findViewById(R.id.home_textview_specie_name);
            nameView.setBackgroundResource(0);
            nameView.setTextColor(ContextCompat.getColor(this.context, R.color.default_title_indicator_text_color));
        }

        // HIDDEN and IS_NEW only need to be present; their values are never read.
        if (((HashMap)this.items.get(position)).get("HIDDEN") != null) {
            view.findViewById(R.id.home_imageview_hidden).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.home_imageview_hidden).setVisibility(View.GONE);
        }

        if (((HashMap)this.items.get(position)).get("ADMIN_HIDDEN") != null) {
            // All three icons are cleared first and at most one is shown, with the question icon
            // for a missing or unknown type.
            view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
            if (((HashMap)this.items.get(position)).get("ADMIN_HIDDEN_TYPE") != null) {
                String hiddenType = ((HashMap)this.items.get(position)).get("ADMIN_HIDDEN_TYPE").toString();
                if (hiddenType.equals("question")) {
                    view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
                } else if (hiddenType.equals("incomplete")) {
                    view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.VISIBLE);
                } else if (hiddenType.equals("refused")) {
                    view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
                }
            } else {
                view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
        }

        String categoryType;
        // Categories A, B and H exclude each other, and any other value hides all three. Without a
        // CATEGORY key all three are hidden.
        if (((HashMap)this.items.get(position)).get("CATEGORY") != null) {
            categoryType = ((HashMap)this.items.get(position)).get("CATEGORY").toString();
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

        // The recording marker is reset to transparent on every bind, so only the rows coloured
        // below keep a colour.
        view.findViewById(R.id.home_imageview_id_form_recording).setBackgroundColor(ContextCompat.getColor(this.context, R.color.transparent));
        view.findViewById(R.id.home_imageview_id_form).setVisibility(View.GONE);
        view.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.GONE);
        // Rows without ID_FORM show neither form icon nor a recording colour.
        if (((HashMap)this.items.get(position)).get("ID_FORM") != null) {
            if (((HashMap)this.items.get(position)).get("FULL_FORM") != null) {
                view.findViewById(R.id.home_imageview_id_form).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.VISIBLE);
            }

            if (this.hasSelection) {
                // selectedId is a String compared with equals, so it matches only a String ID_FORM
                // with the same text. A null selectedId throws here for any row that has a form.
                if (this.selectedId.equals(((HashMap)this.items.get(position)).get("ID_FORM"))) {
                    view.findViewById(R.id.home_imageview_id_form_recording).setBackgroundColor(ContextCompat.getColor(this.context, R.color.canvasdrawer_frame));
                } else {
                    // With selectedId "12" and selectedIds holding "12" and "15", form 12 gets the
                    // frame colour, 15 gets blue and 20 stays transparent. The frame colour wins
                    // over blue.
                    Object idForm = ((HashMap)this.items.get(position)).get("ID_FORM");
                    if (this.selectedIds.contains(idForm)) {
                        view.findViewById(R.id.home_imageview_id_form_recording).setBackgroundColor(ContextCompat.getColor(this.context, R.color.blue));
                    }
                }
            } else if (this.selectedId.equals(((HashMap)this.items.get(position)).get("ID_FORM"))) {
                view.findViewById(R.id.home_imageview_id_form_recording).setBackgroundColor(ContextCompat.getColor(this.context, R.color.canvasdrawer_frame));
            }
        }

        if (((HashMap)this.items.get(position)).get("IS_NEW") != null) {
            view.findViewById(R.id.home_imageview_new).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.home_imageview_new).setVisibility(View.GONE);
        }

        return view;
    }
}
