package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.AbstractDao;

import listeners.ClickListenerBase;

import logging.AppLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each selected site after the first gets a new Form. The mapping from site id_universal to form
 * id is appended to the "simultaneous_form" preference, then the next step starts.
 */
public final class ProtocolSiteNextListener extends ClickListenerBase
{
    public final ProtocolSiteActivity activity;

    public ProtocolSiteNextListener(ProtocolSiteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View v)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int userId = prefs.getInt("user_id", 0);
        SharedPreferences.Editor editor = prefs.edit();
        int iteration_protocol = 0;
        Site firstSite = null;

        //Create a map to transcript in json format to save it into
        //shared preferences
        Map<String, Long> json_protocols = new HashMap<>();
        //For every site in the ArrayList siteItems, look for those selected
        for (HashMap<String, Object> models : activity.siteItems) {
            //If selected, fill out the shared preferences
            if ((Boolean) models.get("selected")) {
                //From the second selected protocol on, create a new form
                Long newSimultaneous = 0L;

                // Only selected sites advance iteration_protocol, so the first selected site
                // always reuses activity.formId.
                if (iteration_protocol > 0) {
                    Long newId_form;
                    //In order to save new entries into database
                    //open database session
                    Form formToInsert = new Form();
                    formToInsert.setSent(false);
                    try {

                        DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
                        AbstractDao<Form, Long> dao = (AbstractDao<Form, Long>) daoSession.getFormDao();
                        // insert assigns the row id, so id_form can only be built afterwards and
                        // is then written with update. For example, user 42, time 1000 and row 7
                        // give "42_1000_7".
                        dao.insert(formToInsert);
                        formToInsert.setId_form(userId + "_" + new Date().getTime() + "_" + formToInsert.getId().toString());
                        dao.update(formToInsert);
                        newId_form = formToInsert.getId();
                        newSimultaneous = newId_form;
                    } catch (Exception e) {
                        // If the insert fails, the site is still recorded, mapped to 0.
                        String errorMessage = "Error ProtocolSiteActivity next_site_simultaneous:" + e.getMessage();
                        AppLog.logError("Drareren", errorMessage);
                        activity.errorReporter.recordException(e);
                    } finally {
                        DaoSessionHelper.release();
                    }
                }
                //First protocol in the loop keeps the current form id
                else {
                    newSimultaneous = activity.formId;
                    firstSite = (Site) activity.sites.get(activity.siteItems.indexOf(models));
                }

                // Keys are id_universal strings, so a duplicate site id keeps only the last form
                // id.
                iteration_protocol++;
                //Save in a Map<> json format to store it in shared preferences
                json_protocols.put(models.get("id_universal").toString(), newSimultaneous);
            }
        }

        if (firstSite == null) {
            return;
        }

        //Write the Map json_protocol in shared preferences as json format
        try {
            ObjectMapper o = new ObjectMapper();
            Map<Long, String> simultaneous_protocolsMap = new HashMap<>();
            //Get exiting previous protocols using same sites
            String simultaneous_protocols = prefs.getString("simultaneous_form", "");
            //If previous protocols were saved, load them
            if (!simultaneous_protocols.equals("")) {
                TypeReference<HashMap<Long, String>> typeRef = new TypeReference<HashMap<Long, String>>() {
                };
                // Earlier entries are kept and one more is added, keyed by the current millis. Its
                // value is the site map as a JSON string, nested inside the outer JSON. Two saves
                // in the same millisecond share one key, and the later one wins.
                simultaneous_protocolsMap = o.readValue(simultaneous_protocols, typeRef);
            }
            String json_to_save = o.writeValueAsString(json_protocols);
            simultaneous_protocolsMap.put(System.currentTimeMillis(), json_to_save);
            //Save current timestamp and
            //the json string with couple keys values like
            //id_universal:id_form
            editor.putString("simultaneous_form", o.writeValueAsString(simultaneous_protocolsMap));
            editor.apply();

        } catch (Exception e) {
            // A failure here is only logged, and navigation to the next step still goes ahead.
            String errorMessage = "Error sites adding simultaneous_form in shared pref:" + e.getMessage();
            AppLog.logError("Drareren", errorMessage);
            activity.errorReporter.recordException(e);
        }

        //Pass the first selected site's data on to the next form step
        activity.extras.putString("SITE_ID", firstSite.getId_universal());
        activity.extras.putBoolean("PROTOCOL_SITE_SHOWN", true);
        activity.extras.putString("PROTOCOL_LOCAL_SITE_CODE", firstSite.getLocal_site_code());
        activity.extras.putString("PROTOCOL_SITE_CODE", firstSite.getSquare_number());
        // Marks the following steps as simultaneous. TwoPanelsActivity reads this flag in
        // onCreate.
        activity.extras.putBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", true);

        FormNavigator.startNextFormActivity(activity, activity.observationId, activity.extras);
    }
}
