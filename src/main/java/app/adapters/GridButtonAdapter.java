/*
 * Builds grid cells that are buttons, each showing a title with an icon above it, taken from two
 * arrays read at the same position. getView reuses the given row or inflates a new one, then tags
 * the button with its position, sets the text and attaches a drawable sized to the
 * grid_icon_bounds dimension. The button itself is returned as the cell view.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;

public final class GridButtonAdapter extends ArrayAdapter<String>
{

    public final Context context;
    /**
     * Read by position in getView, so iconIds must have at least as many entries as titles.
     */
    public final String[] titles;
    public final int[] iconIds;
    public final String titleText;
    public final String hintText;

    public GridButtonAdapter(Context context, String[] gridText, int[] iconResIds, String src_text, String hint)
    {
        // The title array is also handed to ArrayAdapter, so the number of cells is its length.
        super(context, R.layout.gridview_place_creation_layout, gridText);
        this.context = context;
        titles = gridText;
        iconIds = iconResIds;
        titleText = src_text;
        hintText = hint;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
    	final Context aContext = context;
    	final String[] strings = titles;
        View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.gridview_plus_layout, null);
        }

        // View.findViewById also matches the view itself, so a button handed back as convertView
        // is found again on reuse.
        final Button button = (Button)row.findViewById(R.id.gridview_plus_button);
        // The position in the tag lets a click handler tell which cell was pressed.
        button.setTag(position);
        
        button.setText(strings[position]);
        
        Resources resources = aContext.getResources();
        Drawable gridIcon = ContextCompat.getDrawable(aContext,this.iconIds[position]);
        // setCompoundDrawables draws a drawable at the bounds it already has, so without these
        // bounds the icon would not appear at a usable size.
        gridIcon.setBounds(0, 0, (int)resources.getDimension(R.dimen.grid_icon_bounds), (int)resources.getDimension(R.dimen.grid_icon_bounds));
        
        button.setCompoundDrawables(null, gridIcon, null, null);
        return button;
    }
}
