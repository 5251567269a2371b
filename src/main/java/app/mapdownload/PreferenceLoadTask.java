/*
 * Runs one of two preference jobs chosen by the constructor. Mode 0, built from a
 * PreferenceScreenActivity, uploads the local drareren.db file for debugging, then shows a toast
 * and logs the outcome through the ErrorReporter singleton. Mode 1, built from a
 * PreferenceSpecieLanguageActivity, reads the taxon groups, keeps those that have a website on the
 * device, orders them by saved position and builds one language ListPreference per group,
 * labelling each language with its species count. It also fills the activity's keywordsByName map
 * with those counts, which SpeciesLanguageChangeTask reads later.
 */
package app.mapdownload;

import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import ch.drareren.naturalist.util.SortComparator2;
import logging.AppLog;
import reporting.ErrorReporter;
import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieLanguageActivity;
import ch.drareren.naturalist.util.AppCompatPreferenceActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Sends the database for debugging (mode 0) or builds the species language preferences (mode 1)
 */
public final class PreferenceLoadTask extends AsyncTask<Object, Void, Object> {
    public int mode;
    public final AppCompatPreferenceActivity activity;
    /**
     * Holds the ErrorReporter in mode 0, where it is cast back for reporting, and the second
     * activity argument in mode 1, where this class never reads it.
     */
    public final Object logger;

    /**
     * The dialog is shown here and shown again in doInBackground; the mode 1 branch dismisses it
     * once the screen is built.
     */
    public PreferenceLoadTask(PreferenceSpecieLanguageActivity activity, PreferenceSpecieLanguageActivity actitvity2) {
        this.mode = 1;
        this.activity = activity;
        this.logger = actitvity2;
        activity.initProgressDialog.show();
    }

    public PreferenceLoadTask(PreferenceScreenActivity activity) {
        this.mode = 0;
        this.activity = activity;
        this.logger = ErrorReporter.getInstance();
    }

    /**
     * The int argument is ignored, so this behaves exactly like the one-argument constructor.
     */
    public PreferenceLoadTask(PreferenceScreenActivity activity, int ignored) {
        this(activity);
    }

