/*
 * Calls a host activity provides to counting screens: ids for the form, observation and selected
 * species, the species count with its setter, the current Activity, and notices about added
 * details, direction picking and popups, detail selection and other activities.
 */
package app.adapters;

import android.app.Activity;

public interface SpeciesNumberCallbacks
{

    long getFormId();
    long getCurrentSelectedSpecies();
    long getObservationId();
    int getSpeciesNumber();
    void onDetailAdded();

    void onDirectionTouchUp();
    void onDirectionChanged(int directionSelected);
    void onSelectedBtDetail(boolean selected);
    void onStartShowingDirection();
    void onPopupDirectionDismiss();
    void setSpeciesNumber(int speciesNumber);

    void onOtherActivityCreated();

    Activity getCurrentActivity();

}
