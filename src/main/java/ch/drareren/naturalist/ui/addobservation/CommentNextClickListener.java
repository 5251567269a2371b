/*
 * Forwards a click to the comment screen's next button, first switching the count type when
 * needed, so both routes reuse the handling already attached to that button.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;

import ch.drareren.naturalist.R;
import listeners.ClickListenerBase;

public final class CommentNextClickListener extends ClickListenerBase {
    public final int mode;
    public final FormCommentActivity activity;

    public CommentNextClickListener(FormCommentActivity act, int mode) {
        this.mode = mode;
        this.activity = act;
    }

    @Override
    public final void onSingleClick(View v) {
        int clickMode = mode;
        FormCommentActivity formCommentActivity = activity;
        switch (clickMode) {
            case 0:
                formCommentActivity.findViewById(R.id.plus_comment_button_next).performClick();
                break;

            // Any mode other than 0 lands here; the extra goes into the activity's intentExtras
            // bundle before the click, so it is already set when the next button's handler runs.
            default:
                // Switch to a simple count before moving on
                formCommentActivity.intentExtras.putString("EXTRA_COUNT_TYPE", "simple");
                formCommentActivity.findViewById(R.id.plus_comment_button_next).performClick();
        }
    }
}
