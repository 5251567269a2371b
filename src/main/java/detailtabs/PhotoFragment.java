/*
 * onCreateView builds the layout in code: a photo view weighted to fill the space above a
 * horizontal RecyclerView strip fed by ShowPhotoAdapter, and then it shows the first path.
 * showPhoto draws a path either by decoding the file directly or through the adapter's
 * imageLoader, as adapter.decodeFromFile chooses.
 */
package detailtabs;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ShowPhotoAdapter;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;

/**
 * The photo page of the details: the photo tapped in the strip below (the first one at start) over
 * the strip of all photos. PHOTO_SOURCE holds the paths separated by commas, files when
 * PHOTO_LOCAL is true and addresses otherwise.
 */
public class PhotoFragment extends Fragment {
    public ImageView photoView;
    public ShowPhotoAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShowAllDetailsFragmentActivity activity = (ShowAllDetailsFragmentActivity) getActivity();
        // split always returns at least one element, so paths[0] exists even for an empty string.
        String[] paths = activity.intentExtras.getString("PHOTO_SOURCE").split(",");
        adapter = new ShowPhotoAdapter(activity, paths, activity.intentExtras.getBoolean("PHOTO_LOCAL"));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        photoView = new ImageView(activity);
        // A height of 0 with weight 1 gives the photo all the height left after the strip's
        // wrapped height.
        layout.addView(photoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        RecyclerView strip = new RecyclerView(activity);
        strip.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(adapter);
        layout.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Called only after photoView exists, since showPhoto writes into it.
        showPhoto(paths[0]);
        return layout;
    }

    public void showPhoto(String path) {
        if (adapter.decodeFromFile) {
            // Decodes at full size on the calling thread. A file that cannot be decoded gives a
            // null bitmap, which clears the view.
            photoView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            adapter.imageLoader.displayImage(photoView, path);
        }
    }
}