    @Override
    protected void onPreExecute() {
        switch (mode) {
            case 0:
                super.onPreExecute();
                ObservationUtils.showToast((PreferenceScreenActivity) activity, "Sending DB... please wait 5 minutes before leaving");
                return;
            default:
                super.onPreExecute();
                return;
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        switch (mode) {
            case 0: {
                DrarerenSync drarerenSync = new DrarerenSync((PreferenceScreenActivity) activity);
                try {
                    // Only an exact "OK" from sendDatabase counts as sent and gives 1; any other
                    // reply gives 0, and an exception is passed to the reporter and also gives 0.
                    if (drarerenSync.sendDatabase(((PreferenceScreenActivity) activity).getDatabasePath("drareren.db").getAbsolutePath())
                            .equals("OK")) {
                        return 1;
                    }
                } catch (Exception e) {
                    ((ErrorReporter) logger).report(e);
                }
                return 0;
            }
            default: {
                PreferenceSpecieLanguageActivity activity = (PreferenceSpecieLanguageActivity) this.activity;
                activity.initProgressDialog.show();
                List<TaxoGroup> taxoGroups = new ArrayList<>();
                try {
                    // If opening the session or running the query throws IllegalStateException,
                    // the error is logged and the list stays empty, which gives an empty screen;
                    // the session is released in finally either way.
                    DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
                    QueryBuilder<TaxoGroup> query = daoSession.getTaxoGroupDao().queryBuilder();
                    query.orderAsc(TaxoGroupDao.Properties.Name);
                    taxoGroups = query.list();

                } catch (IllegalStateException e) {
                    AppLog.error("Drareren", "Error PreferenceSpecieLanguageActivity createPreferenceHierarchy:" + e.getMessage());
                } finally {
                    DaoSessionHelper.release();
                }
                PreferenceScreen root = activity.getPreferenceManager().createPreferenceScreen(activity);
                // The activity's preferences are set here because the website filter, the position
                // lookup and the language lookup below all read them. The filter walks the list
                // backwards so that remove(i) never shifts an index still to be checked, and it
                // drops a group whose taxo_website_<id> key is missing or "0".
                activity.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // keep only taxa that have a website on the device
                for (int i = taxoGroups.size()-1; i >=0 ; i--)
                    if (activity.preferences.getString("taxo_website_"+taxoGroups.get(i).getId(), "0").equals("0"))
                        taxoGroups.remove(i);
                // load the saved position of each taxon
                for (TaxoGroup taxo : taxoGroups) {
                    taxo.setSequence( activity.preferences.getInt("preference_key_species_position_" + taxo.getId(),100));
                }
                // order taxon following preference position
                Collections.sort(taxoGroups, new SortComparator2(1));

                // The device language is mapped to a language id, which is the fallback for the
                // stored choice and, when that language has species for the group, the preference
                // default.
                String default_value = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
                for (int i = 0; i < taxoGroups.size(); i++) {
                    final TaxoGroup taxo = taxoGroups.get(i);
                    boolean default_exist_in_DB = false;
                    final ListPreference listPreference = new ListPreference(activity);
                    // getIdentifier returns 0 when no string resource named taxo_group_<id>
                    // exists, and then the database name is shown instead of a translated one.
                    int taxoNameIdfier = activity.getResources().getIdentifier("taxo_group_" + taxo.getId(), "string",
                            activity.getApplicationInfo().packageName);
                    String taxoName = null;
                    if (taxoNameIdfier == 0) {
                        taxoName = taxo.getName();
                    } else {
                        taxoName = activity.getString(taxoNameIdfier);
                    }

                    listPreference.setTitle(taxoName);
                    listPreference.setDialogTitle(taxoName);
                    String old_value = activity.preferences.getString("preference_key_species_lang_" + taxo.getId(),
                            default_value);
                    // The stored value is a 1-based index into the display array; for example, "3"
                    // gives the third label as the summary, so the value must be a number within
                    // the array's length.
                    String summary = activity.getResources().getStringArray(R.array.preference_species_lang_array)[Integer.parseInt(old_value) - 1];

                    String[] langArrayStrings = activity.getResources().getStringArray(R.array.preference_species_lang_array);
                    String[] langArrayValues = activity.getResources().getStringArray(R.array.preference_species_lang_values);
                    ArrayList<String> langArrayStringsSelected = new ArrayList<String>();
                    ArrayList<String> langArrayValuesSelected = new ArrayList<String>();
                    int[] species_by_language = null;
                    try {
                        DaoSessionHelper.openSession(activity, false);
                        // The per-language counts are kept under the group id for the language
                        // change task. If counting throws, continue skips this group entirely, and
                        // finally still releases the session.
                        species_by_language = ObservationSaver.countSpeciesNames(DaoSessionHelper.database, taxo.getId());
                        activity.keywordsByName.put(taxo.getId(),species_by_language);
                    } catch (IllegalStateException e) {
                        AppLog.error("Drareren", "Error counting species by language and taxo:" + e.getMessage());
                        continue;
                    } finally {
                        DaoSessionHelper.release();
                    }
                    // store in 2 ArrayList, the language/codeAlpha3 and the total species for this taxon
                    if (langArrayStrings.length == langArrayValues.length && langArrayStrings.length == species_by_language.length) {
                        for (int index = 0; index < langArrayStrings.length; index++) {
                            if(species_by_language[index] > 0) {
                                langArrayStringsSelected.add(langArrayStrings[index] + " ("
                                        + species_by_language[index]
                                        + " "
                                        + activity
                                        .getString((species_by_language[index] > 1) ? R.string.preference_species_lang_species : R.string.preference_species_lang_specie)
                                        + ")");
                                String lang_code_alpha3 = langArrayValues[index].toString();
                                langArrayValuesSelected.add(lang_code_alpha3);
                                if (lang_code_alpha3.equals(default_value)) {
                                    default_exist_in_DB = true;
                                }
                            }
                        }
                    } else {
                        // On a mismatch no language is offered for this group, so the size check
                        // below keeps it off the screen; the error is still logged and reported.
                        activity.logger
                                .log("Preference Species Language Activity",
                                        "Not the same number of language between array, value or db");
                        activity.logger.report(new Exception());
                        default_exist_in_DB = true;
                    }
                    listPreference.setSummary(summary);
                    listPreference.setKey("preference_key_species_lang_" + taxo.getId());
                    // When the device language has no species for this group, the first language
                    // value "1" becomes the default.
                    if (!default_exist_in_DB) {
                        listPreference.setDefaultValue("1");
                    } else {
                        listPreference.setDefaultValue(default_value);

                    }

                    // A group gets a row only if at least one language has species, and changes to
                    // that row are handled by the activity as listener.
                    if (langArrayStringsSelected.size() > 0) {
                        CharSequence[] entries = langArrayStringsSelected.toArray(new CharSequence[langArrayStringsSelected.size()]);
                        CharSequence[] entryValues = langArrayValuesSelected.toArray(new CharSequence[langArrayValuesSelected.size()]);
                        listPreference.setEntries(entries);
                        listPreference.setEntryValues(entryValues);
                        listPreference.setOnPreferenceChangeListener(activity);
                        root.addPreference(listPreference);
                    }
                }

                // Mode 1 dismisses the dialog and installs the new root here; onPostExecute does
                // not inspect its return value of true.
                if (activity.initProgressDialog != null && activity.initProgressDialog.isShowing()) {
                    activity.initProgressDialog.dismiss();
                }
                activity.setPreferenceScreen(root);

                return true;
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        switch (mode) {
            case 0: {
                // In mode 0 the result is always the Integer 1 or 0 returned by doInBackground.
                Integer sent = (Integer) result;
                if (sent.intValue() == 1) {
                    ObservationUtils.showToast((PreferenceScreenActivity) activity, "DB has been sent for debug");
                } else {
                    ObservationUtils.showToast((PreferenceScreenActivity) activity, "DB has NOT been sent for debug");
                }
                // The outcome is logged and a report is filed whether or not the send succeeded.
                ErrorReporter reporter = (ErrorReporter) logger;
                reporter.log("Send DB", sent.toString());
                reporter.report(new Exception());
                return;
            }
            default:
                activity.runOnUiThread(new DeferredActionRunnable(this, 9));
                return;
        }
    }

}
