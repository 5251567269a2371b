/*
 * Handles a compound button toggle, with the state given at construction choosing both the target
 * activity and the action. The activity passed in must be of the type that state casts to, or the
 * handler throws ClassCastException.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.R;

public final class DateTimeCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int state;
    public final AppCompatActivity activity;

    public DateTimeCheckListener(AppCompatActivity appCompatActivity, int i) {
        this.state = i;
        this.activity = appCompatActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.state;
        AppCompatActivity appCompatActivity = this.activity;
        switch (i) {
            case 0:
                DateTimeActivity dateTimeActivity = (DateTimeActivity) appCompatActivity;
                // A checked box shows the time selector (0 is View.VISIBLE) and an unchecked one
                // removes it from layout (8 is View.GONE), and then the labels are redrawn.
                dateTimeActivity.findViewById(R.id.datetime_select_time).setVisibility(z ? 0 : 8);
                int i2 = DateTimeActivity.defaultFlag;
                dateTimeActivity.updateLabels();
                return;
            case 1:
                SharedPreferences.Editor edit = ((FormCommentActivity) appCompatActivity).prefs.edit();
                // Stores the inverse of the check, so checking writes 0; the trace popups read
                // mobile_ask_trace with a default of 1 and show the warning only while it equals
                // 1.
                edit.putInt("mobile_ask_trace", z ? 0 : 1);
                edit.apply();
                return;
            default:
                ((FormTimeActivity) appCompatActivity).runOnUiThread(new UiUpdateRunnable(1, this, z));
                return;
        }
    }
}
