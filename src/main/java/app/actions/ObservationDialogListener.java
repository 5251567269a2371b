/*
 * Handles the choice made in the action dialog for one observation in the home list, turning the
 * chosen index into an action on that observation. The listener keeps only the HomeFragment and,
 * on each click, reads that fragment's current observations, selectedPosition, adapter and error
 * reporter, so the selection must be set before the dialog is answered. Indices 0 to 4 show
 * details, show species translations, open the website page or the editor, share or start a new
 * observation from the same form (or ask to delete), and delete; any other index does nothing.
 * Each DaoSessionHelper.openSession is paired with release in a finally block, and lookup failures
 * are logged or reported instead of being thrown.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.ui.TranslationActivity;
import ch.drareren.naturalist.ui.addobservation.FormTimeActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.ObservationUtils;

import app.adapters.HomeListAdapter;
import listeners.OneClickListener;
import logging.AppLog;
import reporting.ErrorReporter;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclass of OneClickListener whose onOneClick hook receives the dialog and the index of the
 * chosen item.
 */
public final class ObservationDialogListener extends OneClickListener {
    /**
     * Read at click time rather than copied in the constructor, so each click sees the fragment's
     * current list and selection.
     */
    public final HomeFragment homeFragment;

    public ObservationDialogListener(HomeFragment homeFragment) {
        super();
        this.homeFragment = homeFragment;
    }

