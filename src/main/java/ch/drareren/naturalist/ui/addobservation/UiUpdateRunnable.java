/*
 * Wraps a UI update as a Runnable so it can be posted. The target and the flag are fixed at
 * construction, and the type decides how the target is cast.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import ch.drareren.naturalist.R;

/**
 * Dispatch on type. 0 restyles the detail table, 1 forwards the time-check state.
 */
public final class UiUpdateRunnable implements Runnable
{
    public final int type;
    public final Object target;
    public final boolean value;
    
    public UiUpdateRunnable(int operation, Object input, boolean update)
    {
    	this.type = operation;
    	this.target = input;
        this.value = update;
    }

    @Override
    public final void run()
    {
        switch(type)
        {
            case 0:
                updateUi(target, value);
                break;

            case 1:
                // For type 1 the target must be a DateTimeCheckListener whose activity is a
                // FormTimeActivity, and the flag goes straight to applyNoTimeState.
                FormTimeActivity activity = (FormTimeActivity) ((DateTimeCheckListener) target).activity;
                int DEFAULT_VALUE = FormTimeActivity.DEFAULT_VALUE;
                activity.applyNoTimeState(value);
                break;

        }
    }

    /**
     * Sets the background of each tagged view in the tl_detail table, and every child of the table
     * must be a TableRow. With hideButtons true, the comment, family and additional-info views are
     * left untouched. With hideButtons false, ic_plus_comment_small gets the active background and
     * ic_plus_family gets the other one. Untagged views are always skipped.
     */
    static private void updateUi(Object holder, boolean hideButtons)
    {
        TableLayout tableLayout = (TableLayout)((DetailShortcutFragment)holder).rootView.findViewById(R.id.tl_detail);
        for (int i = 0; i < tableLayout.getChildCount(); i++)
        {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < tableRow.getChildCount(); j++)
            {
                View view = tableRow.getChildAt(j);
                String tag = (String) view.getTag();
                if (tag != null && (!hideButtons || !tag.equals("ic_plus_comment_small") && !tag.equals("ic_plus_family") && !tag.equals("ic_plus_additional_info")))
                {
                    if (tag.equals("ic_plus_direction") || tag.equals("ic_plus_comment_small") || tag.equals("ic_plus_additional_info"))
                    {
                        view.setBackgroundResource(R.drawable.ic_button_active_background);
                    }
                    else
                    {
                        view.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                    }
                }
            }
        }
    }
}
