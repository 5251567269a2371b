/*
 * Intercepts back presses in a SpecieIsPreviousFragmentActivity and asks for confirmation in a
 * dialog first; OK is handed to a ClickHandler built with this callback, while Cancel only closes
 * the dialog.
 */
package ch.drareren.naturalist.ui.addobservation;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;

public final class BackPressConfirmCallback extends OnBackPressedCallback {
    public final SpecieIsPreviousFragmentActivity activity;

    public BackPressConfirmCallback(SpecieIsPreviousFragmentActivity act) {
        // Passing true enables the callback at once, so every back press is captured while it is
        // registered.
        super(true);
        this.activity = act;
    }

    @Override
    public final void handleOnBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder = builder
                .setTitle(R.string.home_confirmation)
                .setMessage(R.string.home_areyousure_form_update)
                .setPositiveButton(android.R.string.ok, new ClickHandler(this, 11));
        builder.setNegativeButton(android.R.string.cancel, null).show();
    }
}
