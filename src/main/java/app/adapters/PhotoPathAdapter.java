/*
 * Shows photos in a RecyclerView, one row per path. Each bound row either decodes its file on the
 * spot into a bitmap or, when decodeFromFile is false, hands the path to ImageLoader, which fills
 * the view itself.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;

import images.ImageLoader;

public final class PhotoPathAdapter extends RecyclerView.Adapter {
    public final ImageLoader imageLoader;
    public final String[] paths;
    /**
     * Chooses direct file decoding over ImageLoader for all rows.
     */
    public final boolean decodeFromFile;

    public PhotoPathAdapter(Context activity, String[] paths, boolean decodeFromFile) {
        this.paths = paths;
        this.imageLoader = new ImageLoader(activity);
        this.decodeFromFile = decodeFromFile;
    }

    @Override
    public int getItemCount() {
        return paths.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder myholder = (PhotoViewHolder) holder;
        String path = paths[position];
        if (decodeFromFile) {
            // Decoding runs on the calling thread at full size; a path that cannot be decoded
            // yields null, which leaves the image view empty.
            Bitmap bm = BitmapFactory.decodeFile(path);
            myholder.photoImage.setImageBitmap(bm);
        } else {
            imageLoader.displayImage(myholder.photoImage, path);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_show_photo, parent, false);
        PhotoViewHolder photoViewHolder = new PhotoViewHolder(itemView);
        return photoViewHolder;
    }
}