    @Override
    public final void onOneClick(DialogInterface dialog, int which) {
        HomeFragment fragment = this.homeFragment;
        // selectedPosition is one ahead of the index into observations and into the adapter's
        // items, so a selectedPosition of 3 reads element 2; the same minus-one offset is used
        // everywhere below.
        Observation observation = (Observation) fragment.observations.get(fragment.selectedPosition - 1);
        // With no attached activity there is no context for intents or toasts, so the click is
        // ignored.
        if (fragment.getActivity() != null) {
            ErrorReporter errorReporter = fragment.errorReporter;
            switch (which) {
                case 0:
                    // Show all details of the observation
                    if (observation.getLongitude() != 0.0D && observation.getLatitude() != 0.0D) {
                        // Reached only when both longitude and latitude are non-zero; a zero in
                        // either coordinate leads to the no-geolocation toast instead.
                        Long specieId = observation.getId_specie();
                        long taxoGroupId;

                        // The taxonomic group is found in two hops, species to family and family
                        // to group; an exception at any hop is reported and leaves taxoGroupId at
                        // 0, and the details screen still opens.
                        try {
                            DaoSession session = DaoSessionHelper.openSession(fragment.getActivity(), false);
                            long familyId = session.getSpecieDao().load(specieId).getId_family();
                            taxoGroupId = session.getFamilyDao().load(familyId).getId_taxo_group();
                        } catch (Exception e) {
                            AppLog.d("Drareren", "Error in addDialogOnObservations:" + e.getMessage());
                            errorReporter.report(e);
                            taxoGroupId = 0L;
                        } finally {
                            // Runs whether the lookup succeeded or threw, so the session opened
                            // above is always handed back before the intent is built.
                            DaoSessionHelper.release();
                        }

                        Intent detailsIntent = new Intent(fragment.getActivity(), ShowAllDetailsFragmentActivity.class);
                        detailsIntent.putExtra("OBSERVATION_ID", observation.getId());
                        // PHOTO_LOCAL is true only when the fragment shows the MINE_LOCAL section.
                        boolean isLocal = fragment.homeFragmentType.equals(DrawerSection.MINE_LOCAL);
                        String photoSource;
                        String individualDetails;
                        HomeListAdapter adapter = fragment.observationAdapter;
                        // Without an adapter the photo list and detail text are passed as empty
                        // strings instead of being read from the list row.
                        if (adapter != null) {
                            int position = fragment.selectedPosition - 1;
                            photoSource = "";
                            // Each image URL is followed by a comma, so two pictures a and b give
                            // "a,b," and a row with no pictures gives "".
                            for (Media media : (List<Media>) ((HashMap) adapter.items.get(position)).get("PICTURES")) {
                                photoSource = photoSource + media.getImage_url() + ",";
                            }

                            String taxoGroup = (String) ((HashMap) adapter.items.get(position)).get("ID_TAXO_GROUP");
                            List details = (List) ((HashMap) adapter.items.get(position)).get("OBS_DETAILS");
                            individualDetails = "";
                            // A row without OBS_DETAILS keeps the empty detail text; otherwise
                            // ObservationUtils formats the details using the row's taxonomic
                            // group.
                            if (details != null) {
                                individualDetails = ObservationUtils.getDetailListString(adapter.context, taxoGroup, details);
                            }
                        } else {
                            photoSource = "";
                            individualDetails = "";
                        }

                        // These key strings are the only link to the started activity, so renaming
                        // one here changes what it receives under that name.
                        detailsIntent.putExtra("EXTRA_PHOTO_SELECTED", false);
                        detailsIntent.putExtra("PHOTO_LOCAL", isLocal);
                        detailsIntent.putExtra("PHOTO_SOURCE", photoSource);
                        detailsIntent.putExtra("INDIVIDUAL_DETAILS", individualDetails);
                        detailsIntent.putExtra("SPECIE_ID", observation.getId_specie());
                        // Carries 0 when the taxonomic group lookup above failed.
                        detailsIntent.putExtra("TAXONOMIC_ID", taxoGroupId);
                        detailsIntent.putExtra("LONGITUDE", observation.getLongitude());
                        detailsIntent.putExtra("LATITUDE", observation.getLatitude());
                        detailsIntent.putExtra("TIMESTAMP", observation.getObservated_at());
                        detailsIntent.putExtra("NOTIME", observation.getNo_time());
                        detailsIntent.putExtra("PLACE_NAME", observation.getPlace_name());
                        detailsIntent.putExtra("LOC_PRECISION", observation.getLoc_precision());
                        detailsIntent.putExtra("ESTIMATION", observation.getEstimation_code());
                        detailsIntent.putExtra("QUANTITY", observation.getQuantity());
                        detailsIntent.putExtra("REMARK", observation.getRemark());
                        detailsIntent.putExtra("REMARK_HIDDEN", observation.getProtected_remark());
                        detailsIntent.putExtra("ATLAS_CODE", observation.getAtlas_code());
                        detailsIntent.putExtra("EXTRA_OBSERVER_NAME", observation.getObserver_name());
                        detailsIntent.putExtra("EXTRA_OBSERVER_ID", observation.getId_observer());
                        detailsIntent.putExtra("PROJECT", observation.getId_project());
                        fragment.startActivity(detailsIntent);
                    } else {
                        ObservationUtils.showToast(fragment.getActivity(), fragment.getText(R.string.home_toast_no_geolocation_information).toString());
                    }
                    break;
                case 1:
                    // Show species translations
                    Intent translationIntent = new Intent(fragment.getActivity(), TranslationActivity.class);
                    // Only the species id is passed; the translation screen starts from that.
                    translationIntent.putExtra("SPECIE_ID", observation.getId_specie());
                    fragment.startActivity(translationIntent);
                    break;
                case 2:
                    // Open the observation on its website, or edit a local observation
                    if (observation.getIs_server()) {
                        // The universal id holds the website id and the server's observation id
                        // joined by an underscore, so "3_12345" gives website 3 and server id
                        // "12345".
                        String idUniversal = observation.getId_universal();
                        String websiteId = idUniversal.split("_")[0];
                        String serverObservationId = idUniversal.split("_")[1];
                        Website website;

                        // Any failure, including a website id that is not a number, leaves website
                        // null and leads to the error toast below.
                        try {
                            website = DaoSessionHelper.openSession(fragment.getActivity(), false)
                                    .getWebsiteDao().load(Long.parseLong(websiteId));
                        } catch (Exception e) {
                            AppLog.d("Drareren", "Error in pulltorefresh  c1s:" + e.getMessage());
                            website = null;
                        } finally {
                            DaoSessionHelper.release();
                        }

                        if (website != null) {
                            // The stored website URL is joined directly to the page path and the
                            // server id, so a base ending in a slash yields that base followed by
                            // index.php with the query.
                            Uri websiteUri = Uri.parse(website.getWebsite_url() + "index.php?m_id=54&id=" + serverObservationId);

                            try {
                                // startActivity can throw when no installed app handles the VIEW
                                // intent; the user then gets the same error toast as for a missing
                                // website, and the failure is reported.
                                fragment.startActivity(new Intent("android.intent.action.VIEW", websiteUri));
                            } catch (Exception e) {
                                ObservationUtils.showToast(fragment.getActivity(), fragment.getText(R.string.home_dialog_error_website_message).toString());
                                AppLog.d("Drareren", "HomeFragment startActivity ACTION_VIEW can not access website_uri:" + websiteUri);
                                errorReporter.report(e);
                            }
                        } else {
                            ObservationUtils.showToast(fragment.getActivity(), fragment.getText(R.string.home_dialog_error_website_message).toString());
                        }
                    } else {
                        // A local observation opens the editor in update mode, identified by its
                        // local id.
                        Intent updateIntent = new Intent(fragment.getActivity(), PlusActivity.class);
                        updateIntent.putExtra("IS_UPDATE", true);
                        updateIntent.putExtra("OBSERVATION_ID", observation.getId());
                        if (observation.getId_form() != null) {
                            try {
                                QueryBuilder<Form> formQuery = DaoSessionHelper.openSession(fragment.getActivity(), false).getFormDao().queryBuilder();
                                formQuery.where(FormDao.Properties.Id_form.eq(observation.getId_form()));
                                // The form is matched on its Id_form field, but FORM_ID carries
                                // the form's own primary key from getId.
                                updateIntent.putExtra("FORM_ID", ((Form) formQuery.unique()).getId());
                                updateIntent.putExtra("EXTRA_FORM_HAS_TIMESTOP", true);
                                // Started inside the try, so if the form query or getId throws,
                                // the editor is not opened and the failure is only logged and
                                // reported.
                                fragment.startActivity(updateIntent);
                            } catch (Exception e) {
                                AppLog.d("Drareren", "Error in getting form, when wanting to update obs.");
                                errorReporter.report(e);
                            } finally {
                                DaoSessionHelper.release();
                            }
                        } else {
                            // Without a form the editor opens with only the update flag and the
                            // observation id.
                            fragment.startActivity(updateIntent);
                        }
                    }
                    break;
                case 3:
                    // Share a server observation, or start a new observation with the same form
                    if (observation.getIs_server()) {
                        String idUniversal = observation.getId_universal();
                        String websiteId = idUniversal.split("_")[0];
                        Long specieId = observation.getId_specie();
                        // Both start as null so that, if the lookup throws before they are loaded,
                        // the check below skips sharing altogether.
                        Website website = null;
                        Specie specie = null;
                        long taxoGroupId;

                        // Website, species and taxonomic group come from one session; a failure
                        // after the species was loaded keeps the species, sets taxoGroupId to 0,
                        // and sharing still goes ahead.
                        try {
                            DaoSession session = DaoSessionHelper.openSession(fragment.getActivity(), false);
                            website = session.getWebsiteDao().load(Long.parseLong(websiteId));
                            specie = session.getSpecieDao().load(specieId);
                            long familyId = specie.getId_family();
                            taxoGroupId = session.getFamilyDao().load(familyId).getId_taxo_group();
                        } catch (Exception e) {
                            AppLog.d("Drareren", "Error in addDialogOnObservations:" + e.getMessage());
                            errorReporter.report(e);
                            taxoGroupId = 0L;
                        } finally {
                            DaoSessionHelper.release();
                        }

                        // Sharing needs both the website, for the link, and the species, for its
                        // name; if either is missing, nothing happens.
                        if (website != null && specie != null) {
                            String serverObservationId = idUniversal.split("_")[1];
                            String placeName = observation.getPlace_name();
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                            String defaultLanguageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
                            // The name language is read per taxonomic group as a string preference
                            // and parsed as an int, e.g. group 2 reads
                            // "preference_key_species_lang_2"; when it is unset the default is the
                            // language id for the device locale.
                            String specieName = specie.getName(Integer.parseInt(preferences.getString("preference_key_species_lang_" + taxoGroupId, defaultLanguageId)));
                            fragment.getActivity();
                            long observedAt = observation.getObservated_at();
                            boolean noTime = observation.getNo_time();
                            DateFormat.getDateTimeInstance(2, 3, Locale.getDefault());
                            DateFormat.getDateInstance(2, Locale.getDefault());
                            DateFormat.getTimeInstance(3, Locale.getDefault());
                            StringBuilder textBuilder = new StringBuilder().append(specieName).append(", ");
                            // Style 1 is DateFormat.LONG and style 3 is SHORT: a noTime
                            // observation shows only the long date, any other one shows the long
                            // date plus a short time.
                            Date observedDate = new Date(observedAt);
                            new SimpleDateFormat();
                            // "name, date, place" on the first line, then the observation's URL
                            String shareText = new StringBuilder(textBuilder.append(noTime
                                            ? DateFormat.getDateInstance(1).format(observedDate)
                                            : DateFormat.getDateTimeInstance(1, 3).format(observedDate)).append(", ")
                                            .append(placeName).append("\n").toString())
                                    .append(Uri.parse(website.getWebsite_url() + "index.php?m_id=54&id=" + serverObservationId))
                                    .toString();
                            // Plain text is sent with the species name as subject and wrapped in a
                            // chooser titled from the string resources.
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.SUBJECT", specieName);
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            fragment.startActivity(Intent.createChooser(shareIntent, fragment.getText(R.string.preference_share_choice_title)));
                        }
                    } else if (observation.getId_form() != null) {
                        // A local observation with a form starts a new observation based on the
                        // same form rather than sharing.
                        long observationId = observation.getId();

                        try {
                            DaoSession session = DaoSessionHelper.openSession(fragment.getActivity(), true);
                            ObservationDao observationDao = session.getObservationDao();
                            AbstractDao formDao = session.getFormDao();
                            // The observation is read again from the database by its id, so the
                            // form id used comes from the stored row.
                            Observation storedObservation = observationDao.load(observationId);
                            QueryBuilder formQuery = formDao.queryBuilder();
                            formQuery.where(FormDao.Properties.Id_form.eq(storedObservation.getId_form()));
                            Form form = (Form) formQuery.unique();
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                            // Falls back to user id 0 when no user_id preference is stored.
                            int userId = preferences.getInt("user_id", 0);
                            // The same timestamp goes to createObservation and to
                            // EXTRA_TIMESTAMP_VERIF, so both refer to one instant.
                            long timestamp = new Date().getTime();
                            String projectId;
                            // A missing project id is passed as an empty string, not as null.
                            if (storedObservation.getId_project() != null) {
                                projectId = storedObservation.getId_project();
                            } else {
                                projectId = "";
                            }

                            // The id of the Observation that createObservation returns is what
                            // FormTimeActivity is given as OBSERVATION_ID.
                            Observation newObservation = ObservationSaver.createObservation(preferences, session, observationDao, userId, 3, false, form, timestamp, projectId);
                            Intent formTimeIntent = new Intent(fragment.getActivity(), FormTimeActivity.class);
                            formTimeIntent.putExtra("OBSERVATION_ID", newObservation.getId());
                            formTimeIntent.putExtra("FORM_ID", form.getId());
                            formTimeIntent.putExtra("EXTRA_FORM_HAS_TIMESTOP", true);
                            formTimeIntent.putExtra("EXTRA_TIMESTAMP_VERIF", timestamp);
                            fragment.startActivity(formTimeIntent);
                        } catch (SQLiteException e) {
                            errorReporter.report(e);
                        } catch (Exception e) {
                            errorReporter.report(e);
                        } finally {
                            DaoSessionHelper.release();
                        }
                    } else {
                        // A local observation without a form falls through to the same delete
                        // prompt as index 4.
                        HomeFragmentCallback callback = new HomeFragmentCallback(fragment);
                        ObservationUtils.askDeleteObservation(fragment.getActivity(), callback, fragment.observations, fragment.selectedPosition - 1, false);
                    }
                    break;
                case 4:
                    // Delete the observation
                    HomeFragmentCallback callback = new HomeFragmentCallback(fragment);
                    ObservationUtils.askDeleteObservation(fragment.getActivity(), callback, fragment.observations, fragment.selectedPosition - 1, false);
                    break;
                // Indices beyond 4 fall here and nothing happens.
                default:
                    break;
            }
        }
    }
}
