/*
 * Caches the image view of one detail photo row, which ShowPhotoAdapter fills, tints and makes
 * clickable on bind.
 */
package app.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;

public final class ShowPhotoViewHolder extends RecyclerView.ViewHolder {
    public final ImageView photoImage;

    public ShowPhotoViewHolder(View itemView) {
        super(itemView);
        photoImage = (ImageView) itemView.findViewById(R.id.photoImage);
    }
}
