/*
 * Saves the plain and protected remarks of one observation when tapped. It hides the keyboard,
 * reads both texts, loads the observation by the activity's observationId through a database
 * session, writes the texts and returns an OK result. Any failure is logged and reported, then
 * shown in a general error dialog while the activity stays open. The session is released in every
 * case.
 */
package app.listeners;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.CommentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import listeners.ClickListenerBase;
import logging.AppLog;

public final class CommentSaveListener extends ClickListenerBase {
    public final CommentActivity activity;

    public CommentSaveListener(CommentActivity param1) {
        super();
        this.activity = param1;
    }

    @Override
    public final void onSingleClick(View view) {
        View current = this.activity.getCurrentFocus();

        // Only a focused view has a window token to close the keyboard with, so with nothing
        // focused this step is skipped.
        if (current != null) {
            ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(current.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

        String commentText = this.activity.remarkEdit.getText().toString();
        String protectedCommentText = this.activity.protectedRemarkEdit.getText().toString();

        boolean error = false;

        try {
            Observation observation = DaoSessionHelper.openSession(this.activity, true).getObservationDao().load(this.activity.observationId);

            // An emptied field is stored as null rather than "", while whitespace-only text is
            // kept as typed.
            observation.setRemark(commentText.equals("") ? null : commentText);
            observation.setProtected_remark(protectedCommentText.equals("") ? null : protectedCommentText);
            observation.update();
            // Result -1 is Activity.RESULT_OK, and it is set only after the update has succeeded.
            this.activity.setResult(-1);
            this.activity.finish();
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error CommentActivity observationId (" + this.activity.observationId + ") findViewById:" + e.getMessage());
            this.activity.logger.recordException(e);
            error = true;
        } finally {
            DaoSessionHelper.release();
        }

        // The dialog opens after the finally block, so the session is already released when it
        // appears.
        if (error) {
            (new AlertDialog.Builder(this.activity)).setTitle(R.string.login_dialog_general_error_title).setMessage(R.string.login_dialog_general_error_message).create().show();
        }

    }
}
