/*
 * Handles a click on one row of a SimpleAdapter list, with the action code choosing the behaviour.
 * Action 0 casts the owner to MultiModeListAdapter and opens the row's coordinates in the Google
 * Maps app. Any other action casts it to SpeciesWithNumberAdapter and starts PlusActivity for the
 * row's observation, passing on ids and flags held by the owning SpeciesWithNumberActivity. An
 * owner of the wrong type for the action fails the cast.
 */
package app.adapters;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;

import reporting.ErrorReporter;

import logging.AppLog;

import java.util.HashMap;

/**
 * A listener handling click actions on a list adapter.
 */
public final class ListItemClickListener implements View.OnClickListener {
    public final int action;
    public final SimpleAdapter owner;
    public final int position;

    public ListItemClickListener(SimpleAdapter owner, int position, int action) {
        this.action = action;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                MultiModeListAdapter mult = (MultiModeListAdapter) owner;

                // The row map stores coordinates as strings under "lon" and "lat"; lat "46.5" and
                // lon "6.6" give "geo:46.5,6.6?q=46.5,6.6", centring the map on that point and
                // searching for it.
                String lon = (String) ((HashMap) mult.items.get(position)).get("lon");
                String lat = (String) ((HashMap) mult.items.get(position)).get("lat");
                Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon);
                try {
                    Intent nav = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Bound to the Maps package, so resolveActivity returns null when that app is
                    // absent and the click then does nothing.
                    nav.setPackage("com.google.android.apps.maps");
                    if (nav.resolveActivity(mult.context.getPackageManager()) != null)
                        mult.context.startActivity(nav);
                } catch (Exception e) {
                    // Failures are logged and passed on to the adapter's layout, which must
                    // implement ErrorReporter.
                    AppLog.d("Drareren", "Error ProtocolSiteListAdapter gmmIntentUri(" + gmmIntentUri.toString() + "):" + e.getMessage());
                    ((ErrorReporter)mult.layout).report(e);
                }
                break;
            default:
                SpeciesWithNumberAdapter sw = (SpeciesWithNumberAdapter) owner;
                SpeciesWithNumberActivity activity = sw.activity;

                // The "ID" value is parsed from its toString text, so any stored type works if its
                // text is a long; other text throws NumberFormatException.
                final Long observationId = Long.parseLong(((HashMap) sw.species.get(position)).get("ID").toString());
                Bundle extras = activity.extras;
                // Without extras the realtime flag defaults to false.
                boolean previousFormIsRealtime = extras != null ? extras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false) : false;
                Intent intent = new Intent(activity, PlusActivity.class);
                intent.putExtra("OBSERVATION_ID", observationId);
                intent.putExtra("ORIGINAL_OBSERVATION_ID", activity.observationId);
                intent.putExtra("IS_PREVIOUS_OBSERVATION", false);
                intent.putExtra("EXTRA_PREVIOUS_FORM_IS_REALTIME", previousFormIsRealtime);
                intent.putExtra("IS_UPDATE", false);
                intent.putExtra("FORM_ID", activity.formId);
                intent.putExtra("SITE_ID", activity.siteId);
                intent.putExtra("PROTOCOL_NAME", activity.protocolName);
                intent.putExtra("PROTOCOL_ID_WEBSITE", activity.websiteId);
                intent.putExtra("EXTRA_IS_SPECIES_WITH_NUMBER", true);
                intent.putExtra("PLACE_ID", activity.placeId);
                intent.putExtra("EXTRA_NULL_COUNT", activity.nullCountExtra);
                // Request code 0 routes the result back to this activity's onActivityResult.
                activity.startActivityForResult(intent, 0);
                break;
        }
    }
}
