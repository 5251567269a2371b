/*
 * Routes a click to one of four PlaceCreation actions, chosen by a code fixed at construction, so
 * one class can serve several buttons on the form.
 */
package app.addobservation.listeners;

import android.view.View;

import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreation;
import listeners.ClickListenerBase;

public final class PlaceCreationClickListener extends ClickListenerBase {
    public final PlaceCreation creation;
    public final int action;

    public PlaceCreationClickListener(PlaceCreation creation, int action) {
        super();
        this.action = action;
        this.creation = creation;
    }

    @Override
    public final void onSingleClick(View it) {
        // Codes 0, 1 and 2 go to next, camera photo and gallery photo. Any other value, such as 3
        // or -1, removes the photo, and removePhoto does not receive the view.
        switch (action) {
            case 0:
                creation.goToNext(it);
                break;
            case 1:
                creation.takePhoto(it);
                break;
            case 2:
                creation.takePhotoGallery(it);
                break;
            default:
                creation.removePhoto();
        }
    }
}
