/*
 * Builds and shows a yes/no alert telling the user the map tile under the pin is not loaded. OK
 * passes the stored coordinates to PinDialogOkListener, which saves them and opens place creation.
 * Because this is a Runnable, the caller chooses the thread, and Android dialogs must be shown on
 * the UI thread.
 */
package app.addobservation.listeners;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;

public final class PinNotLoadedDialogRunnable implements Runnable {

    public final PlaceLocationMapActivity activity;
    public final double longitude;
    public final double latitude;

    public PinNotLoadedDialogRunnable(PlaceLocationMapActivity activity, double longitude, double latitude) {
        this.activity = activity;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public final void run() {
        double currentLongitude = longitude;
        double currentLatitude = latitude;
        // The cancel button has a null listener, so it only closes the dialog and no coordinates
        // are saved.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.map_tile_on_pin_not_loaded_place).setPositiveButton(android.R.string.ok, new PinDialogOkListener(activity, currentLongitude, currentLatitude)).setNegativeButton(android.R.string.cancel, null).create();
        alertDialog.show();
    }
}
