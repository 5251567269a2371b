/*
 * Opens a sign-up information dialog each time the login screen's view is clicked. The dialog has
 * a single positive button, whose handler gets this listener as its source, and no negative
 * button.
 */
package app.actions;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.LoginActivity;

import listeners.ClickListenerBase;

/**
 * Explains sign-up in a dialog; its positive button is handled by ClickHandler with action
 * 5.
 */
public final class SignUpClickListener extends ClickListenerBase {

    /**
     * Login screen that serves as the dialog context.
     */
    public final LoginActivity activity;

    public SignUpClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(final View view) {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.login_dialog_signup_title)
                .setMessage(R.string.login_dialog_signup_message)
                .setPositiveButton(R.string.login_button_go_to_website, new ClickHandler((Object) this, 5)).create().show();
    }
}
