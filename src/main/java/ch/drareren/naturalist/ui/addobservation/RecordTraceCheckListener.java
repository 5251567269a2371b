/*
 * Reacts to a check box about recording a trace, with mode choosing the activity and isEnabled
 * carrying a setting fixed when the listener was built. Mode 0 and the default mode show a warning
 * popup first while the mobile_ask_trace preference is 1, with the popup's own check box wired to
 * store that preference. Otherwise they open the activity's buildTraceDialog only when the new
 * check value differs from isEnabled. Mode 1 writes isEnabled as "1" or "0" to
 * preference_key_record_trace when its button becomes checked.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;

public final class RecordTraceCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final AppCompatActivity activity;
    public final boolean isEnabled;

    public RecordTraceCheckListener(AppCompatActivity appCompatActivity, boolean z, int i) {
        this.mode = i;
        this.activity = appCompatActivity;
        this.isEnabled = z;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.mode;
        boolean z2 = this.isEnabled;
        AppCompatActivity appCompatActivity = this.activity;
        switch (i) {
            case 0:
                DateTimeFormIsPreviousActivity dateTimeFormIsPreviousActivity = (DateTimeFormIsPreviousActivity) appCompatActivity;
                if (z) {
                    boolean z3 = true;
                    // getInt defaults to 1, so the popup appears until 0 is stored for
                    // mobile_ask_trace; TraceCheckListener mode 0 writes 0 when the popup's box is
                    // checked.
                    if (dateTimeFormIsPreviousActivity.preferences.getInt("mobile_ask_trace", 1) != 1) {
                        z3 = false;
                    }
                    if (z3) {
                        // The popup cannot be dismissed by back or outside touch. Its OK button
                        // hands isEnabled to DateTimeCancelListener, and no trace dialog is built
                        // on this path.
                        View inflate = View.inflate(dateTimeFormIsPreviousActivity, R.layout.checkbox_popup, null);
                        ((CheckBox) inflate.findViewById(R.id.ask_trace)).setOnCheckedChangeListener(new TraceCheckListener(dateTimeFormIsPreviousActivity, 0));
                        new AlertDialog.Builder(dateTimeFormIsPreviousActivity).setTitle("").setMessage(dateTimeFormIsPreviousActivity.getString(R.string.ck_record_trace_warning)).setView(inflate).setCancelable(false).setPositiveButton(android.R.string.ok, new DateTimeCancelListener(dateTimeFormIsPreviousActivity, z2)).show();
                        return;
                    } else if (!z2) {
                        dateTimeFormIsPreviousActivity.buildTraceDialog(true).show();
                        return;
                    } else {
                        return;
                    }
                } else {
                    int i2 = DateTimeFormIsPreviousActivity.defaultFlag;
                    if (z2) {
                        dateTimeFormIsPreviousActivity.buildTraceDialog(false).show();
                        return;
                    }
                    return;
                }
            case 1:
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appCompatActivity).edit();
                // The stored value comes from isEnabled, not from the check state, and is written
                // only when the button becomes checked, so unchecking changes nothing. For
                // example, a listener built with true writes "1" when its button is checked.
                String str = z2 ? "1" : "0";
                if (z) {
                    edit.putString("preference_key_record_trace", str);
                    edit.apply();
                    return;
                }
                return;
            default:
                FormCommentActivity formCommentActivity = (FormCommentActivity) appCompatActivity;
                if (z) {
                    boolean z4 = true;
                    if (formCommentActivity.prefs.getInt("mobile_ask_trace", 1) != 1) {
                        z4 = false;
                    }
                    if (z4) {
                        // This follows the same flow as mode 0 but for a FormCommentActivity. The
                        // popup's box uses DateTimeCheckListener state 1 to store mobile_ask_trace
                        // in that activity's prefs. The OK button gets a FormCommentDialogListener
                        // with both isEnabled and the new check value.
                        View inflate2 = View.inflate(formCommentActivity, R.layout.checkbox_popup, null);
                        ((CheckBox) inflate2.findViewById(R.id.ask_trace)).setOnCheckedChangeListener(new DateTimeCheckListener(formCommentActivity, 1));
                        new AlertDialog.Builder(formCommentActivity).setTitle("").setMessage(formCommentActivity.getString(R.string.ck_record_trace_warning)).setView(inflate2).setCancelable(false).setPositiveButton(android.R.string.ok, new FormCommentDialogListener(formCommentActivity, z2, z)).show();
                        return;
                    } else if (z2 != z) {
                        formCommentActivity.buildTraceDialog(z).show();
                        return;
                    } else {
                        return;
                    }
                } else {
                    if (z2 != z) {
                        formCommentActivity.buildTraceDialog(z).show();
                        return;
                    }
                    return;
                }
        }
    }
}
