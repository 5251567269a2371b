/*
 * Keeps a button enabled only while the activity's quantity field holds a whole number of at least
 * 1, re-checking after every edit.
 */
package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.ObservationUtils;

public final class QuantityWatcher implements TextWatcher {

    public final DetailAddActivityV2 activity;

    public final Button button;

    public QuantityWatcher(DetailAddActivityV2 activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // The parsed value plus one must exceed 1. So "1" gives 2 and enables the button, while
        // "0" gives 1 and disables it.
        int quantity = 1;
        // Empty text skips parsing and keeps the default of 1, which disables the button without a
        // toast. Unparseable text shows a toast and also leaves the button disabled.
        if (activity.quantityEditText.getText().length() != 0) {
            try {
                quantity = Integer.parseInt(activity.quantityEditText.getText().toString()) + 1;
            } catch (Exception e) {
                ObservationUtils.showToast(activity, activity.getString(R.string.invalid_value));
            }
        }

        // A value of 2147483647 wraps to a negative sum here, which leaves the button disabled.
        button.setEnabled(quantity > 1);
    }
}
