/*
 * Shows the comment message dialog only when the activity's comment text is cut off by ellipsis,
 * and otherwise does nothing.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.text.Layout;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;

import listeners.ClickListenerBase;

/**
 * @see DateTimeFormIsPreviousActivity
 */
public final class CommentEllipsisClickListener extends ClickListenerBase
{
    public final DateTimeFormIsPreviousActivity activity;

    @Override
    public void onSingleClick(View v)
    {
        Layout layout = activity.commentMsgText.getLayout();
        // The layout is null until the text view has been laid out, so clicks before that are
        // ignored.
        if (layout != null)
        {
            int lines = layout.getLineCount();
            if (lines > 0)
            {
                // A count above zero on the last line means characters were hidden there, so the
                // text is truncated.
                int ellipsisCount = layout.getEllipsisCount(lines-1);
                if (ellipsisCount > 0)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.form_comment_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog.show();
                }
            }
        }
    }

    public CommentEllipsisClickListener(DateTimeFormIsPreviousActivity activity)
    {
        this.activity = activity;
    }
}
