/*
 * Order matters: observationId is copied from the detail fragment first, so the menu that
 * invalidateOptionsMenu rebuilds already sees the next observation.
 */
package ch.drareren.naturalist.ui.addobservation;

/**
 * After a save the two-panel screen goes on with the next observation: the activity takes its id
 * and rebuilds the form menu with it.
 */
public final class ActivityRefreshRunnable implements Runnable {
    public final TwoPanelsActivity activity;

    public ActivityRefreshRunnable(TwoPanelsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.observationId = activity.detailFragment.getCurrentObservationId();
        activity.invalidateOptionsMenu();
    }
}
