/*
 * Handles the soft keyboard's action key for a quantity field, and only action code 5 triggers
 * either branch. With type 0 it submits the NumberActivity's typed number as an exact value.
 * Otherwise it hides the keyboard and clears focus in DetailAddActivityV2.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;

public final class EditorActionListener implements TextView.OnEditorActionListener
{
	public final int type;
	public final AppCompatActivity activity;

	public EditorActionListener(AppCompatActivity httpApi, int operation)
	{
		type = operation;
		activity = httpApi;
    }

    @Override
	public final boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
	{
        switch (type)
        {
        	case 0:
        		if (paramInt == 5)
                {
                    NumberActivity numberActivity = (NumberActivity) activity;
                    NumberActivity.onQuantityEntered(numberActivity, numberActivity.numberEditText.getText().toString(), "EXACT_VALUE");
                }
        		// Returning false lets the default action handling continue after the quantity has
        		// been submitted.
        		return false;

			default:
				if (paramInt == 5)
				{
					DetailAddActivityV2 detailActivity = (DetailAddActivityV2) activity;
					((InputMethodManager) detailActivity.getSystemService("input_method")).hideSoftInputFromWindow(detailActivity.quantityEditText.getWindowToken(), 0);
					paramTextView.clearFocus();
	            }
	    		// Returning true marks every action as consumed, including codes other than 5.
	    		return true;
        }
    }
}
