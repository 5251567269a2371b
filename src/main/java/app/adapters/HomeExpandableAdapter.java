/*
 * Binds an expandable list whose groups use SimpleExpandableListAdapter's own binding and whose
 * children are HashMaps held per group in the children list. A child whose TYPE_ITEM flag is true
 * is an observation row: bindValues fills it through childFrom/childTo, then getChildView sets its
 * status icons from optional keys and fills a horizontal photo strip from PICTURES. Any other
 * child is a plain species row, bound through singleFrom/singleTo and coloured by RARITY. Only
 * item rows are selectable, child ids come from "ID", and row tags come from "ID_UNIVERSAL". The
 * observations list is read only by imageUrlsOf, by position.
 */
package app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import images.ImageLoader;
import app.version.ServiceCallbacks;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HomeExpandableAdapter extends SimpleExpandableListAdapter {

    /**
     * Overwritten with the photo URLs of each item row that has pictures, so after a pass it holds
     * the URLs of the last such row bound.
     */
    public String[] imageUrls;
    public final String idKey;
    /**
     * One list per group position, each holding that group's child HashMaps indexed by child
     * position.
     */
    public final ArrayList children;
    public final Context context;
    public final List groups, observations;
    public final String[] childFrom;
    public final int[] childTo;
    public final String[] singleFrom;
    public final int[] singleTo;
    public final ImageLoader imageLoader;
    
    public HomeExpandableAdapter(Context context, List observations, ArrayList groupData, String[] groupFrom, int[] groupTo, ArrayList childData, String[] childFrom, int[] childTo, String[] singleFrom, int[] singleTo) {
        super(context, groupData, R.layout.expandablelistview_group, groupFrom, groupTo, childData, R.layout.activity_home_listitem_expandable, childFrom, childTo);
        this.idKey = "ID";
        (imageLoader = new ImageLoader(context)).imageSize = 600;
        this.context = context;
        this.groups = groupData;
        this.children = childData;
        this.childFrom = childFrom;
        this.childTo = childTo;
        this.singleFrom = singleFrom;
        this.singleTo = singleTo;
        this.observations = observations;
    }

    /**
     * Pairs from[i] with view id to[i] for every index of to, so from must be at least as long as
     * to. A missing or null value binds as the empty string. Views that are neither ImageView nor
     * TextView are skipped, and so are ids that are not found.
     */
    public final void bindValues(View view, Map values, String[] from, int[] to) {
        int count = to.length;

        for(int index = 0; index < count; ++index) {
            Object target = view.findViewById(to[index]);
            String value = values.get(from[index]) == null ? "" : values.get(from[index]).toString();
            if (target instanceof ImageView) {
                ImageView imageView;
                if ((imageView = (ImageView)target) != null) {
                    // A numeric value is treated as a drawable resource id. Anything else,
                    // including the empty string, fails parseInt and is set as a URI instead.
                    try {
                        imageView.setImageResource(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        imageView.setImageURI(Uri.parse(value));
                    }

                    // Every non-empty value is also handed to the image loader, resource ids
                    // included, and only then is the image made visible. An empty value leaves the
                    // visibility as it was.
                    if (!value.equals("")) {
                        this.imageLoader.displayImage(imageView, value);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (target instanceof TextView) {
                TextView textView;
                if ((textView = (TextView)target) != null) {
                    textView.setText(value);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    // Comma-separated image URLs of the observation, with the "/small/" path segment removed
    public final String imageUrlsOf(int position) {
        String urls = "";

        List objectImages;
        // Any failure while reading the observation or its images, such as a position outside the
        // list, yields the empty string.
        try {
            objectImages = ((Observation)this.observations.get(position)).getObjectImages();
        } catch (Exception e) {
            return urls;
        }

        // Each URL is followed by a comma, and replace drops every "/small/" occurrence, so
        // a/small/1.jpg and b/small/2.jpg give "a/1.jpg,b/2.jpg,". The loop sits outside the try,
        // so an error here propagates.
        for (Media media : (List<Media>) objectImages) {
            urls = urls + media.getImage_url().toString().replace("/small/", "/") + ",";
        }

        return urls;
    }

    public final long getChildId(int groupPosition, int childPosition) {
        // Parses the string form of the child's "ID" value with Long.parseLong. A missing key
        // throws NumberFormatException.
        return Long.parseLong(String.valueOf(((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get(this.idKey)));
    }

    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled views keep the icon and colour state of whatever row they last showed, which is
        // why each branch below sets every visibility both ways.
        if (convertView == null) {
            convertView = this.newChildView(isLastChild, parent);
        }

        // The tag is the raw ID_UNIVERSAL object, not its string form.
        convertView.setTag(((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("ID_UNIVERSAL"));
        // This is unboxed in the if, so a child without TYPE_ITEM throws NullPointerException.
        Boolean isItem = (Boolean)((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("TYPE_ITEM");
        if (isItem) {
            this.bindValues(convertView, (Map)((ArrayList)this.children.get(groupPosition)).get(childPosition), this.childFrom, this.childTo);
        } else {
            this.bindValues(convertView, (Map)((ArrayList)this.children.get(groupPosition)).get(childPosition), this.singleFrom, this.singleTo);
        }

        TextView quantityView;
        String value;
        if (isItem) {
            // The name view hidden here comes back for plain species rows only through bindValues,
            // which makes every TextView it fills visible.
            convertView.findViewById(R.id.home_textview_specie_name).setVisibility(View.GONE);
            convertView.findViewById(R.id.home_layout_line_2).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.home_layout_photo_recycleview).setVisibility(View.VISIBLE);
            quantityView = (TextView)convertView.findViewById(R.id.home_textview_quantity);
            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("STRIKE_SPECIE") != null) {
                quantityView.setBackgroundResource(R.drawable.bg_text_strike);
            } else {
                // Resource 0 removes any strike background left by a previous row.
                quantityView.setBackgroundResource(0);
            }

            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("HIDDEN") != null) {
                convertView.findViewById(R.id.home_imageview_hidden).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.home_imageview_hidden).setVisibility(View.GONE);
            }

            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("ADMIN_HIDDEN") != null) {
                // All three admin icons are cleared first and at most one is shown. A missing or
                // unrecognised type falls back to the question icon, so "refused" shows only the
                // refused icon and "other" shows the question icon.
                convertView.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
                if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("ADMIN_HIDDEN_TYPE") != null) {
                    value = ((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("ADMIN_HIDDEN_TYPE").toString();
                    if (value.equals("question")) {
                        convertView.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
                    } else if (value.equals("incomplete")) {
                        convertView.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.VISIBLE);
                    } else if (value.equals("refused")) {
                        convertView.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
                    }
                } else {
                    convertView.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.VISIBLE);
                }
            } else {
                convertView.findViewById(R.id.home_imageview_admin_hidden_question).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_admin_hidden_incomplete).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_admin_hidden_refused).setVisibility(View.GONE);
            }

            // A, B and H exclude each other. Without a CATEGORY key all three are hidden.
            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("CATEGORY") != null) {
                value = ((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("CATEGORY").toString();
                // For example, "B" shows only the B icon, and a value such as "X" hides all three.
                if (value.equals("A")) {
                    convertView.findViewById(R.id.home_imageview_category_a).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
                }

                if (value.equals("B")) {
                    convertView.findViewById(R.id.home_imageview_category_b).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
                }

                if (value.equals("H")) {
                    convertView.findViewById(R.id.home_imageview_category_h).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
                }
            } else {
                convertView.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
                convertView.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
            }

            // Both form icons start hidden. When ID_FORM is present, FULL_FORM picks the full
            // icon, otherwise the partial one.
            convertView.findViewById(R.id.home_imageview_id_form).setVisibility(View.GONE);
            convertView.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.GONE);
            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("ID_FORM") != null) {
                if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("FULL_FORM") != null) {
                    convertView.findViewById(R.id.home_imageview_id_form).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.home_imageview_id_form_partial).setVisibility(View.VISIBLE);
                }
            }

            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("IS_NEW") != null) {
                convertView.findViewById(R.id.home_imageview_new).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.home_imageview_new).setVisibility(View.GONE);
            }

            // PICTURES must be present for item rows, since its size is read without a null check.
            List pictures = (List)((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("PICTURES");
            RecyclerView photoView = (RecyclerView)convertView.findViewById(R.id.home_layout_photo_recycleview);
            if (pictures.size() > 0) {
                photoView.setVisibility(View.VISIBLE);
                this.imageUrls = new String[pictures.size()];

                for(int index = 0; index < pictures.size(); ++index) {
                    this.imageUrls[index] = ((Media)pictures.get(index)).getImage_url();
                }

                // Orientation 0 is horizontal, and a fresh adapter is built on each bind from this
                // row's URL array.
                photoView.setLayoutManager(new LinearLayoutManager(this.context, 0, false));
                photoView.setAdapter(new PhotoPathAdapter(this.context, this.imageUrls, false));
                // The strip carries the row's ID_UNIVERSAL tag, while the keyed tag below stores
                // its touch listener.
                photoView.setTag(convertView.getTag());
                // Removing the listener left by the previous bind keeps a recycled strip from
                // firing several listeners for one touch.
                RecyclerView.OnItemTouchListener previousListener = (RecyclerView.OnItemTouchListener)photoView.getTag(R.id.home_layout_photo_recycleview);
                if (previousListener != null) {
                    photoView.removeOnItemTouchListener(previousListener);
                }
                RecyclerItemTouchListener touchListener = new RecyclerItemTouchListener(this.context, photoView, new ServiceCallbacks(this, 8));
                photoView.addOnItemTouchListener(touchListener);
                photoView.setTag(R.id.home_layout_photo_recycleview, touchListener);
            } else {
                photoView.setVisibility(View.GONE);
            }
        } else {
            // Plain species rows drop the second line and the photo strip and colour the name by
            // RARITY. An unknown or missing value gets the default title colour.
            convertView.findViewById(R.id.home_layout_line_2).setVisibility(View.GONE);
            convertView.findViewById(R.id.home_layout_photo_recycleview).setVisibility(View.GONE);
            TextView nameView = (TextView)convertView.findViewById(R.id.home_textview_specie_name);
            if (((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("RARITY") != null) {
                value = ((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("RARITY").toString();
                if (value.equals("never")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_never));
                } else if (value.equals("veryrare")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_veryrare));
                } else if (value.equals("rare")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_rare));
                } else if (value.equals("escaped")) {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.rarity_escaped));
                } else {
                    nameView.setTextColor(ContextCompat.getColor(this.context, R.color.default_title_indicator_text_color));
                }
            } else {
                nameView.setTextColor(ContextCompat.getColor(this.context, R.color.default_title_indicator_text_color));
            }
        }

        return convertView;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only observation rows can be selected and plain species rows return false. A child
        // without TYPE_ITEM throws on unboxing.
        return (Boolean)((HashMap)((ArrayList)this.children.get(groupPosition)).get(childPosition)).get("TYPE_ITEM");
    }
}
