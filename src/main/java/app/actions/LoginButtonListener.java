/*
 * Handles the two login-screen buttons, chosen by the action code given at construction. Code 0
 * enters the app as a visitor, and any other value starts a credential login in the background.
 */
package app.actions;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;

import listeners.ClickListenerBase;

public final class LoginButtonListener extends ClickListenerBase {

    public final int action;
    public final LoginActivity activity;

    public LoginButtonListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(final View view) {
        switch (action) {
            case 0:
                Intent intent = new Intent(activity, HomeFragmentActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings back an existing home activity in the
                // task instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("IS_VISITOR", true);
                PreferenceManager.getDefaultSharedPreferences(activity);
                activity.startActivity(intent);
                return;
            default:
                activity.progressDialog.show();
                // Both fields are trimmed, so leading or trailing spaces never reach the login,
                // and this includes spaces at the ends of the password.
                String email = ((EditText)activity.findViewById(R.id.login_edittext_email)).getText().toString().trim();
                String password = ((EditText)activity.findViewById(R.id.login_edittext_password)).getText().toString().trim();

                // The task is kept on the activity, so the login screen holds a reference to the
                // running login.
                activity.loginTask = new LoginTask(activity, activity, email, password);
                activity.loginTask.execute(new Void[0]);
        }
    }
}
