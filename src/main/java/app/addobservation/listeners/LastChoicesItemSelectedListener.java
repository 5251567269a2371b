/*
 * Forwards each item selection from an adapter view to PlaceCreationLastChoices.showChoice, along
 * with the two keys fixed when the listener is built, so each instance serves one key pair; losing
 * the selection does nothing.
 */
package app.addobservation.listeners;

import android.view.View;
import android.widget.AdapterView;

import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationLastChoices;

public final class LastChoicesItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final PlaceCreationLastChoices choices;
    public final String firstKey;
    public final String secondKey;

    public LastChoicesItemSelectedListener(PlaceCreationLastChoices choices, String firstKey, String secondKey) {
        this.choices = choices;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View v, int position, long d) {
        // The adapter position is passed through unchanged, so picking the third entry calls
        // showChoice(firstKey, secondKey, 2).
        choices.showChoice(firstKey, secondKey, position);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
