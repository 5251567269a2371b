/*
 * Shows the rationale dialog for a PermissionRequester, using that requester's activity, title and
 * message. OK hands this runnable to ClickHandler with code 22, and Cancel only closes the dialog.
 * PermissionRequester posts it through runOnUiThread.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;

public
final class PermissionRationaleRunnable implements Runnable {

    public final PermissionRequester host;
    public final int requestCode;

    public PermissionRationaleRunnable(PermissionRequester requester, int requestCode) {
        host = requester;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        PermissionRequester it = host;
        Activity activity = it.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(it.titleRes)
                .setMessage(it.messageRes)
                .setPositiveButton(android.R.string.ok, new ClickHandler(this, 22));
        builder.setNegativeButton(R.string.cancel, null).create().show();
    }
}
