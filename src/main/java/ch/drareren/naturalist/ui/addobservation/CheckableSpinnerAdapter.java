/*
 * Draws the drop-down rows of an icon-and-text spinner. The row matching the owner's current
 * selection is tinted in the accent colour and every other row is white. The owner is passed as a
 * plain Object and cast by mode: mode 0 expects a SpecieFragmentActivity and reads
 * selectedPosition, and any other mode expects a TwoPanelsDetailFragment and reads selectedIndex.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapters.IconTextAdapter;
import ch.drareren.naturalist.R;

public final class CheckableSpinnerAdapter extends IconTextAdapter {
    /**
     * Decides how target is cast; if mode and the target's type do not match, drawing the
     * drop-down throws ClassCastException.
     */
    public final int mode;
    public final Object target;

    public CheckableSpinnerAdapter(Object target, Context context, String[] objects, int[] icons, int mode) {
        super(context, objects, icons);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;
        switch (mode) {
            case 0:
                view = createView(position, parent);
                textView = view.findViewById(R.id.text);
                SpecieFragmentActivity activity = (SpecieFragmentActivity) target;
                if (position == activity.selectedPosition) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    // Focus leaves the search field and the soft keyboard is hidden whenever the
                    // selected row is drawn, so this runs again each time that row is rendered.
                    activity.mTextViewSearch.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.mTextViewSearch.getWindowToken(), 0);
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.mdtp_white));
                }
                break;
            default:
                view = createView(position, parent);
                textView = view.findViewById(R.id.text);
                TwoPanelsDetailFragment fragment = (TwoPanelsDetailFragment) target;
                if (position == fragment.selectedIndex) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.mdtp_white));
                }
        }
        return view;

    }
}
