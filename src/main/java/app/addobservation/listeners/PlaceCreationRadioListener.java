/*
 * Stores the checked life-span radio button as a number on the PlaceCreation screen.
 */
package app.addobservation.listeners;

import android.widget.RadioGroup;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreation;

public final class PlaceCreationRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final PlaceCreation creation;

    public PlaceCreationRadioListener(PlaceCreation creation) {
        this.creation = creation;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Perennial sets 1 and yearly sets 2. Any other checked id leaves lifeSpanIndex as it was.
        switch (checkedId) {
            case R.id.radio_button_choice_perenial:
                creation.lifeSpanIndex = 1;
                break;
            case R.id.radio_button_choice_yearly:
                creation.lifeSpanIndex = 2;
                break;
            default:
                break;
        }
    }
}
