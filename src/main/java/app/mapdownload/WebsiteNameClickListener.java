/*
 * Opens a single-choice dialog of the activity's foreign websites, each labelled by its URL
 * without the scheme and last character, with the current one preselected. The choice goes to a
 * ChoiceClickListener with variant 1.
 */
package app.mapdownload;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;

import listeners.ClickListenerBase;
import app.listeners.ChoiceClickListener;

import java.util.ArrayList;

/**
 * Click action to choose one of the foreign websites
 *
 */
public final class WebsiteNameClickListener extends ClickListenerBase {

	public final PreferenceSpeciesSiteSummaryActivity activity;

	public WebsiteNameClickListener(PreferenceSpeciesSiteSummaryActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onSingleClick(View view) {
		ArrayList<CharSequence> options = new ArrayList<CharSequence>();
		int selected_value = -1;

		for (int index = 0; index < activity.foreignWebsites.size(); index++) { // strip out the
			// http[s]://
			// and the last /
			String[] prep_option = activity.foreignWebsites.get(index).getWebsite_url().split("http://|https://");
			if (prep_option.length > 1)
				prep_option[0] = prep_option[1];
			prep_option[0] = prep_option[0].substring(0, prep_option[0].length() - 1);
			options.add(prep_option[0]);

			// selected_value stays -1 when nothing matches, which leaves no row selected; with
			// several matches the last one wins.
			if (activity.foreignWebsites.get(index).getId().equals(activity.websiteId)) {
				selected_value = index;
			}
		}

		AlertDialog.Builder alertbox = new AlertDialog.Builder(activity.activity);

		alertbox.setTitle(activity.taxonName)
				.setSingleChoiceItems(options.toArray(new CharSequence[options.size()]), selected_value,
						new ChoiceClickListener(this, 1))
				.setNegativeButton(android.R.string.cancel, null);

		alertbox.show();
	}
}
