/*
 * Handles the per-photo buttons of a photo list. Action 0 asks for confirmation before deleting,
 * and any other action toggles the photo's hidden flag in the database. Both act only when the
 * adapter's context is a PhotoActivity, and both first store the row position in that activity's
 * retryCount, which the toggle then uses as the index into mediaList.
 */
package app.adapters;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.ui.addobservation.plus.PhotoActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import app.actions.ClickHandler;

import de.greenrobot.dao.AbstractDao;

import logging.AppLog;

/**
 * A click listener handling the delete and hide actions on a photo.
 */
public final class PhotoActionListener implements View.OnClickListener {
    public final int action;
    public final MultiModeArrayAdapter host;
    public final int position;

    public PhotoActionListener(MultiModeArrayAdapter host, int position, int action) {
        this.action = action;
        this.host = host;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: // Delete
                if (host.context instanceof PhotoActivity) {
                    final PhotoActivity activity = (PhotoActivity) host.context;
                    activity.retryCount = position;
                    // Only OK acts, through ClickHandler with code 14; Cancel just closes the
                    // dialog.
                    new AlertDialog.Builder(activity).setTitle(R.string.plus_detail_dialog_delete_title).setMessage(R.string.plus_detail_dialog_delete_message).setPositiveButton(android.R.string.ok, new ClickHandler(activity, 14)).setNegativeButton(R.string.cancel, null).create().show();
                }
                break;
            default: //Hide Photo button
                if (host.context instanceof PhotoActivity) {
                    final PhotoActivity activity = (PhotoActivity) host.context;
                    activity.retryCount = position;
                    try {
                        final AbstractDao mediaDao = DaoSessionHelper.openSession(activity, false).getMediaDao();
                        // Reloads the record by the id of the selected mediaList entry, so the
                        // toggle changes the stored row.
                        final Media m = (Media) mediaDao.load(((Media) activity.mediaList.get(activity.retryCount)).getId());
                        // A null hidden flag counts as visible, so the first toggle sets it to
                        // true.
                        if (m.getHidden() == null || !m.getHidden()) m.setHidden(true);
                        else m.setHidden(false);
                        mediaDao.update(m);
                    } catch (Exception e) {
                        AppLog.d("Drareren", "Error hidePhoto:" + e.getMessage());
                        activity.crashReporter.report(e);
                    } finally {
                        // The session is released whether or not the update failed.
                        DaoSessionHelper.release();
                    }
                    // The list is reloaded and the adapter refreshed even after a failure.
                    activity.loadMediaList();
                    activity.refreshMediaAdapter();
                }
                break;
        }
    }
}
