/*
 * Handles toggle taps in one of two ways, chosen by the mode. In mode 0 the target is the detail
 * screen and the tag is a detail category. Taps there act like radio buttons that can also be
 * cleared: the chosen position goes into the activity's counter for that category, then either
 * adding or moving on is enabled. In any other mode the target is a species list adapter and the
 * tag is the row view. The tap switches that row between its action buttons and its count, and
 * records open rows in the adapter's persisted set.
 */
package app.listeners;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import app.adapters.SpeciesWithNumberAdapter;

import java.util.HashMap;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object tag;
    public final int position;

    /**
     * The position is the value stored as the category counter in mode 0, and the index into the
     * adapter's species list otherwise.
     */
    public SelectionClickListener(int position, int mode, Object target, Object tag) {
        this.mode = mode;
        this.target = target;
        this.tag = tag;
        this.position =  position;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                DetailAddActivityV2 activity = (DetailAddActivityV2) this.target;
                DetailCategory category = (DetailCategory) this.tag;
                // The state must be read before the reset below, which also clears the tapped
                // button; without this copy every tap would look like a new selection.
                boolean isSelected = v.isSelected();
                if (category == DetailCategory.GENDER) {
                    // Reset color of buttons
                    for (Button b : activity.genderButtons.values()) {
                        b.setBackgroundColor(Color.LTGRAY);
                        b.setSelected(false);
                    }

                    // Tapping the already selected button clears the category, and its counter
                    // returns to 0, the value meaning no selection.
                    if (isSelected) {
                        activity.genderCount = 0;
                    } else {
                        activity.genderCount = this.position;
                    }
                }

                if (category == DetailCategory.AGE) {
                    // Reset color of buttons
                    for (Button b : activity.ageButtons.values()) {
                        b.setBackgroundColor(Color.LTGRAY);
                        b.setSelected(false);
                    }

                    if (isSelected) {
                        activity.ageCount = 0;
                    } else {
                        activity.ageCount = this.position;
                    }
                }

                if (category == DetailCategory.CONDITION) {
                    // Reset color of buttons
                    for (Button b : activity.conditionButtons.values()) {
                        b.setBackgroundColor(Color.LTGRAY);
                        b.setSelected(false);
                    }

                    if (isSelected) {
                        activity.conditionCount = 0;
                    } else {
                        activity.conditionCount = this.position;
                    }
                }

                if (category == DetailCategory.FLOWER) {
                    // Reset color of buttons
                    for (Button b : activity.flowerMaturityButtons.values()) {
                        b.setBackgroundColor(Color.LTGRAY);
                        b.setSelected(false);
                    }

                    if (isSelected) {
                        activity.flowerMaturityCount = 0;
                    } else {
                        activity.flowerMaturityCount = this.position;
                    }
                }

                if (category == DetailCategory.CONTACT) {
                    // Reset color of buttons
                    for (Button b : activity.contactButtons.values()) {
                        b.setBackgroundColor(Color.LTGRAY);
                        b.setSelected(false);
                    }

                    if (isSelected) {
                        activity.contactCount = 0;
                    } else {
                        activity.contactCount = this.position;
                    }
                }

                // Only a newly selected button is highlighted; a cleared one keeps the grey set by
                // the reset.
                if (!isSelected) {
                    v.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                }

                // After the reset every button in the category is unselected. This leaves only the
                // tapped button selected, or none if it was just cleared.
                v.setSelected(!isSelected);

                Button validButton = (Button) activity.findViewById(R.id.plus_detail_button_validate);
                Button addIndButton = (Button) activity.findViewById(R.id.plus_detail_button_add_individual);
                View detailLayout = activity.findDetailLayout();

                // If no selection is made, the 'Next' button valid the detail screen
                if ((activity.genderCount == 0) && (activity.ageCount == 0)
                        && (activity.flowerMaturityCount == 0)
                        && (activity.conditionCount == 0) && (activity.contactCount == 0)) {
                    // Nothing is chosen in any category here, so moving on is offered only when
                    // the detail list already shows entries.
                    int cnt = 0;

                    // A list view that has not been created yet counts as zero entries.
                    if (activity.detailFragment.listView != null) {
                        cnt = activity.detailFragment.listView.getAdapter().getCount();
                    }

                    if (cnt > 0) {
                        if (activity.isFamily) {
                            detailLayout.setVisibility(View.VISIBLE);
                        } else {
                            validButton.setEnabled(true);
                        }
                    }

                    addIndButton.setEnabled(false);
                } else {
                    // Any selection blocks moving on until the detail is added: family screens
                    // hide the detail layout, and other screens disable the validate button.
                    if (activity.isFamily) {
                        detailLayout.setVisibility(View.GONE);
                    } else {
                        validButton.setEnabled(false);
                    }

                    addIndButton.setEnabled(true);
                }
                break;

            default:
                // Toggles the row between its action buttons and its count, remembering which rows are open
                View itemView = (View) this.tag;
                LinearLayout content = (LinearLayout) itemView.findViewById(R.id.list_item_bt);
                LinearLayout content2 = (LinearLayout) itemView.findViewById(R.id.nbre_per_species);
                LinearLayout button = (LinearLayout) itemView.findViewById(R.id.list_item_species_with_number_delete_container);
                SpeciesWithNumberAdapter swna = (SpeciesWithNumberAdapter) this.target;
                // The row's observation id comes from the "ID" value of the species map at this
                // position, parsed as a long.
                Long observationId = Long.parseLong(((HashMap) swna.species.get(this.position)).get("ID").toString());
                if (content.getVisibility() == View.VISIBLE) {
                    content2.setVisibility(View.VISIBLE);
                    content.setVisibility( View.GONE);
                    button.setVisibility( View.GONE);

                    // The open-row set is saved only when its membership actually changes.
                    if (swna.openObservationIds.contains(observationId)) {
                        swna.openObservationIds.remove(observationId);
                        SpeciesWithNumberAdapter.saveOpenObservationIds(swna);
                    }
                } else {
                    content2.setVisibility(View.GONE);
                    content.setVisibility( View.VISIBLE);
                    button.setVisibility( View.VISIBLE);

                    if (!swna.openObservationIds.contains(observationId)) {
                        swna.openObservationIds.add(observationId);
                        SpeciesWithNumberAdapter.saveOpenObservationIds(swna);
                    }
                }
                break;
        }
    }
}
