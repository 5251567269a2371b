/*
 * Binds home list rows from a list of HashMaps keyed by strings such as "ID", "PICTURES", "RARITY"
 * and "CATEGORY". getView lets SimpleAdapter fill the mapped text fields, then sets every
 * indicator explicitly to visible or gone, so a recycled row keeps nothing from its previous item.
 * A row's photos go into a horizontal RecyclerView with a PhotoPathAdapter, and a tap on a photo
 * reaches PicturePreviewListener through a RecyclerItemTouchListener. That listener reads this
 * adapter's items, context and imageCache, and finds the row by the row id copied onto the
 * RecyclerView's tag.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import images.ImageLoader;

public final class HomeListAdapter extends SimpleAdapter {
	/**
	 * The same list handed to SimpleAdapter, so items.get(position) and getItem(position) return
	 * the same map; PicturePreviewListener also searches it.
	 */
	public final List items;
	/**
	 * One ImageLoader per adapter, set to image size 600; PicturePreviewListener uses it for
	 * remote photos.
	 */
	public final ImageLoader imageCache;
	public final Context context;
	public final String idKey;

	@SuppressWarnings("unchecked")
	public HomeListAdapter(Context context, ArrayList items, String from[], int to[]) {
		super(context, items, R.layout.activity_home_listitem, from, to);
		this.context = context;
		this.items = items;
		idKey = "ID";
		imageCache = new ImageLoader(context);
		imageCache.imageSize = 600;
	}

	@Override
	public long getItemId(int position) {
		HashMap itemMap = (HashMap) items.get(position);
		// String.valueOf followed by parseLong accepts a numeric id stored either as a number or
		// as a string, so 42 and "42" both give 42L; a missing "ID" turns into "null" and throws
		// NumberFormatException.
		return Long.parseLong(String.valueOf(itemMap.get(idKey)));
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HashMap item = (HashMap) getItem(position);
		// The row tag is the raw "ID" value; it is copied onto the photo strip below so a tapped
		// photo can be traced back to its row.
		view.setTag(item.get(idKey));

		// True only when LOCAL_DATA is present and its text parses as true, ignoring case: "TRUE"
		// gives true, "yes" gives false.
		boolean localData = ((HashMap) items.get(position)).get("LOCAL_DATA") != null && Boolean.parseBoolean(((HashMap) items.get(position)).get("LOCAL_DATA").toString());

		// fill recycleview with path
		List<Media> list = (List<Media>) ((HashMap) items.get(position)).get("PICTURES");
		RecyclerView recyclerView = view.findViewById(R.id.home_layout_photo_recycleview);

		// PICTURES must be a non-null list; an empty list hides the strip.
		if(list.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			// URLs are copied in list order, so a photo's index in the strip equals its index in
			// PICTURES, which PicturePreviewListener relies on.
			String[] arrayStrings = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				arrayStrings[i] = list.get(i).getImage_url();
			}
			// A new layout manager and adapter are made on every bind, so a recycled row never
			// shows the photos of its previous item.
			RecyclerView.LayoutManager MyLayoutmanager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			PhotoPathAdapter mAdapter = new PhotoPathAdapter(context, arrayStrings, localData);
			recyclerView.setLayoutManager(MyLayoutmanager);
			recyclerView.setAdapter(mAdapter);

			recyclerView.setTag(view.getTag());

			// preview photo
			RecyclerView.OnItemTouchListener oldListener = (RecyclerView.OnItemTouchListener) recyclerView.getTag(R.id.home_layout_photo_recycleview);
			if (oldListener != null)
				recyclerView.removeOnItemTouchListener(oldListener);
			RecyclerItemTouchListener touchListener = new RecyclerItemTouchListener(context, recyclerView, new PicturePreviewListener(this));
			recyclerView.setTag(R.id.home_layout_photo_recycleview, touchListener);
			recyclerView.addOnItemTouchListener(touchListener);
		}else
			recyclerView.setVisibility(View.GONE);

        // If neither STRIKE_SPECIE nor RARITY is set, the name gets the plain background and the
        // default colour, also on a recycled row.
        if(((HashMap) items.get(position)).get("STRIKE_SPECIE") != null
                || ((HashMap) items.get(position)).get("RARITY") != null) {
            TextView textView = view.findViewById(R.id.home_textview_specie_name);

            if(((HashMap) items.get(position)).get("STRIKE_SPECIE") != null) {
                textView.setBackgroundResource(R.drawable.bg_text_strike);
            } else {
                textView.setBackgroundResource(0);
            }

            // Each of the four known rarity strings has its own colour; any other value, or no
            // RARITY at all, gets the default colour.
            if(((HashMap) items.get(position)).get("RARITY") != null) {
                String rarity = ((HashMap) items.get(position)).get("RARITY").toString();

                if(rarity.equals("never"))
                    textView.setTextColor(ContextCompat.getColor(context, R.color.rarity_never));
                else if(rarity.equals("veryrare"))
                    textView.setTextColor(ContextCompat.getColor(context, R.color.rarity_veryrare));
                else if(rarity.equals("rare"))
                    textView.setTextColor(ContextCompat.getColor(context, R.color.rarity_rare));
                else if(rarity.equals("escaped"))
                    textView.setTextColor(ContextCompat.getColor(context, R.color.rarity_escaped));
                else
                    textView.setTextColor(ContextCompat.getColor(context, R.color.default_title_indicator_text_color)); 
            } else
                textView.setTextColor(ContextCompat.getColor(context, R.color.default_title_indicator_text_color)); 
        } else {
            TextView textView = view.findViewById(R.id.home_textview_specie_name);
            textView.setBackgroundResource(0);
            textView.setTextColor(ContextCompat.getColor(context, R.color.default_title_indicator_text_color));
        }

        // Same test as localData above: a present value that parses as true shows the local-data
        // icon.
        if(((HashMap)items.get(position)).get("LOCAL_DATA") != null && Boolean.parseBoolean(((HashMap)items.get(position)).get("LOCAL_DATA").toString())) {
            view.findViewById(R.id.home_imageview_localdata).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.home_imageview_localdata).setVisibility(View.GONE);
        }

        // Only the presence of HIDDEN matters, so even a stored false shows the icon.
        if(((HashMap)items.get(position)).get("HIDDEN") != null) {
            view.findViewById(R.id.home_imageview_hidden).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.home_imageview_hidden).setVisibility(View.GONE);
        }

        // All three admin icons are hidden first, then exactly one is shown; a missing or unknown
        // ADMIN_HIDDEN_TYPE falls back to the question icon.
        if(((HashMap)items.get(position)).get("ADMIN_HIDDEN") != null) {
			view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
			view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
			view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
			
			if(((HashMap)items.get(position)).get("ADMIN_HIDDEN_TYPE") != null) {
				String type = ((HashMap) items.get(position)).get("ADMIN_HIDDEN_TYPE").toString();
				
				if(type.equals("question")) {
					view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
				} else if (type.equals("incomplete")){
					view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.VISIBLE);
				} else if (type.equals("refused")){
					view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
				}
			} else
				view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
            
        } else {
        	view.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
        	view.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
        	view.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
        }

        // With CATEGORY set, exactly one of A, B or H shows, or none for other values. Without it
        // none shows.
        if(((HashMap)items.get(position)).get("CATEGORY") != null) {
        	String category = ((HashMap) items.get(position)).get("CATEGORY").toString();
        	if(category.equals("A")){
				view.findViewById(R.id.home_imageview_category_a).setVisibility(View.VISIBLE);
			}else {
				view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
			}
        	if(category.equals("B")){
				view.findViewById(R.id.home_imageview_category_b).setVisibility(View.VISIBLE);
			}else {
				view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
			}
        	if(category.equals("H")){
				view.findViewById(R.id.home_imageview_category_h).setVisibility(View.VISIBLE);
			}else {
				view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
			}
        } else {
			view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
			view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
			view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
        }

        // Both form icons start hidden; ID_FORM together with FULL_FORM shows the full icon,
        // ID_FORM alone shows the partial one, and FULL_FORM without ID_FORM shows neither.
        view.findViewById(R.id.home_imageview_id_form).setVisibility(View.GONE);
        view.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.GONE);
        if(((HashMap)items.get(position)).get("ID_FORM") != null) {
            if(((HashMap)items.get(position)).get("FULL_FORM") != null) {
                view.findViewById(R.id.home_imageview_id_form).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.VISIBLE);
            }
        }

		// Only the presence of IS_NEW matters, not its value.
		if(((HashMap)items.get(position)).get("IS_NEW") != null) {
			view.findViewById(R.id.home_imageview_new).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.home_imageview_new).setVisibility(View.GONE);
		}

		return view;
	}
}
