/*
 * Opens an information dialog from the login screen each time the view is clicked. The title and
 * text come from string resources, and the single positive button's handler gets this listener
 * itself as its source object.
 */
package app.actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.LoginActivity;

import listeners.ClickListenerBase;

/**
 * Explains password recovery in a dialog; its positive button is handled by ClickHandler
 * with action 6.
 */
public final class ForgotPasswordClickListener extends ClickListenerBase {

    /**
     * Login screen that serves as the dialog's context.
     */
    public final LoginActivity activity;

    public ForgotPasswordClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(final View view) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.login_dialog_forget_password_title)
                .setMessage(R.string.login_dialog_forget_password_message)
                .setPositiveButton(R.string.login_button_go_to_website, new ClickHandler((Object) this, 6)).create().show();

    }
}
