/*
 * Rebuilds the search keywords of one taxon group in a newly chosen language behind a progress
 * dialog. The constructor sizes the dialog from the species count that PreferenceLoadTask stored
 * in keywordsByName. The background step deletes the group's keyword links and any keywords left
 * unlinked, then inserts the names of each used, non-deleted species, all in one transaction.
 * Progress is published once per species, and onPostExecute either saves the new choice to the
 * preference and sets preferences_sync to 1 or shows an error dialog.
 */
package app.mapdownload;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieLanguageActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LanguageCodes;
import ch.drareren.naturalist.util.ObservationSaver;

import de.greenrobot.dao.AbstractDao;

public final class SpeciesLanguageChangeTask extends AsyncTask<Void, Integer, Boolean> {

    public final PreferenceSpecieLanguageActivity activity;

    public final PreferenceSpecieLanguageActivity context;

    public final String summary;

    public final String key;

    /**
     * value is the 1-based language index that is also stored as the preference value, and key is
     * the taxon group id as text.
     */
    public final int value;

    public final Preference preference;

    public SpeciesLanguageChangeTask(PreferenceSpecieLanguageActivity activity, PreferenceSpecieLanguageActivity context,
                                     String key, int value, Preference preference, String summary) {
        this.activity = activity;
        this.context = context;
        this.key = key;
        this.value = value;
        this.preference = preference;
        this.summary = summary;
        // Counts must already be stored for this group; for example, key "12" with value 2 reads
        // keywordsByName[12][1] as the dialog maximum.
        int[] species_by_language = (int[]) activity.keywordsByName.get(Long.parseLong(key));

        int species_count = species_by_language[this.value - 1];
        activity.keywordsProgressDialog.setProgress(0);
        activity.keywordsProgressDialog.setMax((int) species_count);
        activity.keywordsProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        // Update appropriate keywords for all species
        String taxo_group_id = key;
        String lang_code = LanguageCodes.languageCodes.get(value)[0];
        try {

            DaoSession daoSession = DaoSessionHelper.openSession(context, true);

            // Deleting and reinserting share one transaction: if any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls everything back, so the
            // old keywords are kept.
            DaoSessionHelper.database.beginTransaction();

            // Suffix for queryRaw that selects the group's species by joining through the family
            // table, keeping only rows that are not deleted and are in use.
            final String kwSql = " LEFT JOIN mb_family f ON T.id_family = f._id  WHERE  T.is_deleted = 0 AND T.is_used = 1 AND f.id_taxo_group = "
                    + taxo_group_id;
            //first, delete all keywords of this taxon group
            DaoSessionHelper.database
                    .execSQL(
                            "DELETE FROM mb_species_keywords WHERE _id IN (SELECT sk._id FROM mb_species_keywords sk LEFT JOIN mb_species sp ON sp._id = sk.ID_SPECIES LEFT JOIN mb_family f ON f._id = sp.ID_FAMILY LEFT JOIN mb_keywords k ON k._id = sk.ID_KEYWORD WHERE f.id_taxo_group = "
                                    + taxo_group_id + " )");

            //wipe all keywords without a link to any specie
            DaoSessionHelper.database
                    .execSQL(
                            "DELETE FROM mb_keywords WHERE _id IN (SELECT k._id FROM mb_keywords k \nLEFT JOIN mb_species_keywords sk ON k._ID=sk.ID_KEYWORD \nWHERE sk.ID_KEYWORD is null)");


                AbstractDao<Specie, Long> specieDao = daoSession.getSpecieDao();
                // Counting from 1 makes the progress after n species equal n, which matches the
                // maximum set in the constructor.
                int counter = 1;
                for (Specie specie : specieDao
                        .queryRaw(kwSql)) {
                    ObservationSaver.insertKeywords(
                            DaoSessionHelper.database, String.valueOf(specie.getId()),
                            lang_code, specie.getRawName(value));
                    publishProgress(counter);
                    counter++;
                }
            DaoSessionHelper.database.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            activity.logger.report(e);
            success = false;
        } finally {
            // endTransaction and release run in finally, so the session is closed whether the work
            // succeeded or failed.
            DaoSessionHelper.database.endTransaction();
            DaoSessionHelper.release();
        }

        return new Boolean(success);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        activity.keywordsProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        activity.runOnUiThread(new DeferredActionRunnable(this, 10));
        if (result) {
            // The summary and the ListPreference value change only after success, so a failed run
            // leaves the previous language shown.
            preference.setSummary(summary);
            ((ListPreference)preference).setValue(String.valueOf(value));
            SharedPreferences.Editor edit = activity.preferences.edit();
            edit.putInt("preferences_sync", 1);
            edit.apply();
        } else {
            // The error dialog's close button has no handler and only dismisses the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.preference_species_lang_species_error_title).setMessage(
                    activity.getString(R.string.preference_species_lang_species_error_message));

            alert.setPositiveButton(R.string.home_dialog_error_button_close, null);

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

}
