package ch.drareren.naturalist.ui.addobservation;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.drareren.naturalist.R;

/**
 * Type 0 serves the date, time and accuracy fields. Other types pass touches to an expanded
 * dropdown.
 */
public final class TwoPanelsTouchListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(type) {
            case 0:
                //Setting for the last 4 EditText (observation date,time and accuracy)
                // The custom keyboard panel is shown on touch if it was hidden, and the collapse
                // arrow is set to match.
                if (detailFragment.keyboard.getVisibility() == View.GONE) {
                    ImageView collapseButton = (ImageButton) detailFragment.rootView.findViewById(R.id.two_panels_keyboard_collapse);
                    detailFragment.keyboard.setVisibility(View.VISIBLE);
                    collapseButton.setImageResource(R.drawable.ic_button_arrow_down);
                }
                // Handle the touch without letting the system keyboard open
                EditText editText = (EditText) v;
                int inputType = editText.getInputType();
                // While the input type is 0, the touch moves focus without opening the system
                // keyboard. The old type is restored right after, and the text is cleared on every
                // touch.
                editText.setInputType(0);
                editText.onTouchEvent(event);
                editText.setInputType(inputType);
                editText.setText("");
                return true;
            default:
                if (detailFragment.detailFragment.popupWindow != null && detailFragment.detailFragment.popupWindow.isShowing()) {
                    //Custom onTouchEvent for elements which need their dropdownlist
                    //to be clicked two times : radioButton etc...
                    detailFragment.detailFragment.popupLayout.onTouchEvent(event);
                    return true;
                } else {
                    //Do not override the onTouch event and keep the default one
                    return false;
                }
        }
    }

    public final int type;
    public final TwoPanelsDetailFragment detailFragment;

    public TwoPanelsTouchListener(TwoPanelsDetailFragment detailFragment, int type)
    {
        this.type = type;
        this.detailFragment = detailFragment;
    }
}
