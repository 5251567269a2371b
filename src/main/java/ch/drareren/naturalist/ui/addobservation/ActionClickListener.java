/*
 * Handles the confirm click of several dialogs and one date button, and the int given to the
 * constructor chooses the branch. Branches 0, 1 and 2 read a name from an EditText and ask the
 * activity's shortcut helper to create, copy or rename a shortcut group. On success they close the
 * AlertDialog, reload the activity's group list, refill its spinner and select the group whose id
 * matches the result. Any other value opens a date picker whose chosen day is written into the
 * form activity's start and stop times.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.FormChangeDataActivity;
import ch.drareren.naturalist.util.ShortcutGroup;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import listeners.ClickListenerBase;

import java.util.Calendar;

public final class ActionClickListener extends ClickListenerBase
{
	/**
	 * Selects the branch in onSingleClick: 0 creates, 1 copies, 2 renames, and any other value
	 * opens the date picker.
	 */
	public final int type;
	public final AppCompatActivity activity;
	/**
	 * Holds an EditText in branches 0 to 2 and the earliest selectable Calendar in the date
	 * branch; an object of the wrong type fails with a ClassCastException on click.
	 */
	public final Object firstValue;
	/**
	 * Holds the AlertDialog to dismiss in branches 0 to 2 and the latest selectable Calendar in
	 * the date branch.
	 */
	public final Object secondValue;

	public ActionClickListener(AppCompatActivity httpApi, Object input, Object dialog, int operation)
	{
		type = operation;
		activity = httpApi;
		firstValue = input;
		secondValue = dialog;
	}

	@Override
	public final void onSingleClick(View paramView)
	{
		switch (type)
		{
		case 0:
			String input = ((EditText) firstValue).getText().toString();

			SpecieFragmentActivity activity2 = (SpecieFragmentActivity) activity;
			ShortcutGroup group = activity2.shortcutHelper.createDefaultGroup(activity2.activity, input);
			// A null result keeps the dialog open and changes nothing else.
			if (group != null)
			{
				((AlertDialog) secondValue).dismiss();
				// The list must be reloaded before the spinner is refilled, because the search
				// below walks this same list to find the new group.
				activity2.shortcutGroups = activity2.shortcutHelper.getShortcutGroups(activity2.groupIds, activity2.activity, false, activity2.protocol_names_list);
				activity2.populateGroupSpinner(activity2.spinner);
				// The index in shortcutGroups is used as the spinner position: if the new group is
				// the third entry, setSelection(2) is called. With no id match, the spinner keeps
				// whatever selection populateGroupSpinner left.
				for (int i = 0; i < activity2.shortcutGroups.size(); i++)
				{
					ShortcutGroup filter = (ShortcutGroup) activity2.shortcutGroups.get(i);
					if (filter.id.equals(group.id))
					{
						activity2.spinner.setSelection(i);
						return;
					}
				}
			}
			break;

		case 1:
			EditText intentInput = (EditText) firstValue;
			String input2 = intentInput.getText().toString();
			SpecieFragmentActivity activity3 = (SpecieFragmentActivity) activity;
			// Copies the currently selected group under the typed name; the result is then handled
			// like a newly created group.
			ShortcutGroup group2 = activity3.shortcutHelper.copyGroup(activity3.currentSelectedGroup, activity3.activity, input2, activity3.sharedPref);
			if (group2 != null)
			{
				((AlertDialog) secondValue).dismiss();
				activity3.shortcutGroups = activity3.shortcutHelper.getShortcutGroups(activity3.groupIds, activity3.activity, false, activity3.protocol_names_list);
				activity3.populateGroupSpinner(activity3.spinner);
				for (int i = 0; i < activity3.shortcutGroups.size(); i++)
				{
					ShortcutGroup shortcutGroup = (ShortcutGroup) activity3.shortcutGroups.get(i);
					if (shortcutGroup.id.equals(group2.id))
					{
						activity3.spinner.setSelection(i);
						return;
					}
				}
			}
			break;

		case 2:
			EditText intentInput2 = (EditText) firstValue;
			String input3 = intentInput2.getText().toString();
			SpecieFragmentActivity activity4 = (SpecieFragmentActivity) activity;
			// Renames the current group; the id comparison below then finds it again in the
			// reloaded list.
			ShortcutGroup group3 = activity4.shortcutHelper.renameGroup(activity4.currentSelectedGroup, activity4.activity, input3, activity4.sharedPref);
			if (group3 != null)
			{
				((AlertDialog) secondValue).dismiss();
				activity4.shortcutGroups = activity4.shortcutHelper.getShortcutGroups(activity4.groupIds, activity4.activity, false, activity4.protocol_names_list);
				intentInput2.requestFocus();
				activity4.populateGroupSpinner(activity4.spinner);
				for (int i = 0; i < activity4.shortcutGroups.size(); i++)
				{
					ShortcutGroup shortcutGroup = (ShortcutGroup) activity4.shortcutGroups.get(i);
					if (shortcutGroup.id.equals(group3.id))
					{
						activity4.spinner.setSelection(i);
						return;
					}
				}
			}
			break;

		default:
			// The chosen day becomes the form's date; the start and stop times keep their hours.
			DatePickerDialog.OnDateSetListener callback = (dialog, year, month, day) -> {
				FormChangeDataActivity formActivity = (FormChangeDataActivity) activity;
				formActivity.startTime.set(year, month, day);
				formActivity.stopTime.set(year, month, day);
				formActivity.updateLabels();
			};

            FormChangeDataActivity intentActivity = (FormChangeDataActivity) activity;
			// The picker opens on the current start date. Calendar.MONTH is zero-based (0 for
			// January), and the month goes to the picker and back into Calendar.set without
			// conversion.
			int i = intentActivity.startTime.get(Calendar.YEAR);
			int j = intentActivity.startTime.get(Calendar.MONTH);
			int k = intentActivity.startTime.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog localDatePickerDialog = DatePickerDialog.newInstance(callback, i, j, k);
			localDatePickerDialog.setThemeDark(true);
			// autoDismiss closes the picker as soon as a day is chosen.
			localDatePickerDialog.autoDismiss(true);
			// Days outside the range firstValue to secondValue cannot be picked.
			localDatePickerDialog.setMinDate((Calendar) firstValue);
			localDatePickerDialog.setMaxDate((Calendar) secondValue);
			int color = intentActivity.getResources().getColor(R.color.colorAccent);
			localDatePickerDialog.setAccentColor(color);
			localDatePickerDialog.show(intentActivity.getSupportFragmentManager(), "Datepickerdialog");
			break;
		}
	}
}
