/*
 * Handles the confirm button of a login dialog: both fields are read and trimmed, and a non-empty
 * username leads to preference writes followed by a LoginTask; an empty username shows an error
 * dialog instead.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import dialogs.DialogHelper;
import dialogs.DialogStyle;

import java.util.Random;

public final class PasswordDialogListener implements DialogInterface.OnClickListener {
    public final EditText loginField;
    public final EditText passwordField;
    public final HomeFragmentActivity activity;
    /**
     * Compared with the trimmed password field text; an equal value leaves user_login unchanged.
     */
    public final String originalLogin;

    public PasswordDialogListener(HomeFragmentActivity activity, EditText loginField, EditText passwordField, String originalLogin) {
        this.activity = activity;
        this.loginField = loginField;
        this.passwordField = passwordField;
        this.originalLogin = originalLogin;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int number) {
        String username = loginField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        if (username.length() > 0) {
            new Random(System.nanoTime());
            String passwordHashed = "_" + ObservationUtils.md5("SALT_PLACEHOLDER" + ObservationUtils.md5(username));
            SharedPreferences.Editor editor = activity.preferences.edit();
            // user_login is written only when the password field is non-empty and differs from
            // originalLogin, while user_password is rewritten on every accepted click.
            if (password.length() > 0 && !password.equals(originalLogin)) {
                editor.putString("user_login", password);
            }
            editor.putString("user_password", passwordHashed);
            // apply() updates the in-memory preferences at once and writes to disk later, so reads
            // through the same preferences after this line see the new values.
            editor.apply();
            new LoginTask(activity, activity).execute(new Void[0]);
        } else {
            DialogHelper.showDialog(activity, activity.getString(R.string.home_dialog_ask_password_wrong), DialogStyle.ERROR);
        }
    }
}
