/*
 * Holds the image view of one photo row so each bind skips the lookup.
 */
package app.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;

public final class PhotoViewHolder extends RecyclerView.ViewHolder {
    public final ImageView photoImage;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        photoImage = (ImageView) itemView.findViewById(R.id.photoImage);
    }
}
