/*
 * A single adapter whose mode picks both the row layout and how the data array is read. In mode 0,
 * rows are grid buttons with int[] icon resource ids. In mode 1, rows are taxonomic level lines
 * with BitmapDrawable[] icons. In mode 2, items are image file paths and data holds a Boolean[]
 * hidden flag per photo. Any other mode shows translation rows with a String[] of drawable names.
 * The two short constructors fix modes 2 and 3, and the long one accepts any mode.
 */
package app.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;

public final class MultiModeArrayAdapter extends ArrayAdapter<String>
{
    /**
     * Must agree with the real type of data, since each getView branch casts data to its own array
     * type.
     */
    public final int mode;
    public final Context context;
    public final String[] items;
    /**
     * An int[] for mode 0, BitmapDrawable[] for mode 1, Boolean[] for mode 2 and String[] for
     * every other mode, indexed by row position.
     */
    public final Object data;

    public MultiModeArrayAdapter(Context context, String [] items, Boolean[] checkedHidden)
    {
        // The layout passed to ArrayAdapter is not used for drawing, because getView inflates its
        // own layout in every branch.
        super(context, ch.drareren.naturalist.R.layout.listitem_plus_photo, items);
        mode = 2;
        this.context = context;
        this.items = items;
        data = checkedHidden;
    }

    public MultiModeArrayAdapter(Context context, String [] items, String[] image_ids)
    {
        super(context, ch.drareren.naturalist.R.layout.activity_translation, items);
        mode = 3;
        this.context = context;
        this.items = items;
        data = image_ids;
    }

    /**
     * The resource only reaches ArrayAdapter; getView never calls super.getView, so the layouts it
     * inflates come from the mode alone.
     */
    public MultiModeArrayAdapter(Context context, int resource, String [] items, Object data, int mode)
    {
        super(context, resource, items);
        this.mode = mode;
        this.context = context;
        this.items = items;
        this.data = data;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        final String[] items = this.items;
        final Object data = this.data;
        View row =null;
        final Button button;
        final Drawable gridIcon;
        final TextView holder;
        final BitmapDrawable[] icons;
    	final ImageView imageView;

    	
        // Modes 0 and 1 reuse convertView, while the default branch and mode 2 inflate a new row
        // on every call.
        switch (mode)
        {
        default:
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater translationInflater = (LayoutInflater)context.getSystemService("layout_inflater");
            row = translationInflater.inflate(ch.drareren.naturalist.R.layout.activity_translation, parent, false);
            holder = (TextView)row.findViewById(ch.drareren.naturalist.R.id.label);
            imageView = (ImageView)row.findViewById(ch.drareren.naturalist.R.id.logo);
            holder.setText(items[position]);
            // Typeface style 3 is BOLD_ITALIC, so only the first row stands out.
            if(position == 0)
                holder.setTypeface(null, 3);
            // getIdentifier returns 0 when no drawable has that name, and then the logo keeps the
            // visibility set in the layout.
            int imageResourceId = context.getResources().getIdentifier(((String [])data)[position], "drawable", context.getPackageName());
            if(imageResourceId > 0) {
                imageView.setImageResource(imageResourceId);
                imageView.setVisibility(ImageView.VISIBLE);
            }
            return row;

        case 1: // '\001'
            row = convertView;
            if(row == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
                row = inflater.inflate(ch.drareren.naturalist.R.layout.listitem_level_taxonomic, null);
            }
            holder = (TextView)row.findViewById(ch.drareren.naturalist.R.id.listitem_level_taxonomic_name);
            holder.setText(items[position]);
            icons = (BitmapDrawable[])data;
            // setCompoundDrawables needs bounds set first; the same drawable object in the array
            // is resized on each call.
            icons[position].setBounds(0, 0, (int)context.getResources().getDimension(ch.drareren.naturalist.R.dimen.list_icon_bounds), (int)context.getResources().getDimension(ch.drareren.naturalist.R.dimen.list_icon_bounds));
            holder.setCompoundDrawables(icons[position], null, null, null);
            return row;

        case 0: // '\0'
            row = convertView;
            if(row == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
                row = inflater.inflate(ch.drareren.naturalist.R.layout.gridview_plus_layout, null);
            }
	        // As in the grid adapter, the button is returned in place of the row, and findViewById
	        // finds it again when it comes back as convertView.
	        button = (Button)row.findViewById(ch.drareren.naturalist.R.id.gridview_plus_button);
	        button.setTag(position);
	        button.setText(items[position]);
	        gridIcon = ContextCompat.getDrawable(context,((int [])data)[position]);
	        gridIcon.setBounds(0, 0, (int)context.getResources().getDimension(ch.drareren.naturalist.R.dimen.grid_icon_bounds), (int)context.getResources().getDimension(ch.drareren.naturalist.R.dimen.grid_icon_bounds));
	        button.setCompoundDrawables(null, gridIcon, null, null);
	        
            return button;
    	
            
        case 2: // '\002'
	        row = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(ch.drareren.naturalist.R.layout.listitem_plus_photo, parent, false);
	        
	        
	    	final ImageView photoImage = (ImageView)row.findViewById(ch.drareren.naturalist.R.id.photoImage);
	    	// In this mode the item string is a file path; BitmapFactory.decodeFile returns null
	    	// for a file it cannot decode, leaving the image empty.
	    	photoImage.setImageBitmap(BitmapFactory.decodeFile((String)items[position]));
	
	    	final ImageView deleteImage = (ImageView)row.findViewById(ch.drareren.naturalist.R.id.photoImageDelete);
	    	// The delete image gets action code 0 and the hidden image code 1, both paired with
	    	// this row's position.
	    	deleteImage.setOnClickListener(new PhotoActionListener(this, position, 0));
	    	
	    	final ImageView hiddenImage = (ImageView)row.findViewById(ch.drareren.naturalist.R.id.photoHidden);
	    	
	    	// Only a true flag swaps the icon; a false flag keeps the layout's default, which
	    	// holds because the row was just inflated.
	    	if(((Boolean [])data)[position].booleanValue())
	    	{
	    	    int identifier=context.getResources().getIdentifier("ic_plus_hidden_changed", "drawable", context.getPackageName());
	    		hiddenImage.setImageResource(identifier);
	    	}
	    	hiddenImage.setOnClickListener(new PhotoActionListener(this, position, 1));
	    	
        	return row;
    	

        }
    }
    
	
	

}
