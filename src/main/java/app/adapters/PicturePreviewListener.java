package app.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Media;

import java.util.HashMap;
import java.util.List;

public final class PicturePreviewListener implements RecyclerItemCallback {
    public final HomeListAdapter adapter;

    public PicturePreviewListener(HomeListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(int position, View v) {
        String path = "";
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(adapter.context);

        Context context = adapter.context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewInflated = inflater.inflate(R.layout.activity_show_picture, null);
        builder.setView(viewInflated);

        // The dialog from create() is discarded; show() below builds the one that both dismiss
        // listeners close.
        builder.setCancelable(true).create();

        final AlertDialog show = builder.show();

        ImageButton back = viewInflated.findViewById(R.id.imageButton);
        back.setOnClickListener(new ButtonClickListener(0, this, show));

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // The image is as wide as the screen in pixels, so a 1080-pixel-wide display gives a
        // 1080-pixel-wide image.
        int widthInPixels = metrics.widthPixels;
        ImageView imageView = viewInflated.findViewById(R.id.imageView2);
        imageView.getLayoutParams().width = widthInPixels;

        // The parent of the tapped item is the strip whose tag HomeListAdapter set to the row's
        // ID; the cast expects that ID to be a Long.
        Long id = (Long) ((RecyclerView)v.getParent()).getTag();
        for (int i = 0; i < adapter.items.size(); i++) {
            if(((HashMap) adapter.items.get(i)).get("ID") == id) {
                List<Media> list = (List<Media>) ((HashMap) adapter.items.get(i)).get("PICTURES");
                path = list.get(position).getImage_url();
                break;
            }
        }

        // If no row matched, path stays empty and goes to the local-file branch.
        if(path.contains("http://") || path.contains("https://")) {

            // Every "/small" is removed, so ".../small/a.jpg" becomes ".../a.jpg".
            path = path.replace("/small","");

            adapter.imageCache.load(imageView, path);
        } else
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));

        // back
        imageView.setOnClickListener(new ButtonClickListener(1, this, show));
    }

    @Override
    public void onItemLongClick() {}
}
