/*
 * Handles clicks for DetailShortcutFragment. Mode 0 finishes the host activity with RESULT_OK; any
 * other mode passes the clicked view's tag to onPlusButtonClicked.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final DetailShortcutFragment host;

    public ViewClickListener(DetailShortcutFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                host.activity.setResult(Activity.RESULT_OK);
                host.activity.finish();
                break;
            default:
                // The tag is read before any delay, so the delayed call uses this value; a view
                // without a tag throws here.
                String tag = v.getTag().toString();
                View view = host.activity.getCurrentFocus();
                if (view != null) {
                    // Hide the keyboard first, then handle the click once it is gone
                    InputMethodManager imm = (InputMethodManager)
                            host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // The Handler is bound to the current thread's looper, so onPlusButtonClicked
                    // runs on that same thread 500 milliseconds later.
                    new Handler().postDelayed(() -> host.onPlusButtonClicked(tag), 500);
                } else {
                    // With no focused view there is no keyboard to wait for, so the click is
                    // handled at once.
                    host.onPlusButtonClicked(tag);
                }
                break;
        }
    }
}
