package app.adapters;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

/**
 * Kinds 0 and 1 dismiss the AlertDialog passed as target. Any other kind expects holder to be a
 * ShowPhotoAdapter and target to be the tapped photo's path.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public final Object holder;

    public ButtonClickListener(int kind, Object obj, Object target) {
        this.kind = kind;
        holder = obj;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((AlertDialog)target).dismiss();
                break;
            case 1:
                ((AlertDialog)target).dismiss();
                break;
            default:
                ShowPhotoAdapter h = (ShowPhotoAdapter)holder;
                h.activity.photoFragment.showPhoto((String)target);

                // Dims the previous selection with half-transparent black (alpha 128 of 255),
                // clears the filter on the tapped image and makes it the new selection.
                h.firstImage.setColorFilter(Color.argb(128,0,0,0));
                ImageView imageView = (ImageView)v;
                imageView.setColorFilter(null);
                h.firstImage = imageView;
        }
    }
}
