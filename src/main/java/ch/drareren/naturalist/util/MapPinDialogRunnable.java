/*
 * Shows a confirmation dialog about a map pin and, on OK, passes every value it holds to a
 * MapPinClickListener. Mode 0 warns that the tile under the pin is not loaded and builds the
 * listener in its mode 0. Every other mode warns about a difference between the pin coordinates
 * and the bird screen and builds the listener in mode 1. Cancel has no listener, so it only closes
 * the dialog. Because run creates and shows a dialog, it must execute on the activity's UI thread.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

public
final class MapPinDialogRunnable implements Runnable {

    public final int mode;
    public final Activity activity;
    public final double latitude;
    public final double longitude;
    public final int pinType;
    public final double birdLatitude;
    public final double birdLongitude;
    public final int tileType;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;
    public final Long id;
    public final Long secondaryId;
    public final Bundle extras;
    public final String label;
    public final float accuracy;

    /**
     * The constructor's argument order differs from the field order: mode comes last, after
     * accuracy, so callers must pass it in that position.
     */
    public MapPinDialogRunnable(Activity activity, double latitude, double longitude, int pinType, double birdLatitude, double birdLongitude, int tileType, final boolean flagOne, final boolean flagTwo, final boolean flagThree, final Long id, final Long secondaryId, final Bundle extras, final String label, float accuracy, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pinType = pinType;
        this.birdLatitude = birdLatitude;
        this.birdLongitude = birdLongitude;
        this.tileType = tileType;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
        this.id = id;
        this.secondaryId = secondaryId;
        this.extras = extras;
        this.label = label;
        this.accuracy = accuracy;
    }

    @Override
    public void run() {
        switch (mode) {
            default: {
                // The positive listener receives the same sixteen values in the same order as this
                // constructor, with the mode fixed to 1.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                        .setMessage(R.string.map_lat_lon_bird_screen_difference)
                        .setPositiveButton(android.R.string.ok, new MapPinClickListener(activity, latitude, longitude, pinType, birdLatitude, birdLongitude, tileType, flagOne, flagTwo, flagThree, id, secondaryId, extras, label, accuracy, 1))
                        .setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder
                        .create()
                        .show();
                return;
            }
            case 0: {
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(activity)
                        .setMessage(R.string.map_tile_on_pin_not_loaded)
                        .setPositiveButton(android.R.string.ok, new MapPinClickListener(activity, latitude, longitude, pinType, birdLatitude, birdLongitude, tileType, flagOne, flagTwo, flagThree, id, secondaryId, extras, label, accuracy, 0))
                        .setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder1
                        .create()
                        .show();
            }
        }
    }
}
