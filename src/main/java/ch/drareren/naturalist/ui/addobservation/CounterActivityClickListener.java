/*
 * Handles the buttons of the counter screen. Each listener is built with an action code. On a
 * click it reads the number shown in the activity's counterText, changes it and writes it back, or
 * returns it to the caller. Codes 0, 2 and 4 add 1, 10 and 100, codes 1, 3 and 5 subtract the same
 * steps, and any other code ends the activity with the current number as its result. The text
 * field is the only place the count is held.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ch.drareren.naturalist.util.ObservationUtils;

import logging.AppLog;

public final class CounterActivityClickListener implements View.OnClickListener
{
    /**
     * Selects the branch of onClick that runs; any code outside 0 to 5 takes the result-returning
     * path.
     */
    public final int action;
    public final CounterActivity activity;

    public CounterActivityClickListener(CounterActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        switch(action)
        {
            case 0:
                //Increment the observation counter
                try {
                    // The displayed text is the only source of the current count; non-numeric text
                    // throws, is caught below and leaves the field unchanged, while increments
                    // have no upper cap, so 5 becomes 6.
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) + 1;
                    // Each increment calls runDelayed before the new value is shown, with a larger
                    // argument for a larger step (100 here, 160 for +10, 240 for +100); the
                    // decrement branches make no such call.
                    ObservationUtils.runDelayed(activity, 100, false, 0);
                    activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate +1:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            case 1:
                //Decrement the observation counter
                try {
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) - 1;
                    // A decrement is applied only when the result stays at zero or above: with 7
                    // shown, -10 gives -3, so the text keeps 7 rather than being clamped to 0.
                    if (counter >= 0)
                        activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate -1:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            case 2:
                //Increment the observation counter
                try {
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) + 10;
                    ObservationUtils.runDelayed(activity, 160, false, 0);
                    activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate +10:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            case 3:
                //Decrement the observation counter
                try {
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) - 10;
                    if (counter >= 0)
                        activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate -10:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            case 4:
                //Increment the observation counter
                try {
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) + 100;
                    ObservationUtils.runDelayed(activity, 240, false, 0);
                    activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate +100:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            case 5:
                //Decrement the observation counter
                try {
                    Integer counter = Integer.parseInt(activity.counterText.getText().toString()) - 100;
                    // With 250 shown this gives 150; with 99 shown the guard fails and 99 stays.
                    if (counter >= 0)
                        activity.counterText.setText(counter.toString());
                } catch (NumberFormatException e) {
                    final String message = "Error CounterActivity NumberFormatException onCreate -100:" + e.getMessage();
                    AppLog.logError("Drareren", message);
                }
                break;
            default:
                // Send back the appropriate info as results
                int quantity = Integer.valueOf(Integer.parseInt(activity.counterText.getText().toString()));

                Intent reportIntent = new Intent();
                reportIntent.putExtra("quantity", quantity);
                // RESULT_OK together with the intent lets the activity that started this one read
                // quantity in its result callback; finish then closes the counter screen.
                activity.setResult(Activity.RESULT_OK, reportIntent);
                activity.finish();
                break;
        }
    }
}
