/*
 * Enables the validate button of the third mortality step only while the spinner is on a position
 * other than the one given at construction.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DeadStep3Activity;

public final class StepValidateListener implements AdapterView.OnItemSelectedListener {
    public final DeadStep3Activity activity;
    public final int selectedPosition;


    public StepValidateListener(DeadStep3Activity activity, int selectedPosition) {
        this.activity = activity;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // With selectedPosition 0, choosing 2 enables the button and going back to 0 disables it
        // again.
        if (position != this.selectedPosition) {
            this.activity.findViewById(R.id.plus_dead_cause_step3_validate).setEnabled(true);
        } else {
            this.activity.findViewById(R.id.plus_dead_cause_step3_validate).setEnabled(false);
        }

    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
