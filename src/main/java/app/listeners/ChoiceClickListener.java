/*
 * Dispatches a list-dialog click by kind. Kind 0 treats target as PhotoActivity and which as the
 * chosen entry. Kinds 1 and 2 treat target as the listener that opened the dialog,
 * WebsiteNameClickListener or WebsiteIdClickListener, and which as an index into the summary's
 * foreign or local website list. The website branch passes the ids to startWebsiteTask and closes
 * the dialog. The photo branch starts activities whose results return to PhotoActivity under codes
 * 201 and 202.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.mapdownload.WebsiteIdClickListener;
import app.mapdownload.WebsiteNameClickListener;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.ui.addobservation.plus.PhotoActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;


import java.io.File;
import java.io.IOException;

import logging.AppLog;

/**
 * Choice in a dialog list. Kind 0, the photo screen's "add" dialog: 0 cancels, 1 picks from the
 * gallery (result 201), 2 takes a picture with the camera into a new file (result 202). Kinds 1
 * and 2, the foreign and the local websites of the species site summary: the chosen website is
 * loaded for the group.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public ChoiceClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind != 0) {
            PreferenceSpeciesSiteSummaryActivity summary = kind == 1 ? ((WebsiteNameClickListener) target).activity : ((WebsiteIdClickListener) target).activity;
            // which must be a valid index into the chosen list or get throws, so the list order
            // has to match the dialog's entries.
            Website website = (kind == 1 ? summary.foreignWebsites : summary.localWebsites).get(which);
            summary.startWebsiteTask(website.getId().intValue(), summary.taxonomicId.intValue());
            dialog.dismiss();
            return;
        }
        PhotoActivity activity = (PhotoActivity) target;
        if (which == 1) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 201);
        } else if (which == 2) {
            try {
                File photoFile = File.createTempFile("temp", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                // The file Uri is read back when the camera returns; the camera writes through the provider.
                activity.captureUri = Uri.fromFile(photoFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile));
                activity.startActivityForResult(intent, 202);
            } catch (IOException e) {
                // When the file cannot be created the camera is not started, and the error goes
                // only to the log and the crash reporter.
                AppLog.d("Naturalist", "Error while creating the photo file:" + e.getMessage());
                activity.crashReporter.recordException(e);
            }
        } else {
            // Index 0 and any index above 2 only close the dialog.
            dialog.dismiss();
        }
    }
}
