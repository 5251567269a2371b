/*
 * Handles taps on cards in two screens, chosen by the type given at construction. Type 0 treats
 * the target as the second step of the mortality cause flow. It marks the tapped title, stores the
 * cause and the chosen index in the extras, and then either opens the third step or returns the
 * result. Every other type treats the target as a species adapter and asks to remove the entry at
 * the stored index.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DeadStep2Activity;
import ch.drareren.naturalist.ui.addobservation.plus.DeadStep3Activity;
import app.adapters.SpeciesWithNumberAdapter;
import ch.drareren.naturalist.util.DeathCauseGroup;
import listeners.ClickListenerBase;

public final class StepCardListener extends ClickListenerBase {
    public final int type;
    public final Object target;
    /**
     * For type 0 this is the index of the chosen option, and otherwise the adapter position to
     * remove.
     */
    public final int cardinal;

    public StepCardListener(Object target, int cardinal, int type) {
        super();
        this.type = type;
        this.target = target;
        this.cardinal = cardinal;
    }

    @Override
    public final void onSingleClick(View view) {
        switch (this.type) {
            case 0:
                DeadStep2Activity activity = (DeadStep2Activity) this.target;
                // Null before the first tap. Afterwards it holds the last tapped title, whose
                // colour and background are reset here.
                if (activity.titleText != null) {
                    activity.titleText.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
                    activity.titleText.setBackgroundResource(0);
                }

                // The tapped view must be a TextView, and it becomes the remembered title for the
                // next tap.
                activity.titleText = (TextView) view;
                activity.titleText.setTextColor(ContextCompat.getColor(activity, R.color.black));
                activity.titleText.setBackgroundResource(R.color.foreground1);
                activity.extras.putInt("DEAD_CAUSE", activity.cause.code);
                activity.extras.putInt("EXTRA_DEAD_CAUSE_STEP_2_CARDINAL", this.cardinal);
                activity.cause.selected = this.cardinal;
                // A third step exists only for some causes; otherwise return the result right away
                if (DeathCauseGroup.fromKey(activity.cause.getValue(activity)).titleRes != -1) {
                    Intent i = new Intent(activity, DeadStep3Activity.class);
                    i.putExtras(activity.extras);
                    // Request code 2, with extras that include the cause code and the index stored
                    // just above.
                    activity.startActivityForResult(i, 2);
                } else {
                    Intent i = new Intent();
                    i.putExtras(activity.extras);
                    // Result -1 is Activity.RESULT_OK, and the intent carries the same extras.
                    activity.setResult(-1, i);
                    activity.finish();
                }
                break;
            default:
                SpeciesWithNumberAdapter.confirmRemove((SpeciesWithNumberAdapter) this.target, this.cardinal);
        }

    }
}
