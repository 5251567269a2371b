/*
 * Opens a single-choice dialog, titled with the taxon name, that lists the activity's local
 * websites with the current one preselected. The choice is passed to a ChoiceClickListener with
 * variant 2, and cancel only closes the dialog.
 */
package app.mapdownload;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;

import listeners.ClickListenerBase;
import app.listeners.ChoiceClickListener;

import java.util.ArrayList;

public final class WebsiteIdClickListener extends ClickListenerBase  {

    public final PreferenceSpeciesSiteSummaryActivity activity;

    public WebsiteIdClickListener(PreferenceSpeciesSiteSummaryActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSingleClick(View v) {
        ArrayList<CharSequence> options = new ArrayList<CharSequence>();
        // Stays -1, so no row is preselected, when no website matches the current websiteId; when
        // several match, the last one wins.
        int selected_value = -1;

        for (int i = 0; i < activity.localWebsites.size(); i++) {
            // The URL is looked up as a string resource name; 0 means no such resource exists, so
            // the raw URL is listed instead.
            int ressourceId = activity.activity.getResources().getIdentifier(activity.localWebsites.get(i).getWebsite_url(),"string", activity.activity.getApplicationInfo().packageName);
            if (ressourceId==0)
                options.add(activity.localWebsites.get(i).getWebsite_url());
            else
                options.add(activity.getString(ressourceId));

            if (activity.localWebsites.get(i).getId().equals(activity.websiteId)) {
                selected_value = i;
            }
        }

        AlertDialog.Builder alertbox = new AlertDialog.Builder(activity.activity);

        alertbox.setTitle(activity.taxonName)
                .setSingleChoiceItems(options.toArray(new CharSequence[options.size()]), selected_value,
                        new ChoiceClickListener(this,2))
                .setNegativeButton(android.R.string.cancel, null);
        alertbox.show();
    }
}
