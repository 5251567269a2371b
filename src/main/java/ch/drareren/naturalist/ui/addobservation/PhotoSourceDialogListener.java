/*
 * Acts on the choice made in a photo-source dialog for a PlusActivity: item 0 just dismisses, item
 * 1 opens the gallery picker and item 2 starts the camera into a new temporary file. Both launches
 * use startActivityForResult with request codes 201 and 202, so the activity's result handling can
 * tell them apart by code. For the camera, the file's Uri is left in the activity's mPhotoUri for
 * that later step.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import logging.AppLog;

public final class PhotoSourceDialogListener implements DialogInterface.OnClickListener {
    public final PlusActivity activity;

    public PhotoSourceDialogListener(PlusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PlusActivity act = activity;
        if (which == 0) {
            dialog.dismiss();
        } else if (which == 1) {
            //Gallery
            Intent intentPick = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            act.startActivityForResult(intentPick, 201);


        } else if (which == 2) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = null;

            try {
                // The file is created in the app's external pictures directory; if creation
                // throws, photoFile stays null, the error is logged and recorded, and no camera
                // intent is started.
                photoFile = File.createTempFile("temp", ".jpg", act.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                act.mPhotoUri = Uri.fromFile(photoFile);
            } catch (IOException ex) {
                AppLog.d("Naturalist", "Error while creating the photo file:" + ex.getMessage());
                act.errorReporter.recordException(ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera receives a content Uri from the FileProvider registered under the
                // package name plus ".provider", while mPhotoUri keeps the plain file Uri.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(act.getApplicationContext(),
                                act.getApplicationContext().getPackageName() + ".provider",
                                photoFile));
                act.startActivityForResult(takePhotoIntent, 202);
            }
        }
    }
}
