/*
 * Reacts to seek bar movement in one of two modes fixed at construction. In colour mode each
 * progress value becomes an opaque RGB colour that tints the seek bar and is stored on the
 * shortcut fragment as its initial filter in hex form. In radius mode each move redraws the place
 * on the map web view with the progress as its radius. Only releasing the thumb writes the radius
 * to the place and enables or disables the button passed as the view.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;

/**
 * Same listener for different views
 */
public final class ColorRadiusSeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener
{
    /**
     * Mode 0 is a colour seek bar whose target is a ShortcutGroupLongClickListener; any other mode is
     * a radius seek bar whose target is a PlaceCreationRadius. A target that does not match its
     * mode fails with a ClassCastException.
     */
    public final int mode;
    public final Object target;
    /**
     * In colour mode this is cast to SeekBar and tinted; in any other mode it is cast to Button
     * and enabled or disabled.
     */
    public final View view;

    @Override
    public void onProgressChanged(SeekBar v, int p, boolean fromUser)
    {
        Object target = this.target;
        switch (mode)
        {
            case 0:
                ShortcutGroupLongClickListener shortcutListener = (ShortcutGroupLongClickListener) target;
                int green;
                int blue;
                int red;
                // Progress is split into bands of 256, and p % 256 drives one channel in each
                // band. For example p = 600 falls in the 512 to 767 band, giving red 0, green 255
                // and blue 88. From 1792 upward the colour is black.
                if (p < 256)
                {
                    red = 0;
                    green = 0;
                    blue = p;
                }
                else if (p < 512)
                {
                    red = 0;
                    green = p % 256;
                    blue = 255 - green;
                }
                else if (p < 768)
                {
                    red = 0;
                    green = 255;
                    blue = p % 256;
                }
                else if (p < 1024)
                {
                    red = p % 256;
                    green = 255 - red;
                    blue = green;
                }
                else if (p < 1280)
                {
                    red = 255;
                    green = 0;
                    blue = p % 256;
                }
                else if (p < 1536)
                {
                    red = 255;
                    green = p % 256;
                    blue = 255 - green;
                }
                else if (p < 1792)
                {
                    red = 255;
                    green = 255;
                    blue = p % 256;
                }
                else
                {
                    red = 0;
                    green = 0;
                    blue = 0;
                }
                int intColor = Color.argb(255, red, green, blue);
                ((SeekBar) view).setBackgroundColor(intColor);

                // Upper-case hex without alpha, so the example above becomes #00FF58.
                shortcutListener.fragment.initialFilter = String.format("#%02X%02X%02X", red, green, blue);
                break;
            default:
                PlaceCreationRadius placeCreation = (PlaceCreationRadius) target;
                // Runs on every progress step, so the circle follows the thumb while the place's
                // stored radius stays unchanged until onStopTrackingTouch.
                placeCreation.mapWebView.loadUrl("javascript: displayObjectOnMap(" + placeCreation.place.getLon() +
                        ", " + placeCreation.place.getLat() + ", " + p + ", 4);");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0)
    {
        switch (mode)
        {
            case 0:
                break;
            default:
                int radius = arg0.getProgress();
                ((PlaceCreationRadius)target).place.setRadius(radius);

                //Disable the button once a radius is set
                View view = this.view;
                // A radius of 0 leaves the button enabled; any positive radius disables it.
                if (radius > 0)
                    ((Button)view).setEnabled(false);
                else
                    ((Button)view).setEnabled(true);
        }
    }

    public ColorRadiusSeekBarListener(View view, int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }
}
