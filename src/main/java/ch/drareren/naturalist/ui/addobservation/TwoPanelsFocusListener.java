/*
 * Reacts to focus changes in the two-panel detail form. Type 0 hides the soft keyboard whenever a
 * field gains focus, and any other type restores the activity's immersive full-screen state when a
 * field loses focus.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.drareren.naturalist.R;

public final class TwoPanelsFocusListener implements View.OnFocusChangeListener
{
    public TwoPanelsFocusListener(TwoPanelsDetailFragment detailFragment, int type)
    {
        this.type = type;
        this.detailFragment = detailFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        switch(type)
        {
            case 0:
                // Keep the soft keyboard hidden when the field gets focus
                if (hasFocus && v != null) {
                    ((InputMethodManager) detailFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
            default:
                // Acts only on focus loss, and only when the activity is already flagged
                // immersive. It resets the full-screen menu icon and reapplies the system UI
                // visibility flags, which needs optionsMenu to have been created by
                // onCreateOptionsMenu.
                if (!hasFocus) {
                    TwoPanelsActivity activity = detailFragment.activity;
                    // Restore immersive full-screen mode when the field loses focus
                    if (activity.immersiveMode) {
                        MenuItem item = activity.optionsMenu.findItem(R.id.action_form_full_screen);
                        item.setIcon(R.drawable.ic_button_fullscreen_off);
                        activity.immersiveMode = true;
                        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
                    }
                }
                break;
        }
    }

    public final int type;
    public final TwoPanelsDetailFragment detailFragment;
}
