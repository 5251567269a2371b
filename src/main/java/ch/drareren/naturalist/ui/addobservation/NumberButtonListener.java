/*
 * Handles the quantity buttons of NumberActivity, with one listener per button chosen by the int.
 * 0 saves a quantity of 0 marked NO_VALUE. 1 to 3 pass the typed text to onQuantityEntered as an
 * exact value, an estimation or a minimum. Any other value opens CounterActivity for the
 * observation.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.view.View;

import listeners.ClickListenerBase;

public final class NumberButtonListener extends ClickListenerBase
{
    public final int type;
    public final NumberActivity activity;

    public NumberButtonListener(NumberActivity activity, int operation)
    {
        type = operation;
        this.activity = activity;
    }

    @Override
	public final void onSingleClick(View paramView)
	{
        switch(type)
        {
            case 0:
                int NO_VALUE = NumberActivity.NO_VALUE;
                activity.saveQuantity(0, "NO_VALUE");
                break;

            case 1:
                NumberActivity.onQuantityEntered(activity, activity.numberEditText.getText().toString(), "EXACT_VALUE");
                break;

            case 2:
                NumberActivity.onQuantityEntered(activity, activity.numberEditText.getText().toString(), "ESTIMATION");
                break;

            case 3:
                NumberActivity.onQuantityEntered(activity, activity.numberEditText.getText().toString(), "MINIMUM");
                break;

            default:
                Intent intent = new Intent(activity, CounterActivity.class);
                intent.putExtra("OBSERVATION_ID", activity.observationId);

                // The counter starts from the typed number. Empty text, non-numeric text or a
                // value beyond int range, such as "abc" or "3000000000", all start it at 0 because
                // the parse failure is swallowed.
                int quantity = 0;
                try
                {
                    String quantityString = activity.numberEditText.getText().toString();
                    if (quantityString.length() != 0)
                    {
                        quantity = Integer.parseInt(quantityString);
                    }
                }
                catch (Exception e)
                {
                }
                intent.putExtra("QUANTITY", quantity);

                // Request code 5 identifies the counter's answer when NumberActivity receives the
                // result.
                activity.startActivityForResult(intent, 5);
                break;
        }
    }
}
