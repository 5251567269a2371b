/*
 * Handles a dialog button for a LoginTask according to kind. Kind 0 clears stored preferences,
 * kind 2 shows the terms dialog again, and kind 1 or any other kind sends the user home through
 * FormNavigator using the task's context.
 */
package app.actions;

import android.content.DialogInterface;

import listeners.OneClickListener;
import ch.drareren.naturalist.util.FormNavigator;

public final class LoginDialogClickListener extends OneClickListener {
  public final int kind;
  public final LoginTask task;

  public LoginDialogClickListener(LoginTask task, int kind) {
    super();
    this.kind = kind;
    this.task = task;
  }

  @Override
  public final void onOneClick(DialogInterface dialog, int which) {
    int kind = this.kind;
    LoginTask task = this.task;
    switch (kind) {
        case 0:
          task.clearPreferences();
          return;
      case 1:  
          FormNavigator.goToHome(task.context);
          return;
      case 2:  
          task.showTermsDialog();
          return;
    // Kind 3, the close button of the offline terms prompt in showTermsDialog, ends up here.
    default:
          FormNavigator.goToHome(task.context);
          return;
      }
  }
}
