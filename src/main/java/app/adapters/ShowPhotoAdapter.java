/*
 * Shows a detail screen's photos in a RecyclerView, decoding each path directly or loading it
 * through ImageLoader. The first photo is drawn unfiltered and kept in firstImage, and every other
 * row gets a half-transparent black overlay. Each bound image gets a ButtonClickListener with code
 * 2 carrying this adapter and its path.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;

import images.ImageLoader;

public final class ShowPhotoAdapter extends RecyclerView.Adapter {
    public final ImageLoader imageLoader;
    public final String[] paths;
    public final boolean decodeFromFile;
    public final ShowAllDetailsFragmentActivity activity;
    /**
     * Set only when position 0 is bound, so it stays null until then and refers to whichever view
     * last showed the first photo.
     */
    public ImageView firstImage;

    public ShowPhotoAdapter(ShowAllDetailsFragmentActivity activity, String[] paths, boolean decodeFromFile) {
        this.paths = paths;
        this.activity = activity;
        this.imageLoader = new ImageLoader(activity);
        this.decodeFromFile = decodeFromFile;
    }

    @Override
    public int getItemCount() {
        return paths.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShowPhotoViewHolder myholder = (ShowPhotoViewHolder) holder;
        String path = paths[position];
        if (decodeFromFile) {
            Bitmap bm = BitmapFactory.decodeFile(path);
            myholder.photoImage.setImageBitmap(bm);
        } else {
            imageLoader.displayImage(myholder.photoImage, path);
        }
        if (position == 0) {
            firstImage = myholder.photoImage;
            firstImage.setColorFilter(null);
        } else
            myholder.photoImage.setColorFilter(Color.argb(128, 0, 0, 0));

        myholder.photoImage.setOnClickListener(new ButtonClickListener(2, this, path));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_show_photo, parent, false);
        ShowPhotoViewHolder photoViewHolder = new ShowPhotoViewHolder(itemView);
        return photoViewHolder;
    }
}
