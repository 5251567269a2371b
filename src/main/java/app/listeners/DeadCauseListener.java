/*
 * Handles taps on the mortality cause choices of the dead-animal screen. The code given at
 * construction picks which MortalityCause is selected, which image and label are highlighted and
 * which drawable marks them. Codes 1 to 5 are shortcuts. Each stores a step-two preselect key in
 * the activity's extras and highlights its own shortcut image, then selects its parent cause with
 * the last flag true. The other codes select a cause directly with the flag false.
 */
package app.listeners;

import android.view.View;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DeadActivity;
import ch.drareren.naturalist.util.MortalityCause;
import listeners.ClickListenerBase;

public final class DeadCauseListener extends ClickListenerBase {
    /**
     * Set once per listener. Codes 0 to 8 each have a branch, and every other value falls to the
     * natural cause.
     */
    public final int cause;
    public final DeadActivity activity;

    public DeadCauseListener(DeadActivity activity, int cause) {
        super();
        this.cause = cause;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View view) {
        // Local aliases for the causes that more than one branch passes.
        MortalityCause destruction = MortalityCause.DESTRUCTION;
        MortalityCause natural = MortalityCause.NATURAL;
        MortalityCause transport = MortalityCause.TRANSPORT;
        MortalityCause indirect = MortalityCause.INDIRECT_DESTRUCTION;

        // Example: code 2 writes "PREDATION" as the preselect key, highlights the predation
        // shortcut and selects NATURAL with true. Code 9 selects NATURAL with false and writes no
        // key.
        switch (this.cause) {
            case 0:
                DeadActivity.selectCause(this.activity, this.activity.extras, MortalityCause.UNKNOWN, this.activity.unknownImg, this.activity.unknownText, R.drawable.mortality_cause_unknown_selected, false);
                break;
            case 1:
                // The key is written before selectCause, which receives the same extras, so the
                // key is already there when that call runs.
                this.activity.extras.putString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "ROAD_VEHICLE");
                this.activity.resetShortcuts(this.activity.roadImg, R.drawable.ic_plus_dead_vehicle_type_array_road_vehicle_selected);
                DeadActivity.selectCause(this.activity, this.activity.extras, transport, this.activity.transportImg, this.activity.transportText, R.drawable.mortality_cause_transport_selected, true);
                break;
            case 2:
                this.activity.extras.putString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "PREDATION");
                this.activity.resetShortcuts(this.activity.predationImg, R.drawable.ic_plus_dead_natural_causes_array_predation_selected);
                DeadActivity.selectCause(this.activity, this.activity.extras, natural, this.activity.naturalImg, this.activity.naturalText, R.drawable.mortality_cause_natural_selected, true);
                break;
            // Codes 3 and 4 select the same INDIRECT_DESTRUCTION cause and differ only in the
            // preselect key and the shortcut image they highlight.
            case 3:
                this.activity.extras.putString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "CRASH");
                this.activity.resetShortcuts(this.activity.crashImg, R.drawable.ic_plus_dead_indirect_destruction_cause_array_crash_selected);
                DeadActivity.selectCause(this.activity, this.activity.extras, indirect, this.activity.indirectDestructionImg, this.activity.indirectDestructionText, R.drawable.mortality_cause_indirect_destruction_selected, true);
                break;
            case 4:
                this.activity.extras.putString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "ELECTRIC");
                this.activity.resetShortcuts(this.activity.pyloneImg, R.drawable.ic_plus_dead_indirect_destruction_cause_array_electric_pylone_selected);
                DeadActivity.selectCause(this.activity, this.activity.extras, indirect, this.activity.indirectDestructionImg, this.activity.indirectDestructionText, R.drawable.mortality_cause_indirect_destruction_selected, true);
                break;
            case 5:
                this.activity.extras.putString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "HUNTING");
                this.activity.resetShortcuts(this.activity.huntingImg, R.drawable.ic_plus_dead_intentional_destruction_array_hunting_selected);
                DeadActivity.selectCause(this.activity, this.activity.extras, destruction, this.activity.destructionImg, this.activity.destructionText, R.drawable.mortality_cause_destruction_selected, true);
                break;
            // Codes 6 to 8 and the default do not write the preselect key here, so this listener
            // leaves any value stored by an earlier shortcut tap in the extras.
            case 6:
                DeadActivity.selectCause(this.activity, this.activity.extras, transport, this.activity.transportImg, this.activity.transportText, R.drawable.mortality_cause_transport_selected, false);
                break;
            case 7:
                DeadActivity.selectCause(this.activity, this.activity.extras, indirect, this.activity.indirectDestructionImg, this.activity.indirectDestructionText, R.drawable.mortality_cause_indirect_destruction_selected, false);
                break;
            case 8:
                DeadActivity.selectCause(this.activity, this.activity.extras, destruction, this.activity.destructionImg, this.activity.destructionText, R.drawable.mortality_cause_destruction_selected, false);
                break;
            // Also reached for negative codes and for any code above 8.
            default:
                DeadActivity.selectCause(this.activity, this.activity.extras, natural, this.activity.naturalImg, this.activity.naturalText, R.drawable.mortality_cause_natural_selected, false);
        }

    }
}
