/*
 * Moves the user through the observation-form screens, asks for confirmation before leaving or
 * pausing a form, and deletes unfinished observations, forms and places from the local database.
 * startNextFormActivity and openPlaceCreation pick the next screen from the calling activity's
 * class and the extras it passes, then forward the form state in the new intent. Each delete
 * helper opens a DAO session through DaoSessionHelper and releases it in a finally block, so the
 * release runs on success, early return and exception alike. The delete helpers log and report
 * errors instead of throwing them.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.actions.ClickHandler;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.ui.addobservation.DistanceActivity;
import ch.drareren.naturalist.ui.addobservation.FormCommentActivity;
import ch.drareren.naturalist.ui.addobservation.FormEndActivity;
import ch.drareren.naturalist.ui.addobservation.FormEndDialogClickListener;
import ch.drareren.naturalist.ui.addobservation.FormTimeActivity;
import ch.drareren.naturalist.ui.addobservation.LevelFamilyActivity;
import ch.drareren.naturalist.ui.addobservation.LevelSpecieActivity;
import ch.drareren.naturalist.ui.addobservation.LevelTaxonomicActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.NumberActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolSiteActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreation;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationLastChoices;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationOrientation;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationRadius;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceLocationMapActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;

import reporting.ErrorReporter;
import logging.AppLog;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * Declared abstract and holding only static methods, so it is used without instances.
 */
public abstract class FormNavigator {
    /**
     * With skipConfirm set, the activity is finished without a dialog, whatever isNullCount is.
     * Otherwise a dialog appears whose OK goes to FormEndDialogClickListener when isNullCount is
     * true, or to DeleteObservationClickListener when it is false. Cancel only dismisses the
     * dialog.
     */
    public static void confirmExitForm(final Activity activity, long formId, final long instanceId, boolean isNullCount, boolean skipConfirm, boolean confirmEnd) {
        if (isNullCount) {
            if (skipConfirm) {
                activity.finish();
            } else {
                // This dialog is built only when skipConfirm is false, so the message shown is
                // home_areyousure_form.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.home_confirmation)
                        .setMessage(skipConfirm ? R.string.home_areyousure_form_update : R.string.home_areyousure_form)
                        .setPositiveButton(android.R.string.ok, new FormEndDialogClickListener(activity, confirmEnd, formId, instanceId, 1))
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }


        } else if (skipConfirm) {
            activity.finish();

        } else {
            // Reached only when skipConfirm is false, so the message is home_areyousure. The
            // formId argument is handed to the listener as the id of the observation to delete.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.home_confirmation)
                    .setMessage(skipConfirm ? R.string.home_areyousure_update : R.string.home_areyousure)
                    .setPositiveButton(android.R.string.ok, new DeleteObservationClickListener(activity, formId))
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    /**
     * Posts a StopFormConfirmDialog built from these arguments onto the activity's UI thread, so
     * callers on a background thread can use it.
     */
    public static void runOnUi(int instanceId, long observationId, Activity activity, Boolean isUploadOrInteval, String projectId) {
        activity.runOnUiThread(new StopFormConfirmDialog(instanceId, observationId, activity, isUploadOrInteval, projectId));
    }

    /**
     * Deletes the form only when no observation shares its id_form, returning null in that case;
     * otherwise it returns the loaded form untouched. For example, a form with three observations
     * is returned as is, while one with zero is deleted. If load finds no row, getId_form throws,
     * the error is reported and null is returned.
     */
    public static Form deleteCurrentForm(Activity activity, long formId) {
        Form form = null;
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            FormDao formDao = daoSession.getFormDao();
            ObservationDao observationDao = daoSession.getObservationDao();
            form = (Form) formDao.load(formId);

            String idForm = form.getId_form();
            QueryBuilder<Observation> qb = observationDao.queryBuilder();
            qb.where(ObservationDao.Properties.Id_form.eq(idForm));
            long count = qb.count();
            if (count == 0) {
                form.delete();
                return null;
            }

        } catch (Exception e) {
            AppLog.debug("FieldApp", "Error on deleteCurrentForm:" + e.getMessage());
            ObservationUtils.logger.report(e);
        } finally {
            // Runs even after the early return inside the try.
            DaoSessionHelper.release();
        }

        return form;
    }

    /**
     * Deletes an unfinished observation with its children, and also deletes its form when no other
     * observation belongs to that form. The return value is the form only when it is kept because
     * other observations still use it. A finished or unloadable observation deletes nothing and
     * returns null.
     */
    public static Form deleteCurrentObservation(Context context, long observationId) {
        Form form = null;


        ErrorReporter reporter = ErrorReporter.getInstance();

        try {
            DaoSession daoSession = DaoSessionHelper.openSession(context, true);
            ObservationDao observationDao = daoSession.getObservationDao();
            FormDao formDao = daoSession.getFormDao();

            // If the observation cannot be loaded, retry once and then fall back to loadByRowId;
            // if it is still null the failure is reported below.
            Observation current_observation = observationDao.load(observationId);


            if (current_observation == null) {
                AppLog.debug("FieldApp", "Error on deleteCurrentObservation trying to load again");
                current_observation = observationDao.load(observationId);
                if (current_observation == null) {
                    AppLog.debug("FieldApp", "Error on deleteCurrentObservation current_observation==null again trying to loadByRowId");
                    // greenDAO's loadByRowId looks the row up by its SQLite row id instead of the
                    // primary key.
                    current_observation = observationDao.loadByRowId(observationId);
                }
            }

            if (current_observation != null) {
                if (!current_observation.getFinished()) {
                    String idForm = current_observation.getId_form();


                    // A null or empty id_form means there is no form to check, so only the
                    // observation itself is deleted below.
                    if (idForm != null && !idForm.equals("")) {


                        QueryBuilder<Observation> qb = observationDao.queryBuilder();
                        // The count excludes the observation being deleted, so it counts only its
                        // siblings. For a form holding observations 5 and 7, deleting 5 gives a
                        // count of 1 and the form is kept and returned; deleting the last one
                        // gives 0 and the form row is removed.
                        qb.where(ObservationDao.Properties.Id_form.eq(idForm),
                                ObservationDao.Properties.Id.notEq(observationId));

                        long count = qb.count();

                        //Launch Form query Builder
                        QueryBuilder<Form> qbform = formDao.queryBuilder();
                        // greenDAO's unique() returns null when nothing matches and throws when
                        // more than one form shares the id_form. The throw lands in the catch
                        // block, so the observation is then left in place.
                        qbform.where(FormDao.Properties.Id_form.eq(idForm));
                        Form delform = qbform.unique();

                        if (delform != null) {
                            if (count == 0) {
                                // The form row is removed before the observation, and form stays
                                // null, so the caller receives null.
                                formDao.deleteByKey(delform.getId());
                            } else {
                                form = delform;
                            }
                        }

                    }

                    // Runs even when no form row matched, as long as the observation is
                    // unfinished.
                    ObservationSaver.deleteObservationWithChildren(daoSession, observationId);
                }


            } else {
                AppLog.debug("FieldApp", "current_observation is still null despite trying recovery");
                // A new exception is reported so that the missing row is recorded with a stack
                // trace even though nothing threw.
                reporter.report(new Exception());
            }

        } catch (Exception e) {
            AppLog.debug("FieldApp", "Error on deleteCurrentObservation observationId(" + observationId + "):" + e.getMessage());
            reporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        return form;
    }

    /**
     * Looks the place up by its mobile unique id and deletes it. When nothing matches, a new
     * exception is reported. When several rows match, unique() throws and the error is caught and
     * reported. Nothing is returned either way.
     */
    public static void deleteCurrentPlace(Context context, String uniquePlaceId) {
        ErrorReporter reporter = ErrorReporter.getInstance();
        try {
            DaoSession session = DaoSessionHelper.openSession(context, true);
            PlaceDao placeDao = session.getPlaceDao();

            QueryBuilder<Place> qb = placeDao.queryBuilder();
            qb.where(PlaceDao.Properties.Id_unique_mobile.eq(uniquePlaceId));
            Place current_place = qb.unique();

            if (current_place != null) {
                placeDao.delete(current_place);
            } else {
                AppLog.debug("FieldApp", "current place is null");
                reporter.report(new Exception());
            }

        } catch (Exception e) {
            AppLog.debug("FieldApp", "Error on deleteCurrentPlace uniquePlaceId(" + uniquePlaceId + "):" + e.getMessage());
            reporter.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeFragmentActivity in the task to the front,
     * removes the activities above it, and delivers the intent to that instance instead of
     * recreating it. The caller is then finished.
     */
    public static void goToHome(Activity activity) {
        Intent intent = new Intent(activity, HomeFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Uses the same flag pattern as goToHome, here targeting LoginActivity.
     */
    public static void goToLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Advances the place-creation wizard by one step: PlaceLocationMapActivity, then
     * PlaceCreation, PlaceCreationOrientation, PlaceCreationRadius and PlaceCreationLastChoices.
     * The caller must be one of the first four, or intent stays null. uniquePlaceId must be
     * non-null because equals is called on it.
     */
    public static void openPlaceCreation(Activity activity, String uniquePlaceId, Bundle extras) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        Class activityClass = activity.getClass();
        Double longitude = null, latitude = null;
        // When extras exist, both coordinates are always non-null, so a missing key is forwarded
        // as 0.0 rather than left out.
        if (extras != null) longitude = extras.getDouble("LONGITUDE", 0.0f);
        if (extras != null) latitude = extras.getDouble("LATITUDE", 0.0f);
        int choiceLevel = 0;
        if (extras != null) {
            // Map the stored level-1 choice back to its entry; unmatched values fall back to 1
            long choiceLevelLong = extras.getLong("EXTRA_PLACE_CHOICE_LEVEL_1", 0);
            // The first level whose long mapping equals the stored value wins. Each mismatch
            // before it sets 1, so a value that matches nothing ends as 1. If extras is null, or
            // prefix(3) yields nothing, choiceLevel stays 0 and no level extra is written.
            for (int level : ChoiceMappings.prefix(3)) {
                if (ChoiceMappings.indexToLong(level) == choiceLevelLong) {
                    choiceLevel = level;
                    break;
                } else {
                    choiceLevel = 1;
                }
            }
        }

        Intent intent = null;
        if (activityClass == PlaceLocationMapActivity.class) intent = new Intent(activity, PlaceCreation.class);
        if (activityClass == PlaceCreation.class) intent = new Intent(activity, PlaceCreationOrientation.class);
        if (activityClass == PlaceCreationOrientation.class) intent = new Intent(activity, PlaceCreationRadius.class);
        if (activityClass == PlaceCreationRadius.class) intent = new Intent(activity, PlaceCreationLastChoices.class);

        // The extras are copied first, so the puts below override the copied entries under the
        // same keys.
        if (extras != null) intent.putExtras(extras);
        if (longitude != null) intent.putExtra("LONGITUDE", longitude);
        if (latitude != null) intent.putExtra("LATITUDE", latitude);
        if (!uniquePlaceId.equals("")) intent.putExtra("EXTRA_PLACE_ID", uniquePlaceId);
        // Replaces the copied level with level choiceLevel's own mapping, so an unmatched stored
        // value is rewritten as level 1's mapping.
        if (choiceLevel != 0) intent.putExtra("EXTRA_PLACE_CHOICE_LEVEL_1", ChoiceMappings.indexToLong(choiceLevel));
        activity.startActivity(intent);

    }

    /**
     * Reads the form state from extras, chooses the next screen from the calling activity's class,
     * and writes the state back under the same keys so each screen passes it on. The caller must
     * be one of the handled classes, or intent stays null when the extras are written at the end.
     */
    public static void startNextFormActivity(Activity activity, long formId, Bundle extras) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        Class activityClass = activity.getClass();
        long instanceId = 0;
        // The FORM_ID extra is read into instanceId and written back unchanged, while the formId
        // argument goes out under OBSERVATION_ID.
        if (extras != null) instanceId = extras.getLong("FORM_ID", 0);
        boolean isRealtime = false;
        if (extras != null) isRealtime = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
        boolean previousFormIsRealtime = false;
        if (extras != null)
            previousFormIsRealtime = extras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false);
        boolean mapModeDefault = false;
        boolean isPreviousObservation = false;
        if (extras != null)
            isPreviousObservation = extras.getBoolean("IS_PREVIOUS_OBSERVATION", false);
        boolean delayedFormIsUpdate = false;
        if (extras != null)
            delayedFormIsUpdate = extras.getBoolean("DELAYED_FORM_IS_UPDATE", false);
        long timestampVerif = 0;
        if (extras != null) timestampVerif = extras.getLong("EXTRA_TIMESTAMP_VERIF", 0);
        // True only when instanceId is non-zero and IS_PREVIOUS_OBSERVATION is set. For example,
        // 42 with the flag gives true, but 0 with the flag gives false.
        boolean previousFormIsPicker = instanceId == 0 || !isPreviousObservation ? false : true;
        String projectID = "";
        if (extras != null) projectID = extras.getString("EXTRA_PROJECT_ID", "");
        int projectID_website = 0;
        if (extras != null) projectID_website = extras.getInt("PROJECT_ID_WEBSITE", 0);
        boolean isSimultaneous = false;
        String projectName = "";
        if (extras != null) {
            isSimultaneous = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
            projectName = extras.getString("EXTRA_PROTOCOL_IS_SIMULTANEOUS_NAME", "");
        }

        String countType = "";
        if (extras != null) countType = extras.getString("EXTRA_COUNT_TYPE", "");

        Intent intent = null;
        // In update mode the taxonomic chain still steps from taxonomic to family to species. Any
        // other caller goes straight to PlusActivity, and all extras are copied.
        if (extras != null && extras.getBoolean("IS_UPDATE")) {
            if (activityClass == LevelTaxonomicActivity.class) intent = new Intent(activity, LevelFamilyActivity.class);
            else if (activityClass == LevelFamilyActivity.class) intent = new Intent(activity, LevelSpecieActivity.class);
            else intent = new Intent(activity, PlusActivity.class);
            intent.putExtras(extras);

        } else {


            if (activityClass == HomeFragmentActivity.class
                    || activityClass == PlusActivity.class
                    || activityClass == FormCommentActivity.class
                    || activityClass == FormTimeActivity.class) {
                // A mapmode preference of "1", which is also the default, selects the map; any
                // other value selects the distance screen. IS_PREVIOUS_OBSERVATION takes
                // precedence and goes to DateTimeActivity first.
                mapModeDefault = sharedPref.getString(activity.getString(R.string.preference_key_mapmode), "1").equals("1");
                if (extras != null && extras.getBoolean("IS_PREVIOUS_OBSERVATION")) {
                    intent = new Intent(activity, DateTimeActivity.class);
                } else {
                    if (mapModeDefault) {
                        intent = new Intent(activity, MapActivity.class);
                    } else {
                        intent = new Intent(activity, DistanceActivity.class);
                    }
                }

                // From PlusActivity, a previous-form picker goes to
                // SpecieIsPreviousFragmentActivity and a realtime form goes to FormTimeActivity.
                // Otherwise the map or distance choice above stands, with CLEAR_TOP added.
                if (activityClass == PlusActivity.class) {
                    if (previousFormIsPicker) {
                        intent = new Intent(activity, SpecieIsPreviousFragmentActivity.class);
                    } else if (isRealtime) {
                        intent = new Intent(activity, FormTimeActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(extras);

                } else if (activityClass == FormCommentActivity.class) {
                    boolean nullCount = false;
                    if (extras != null) {
                        if (extras.containsKey("EXTRA_NULL_COUNT") && extras.getBoolean("EXTRA_NULL_COUNT")) {
                            nullCount = true;
                        }
                    }
                    // A null count ends the form at FormEndActivity. Otherwise the two-panel flag,
                    // then a "simple" count type, can replace the map or distance choice. If
                    // neither applies, that choice is kept without the extras copied, carrying
                    // only the trace flag. In this branch, extras must be non-null.
                    if (nullCount) {
                        intent = new Intent(activity, FormEndActivity.class);
                        intent.putExtras(extras);

                    } else {
                        if (extras.getBoolean("EXTRA_FORM_TWO_PANEL_MAP", false)) {
                            intent = new Intent(activity, TwoPanelsActivity.class);
                            intent.putExtras(extras);

                        } else if (countType.equals("simple")) {
                            intent = new Intent(activity, SpeciesWithNumberActivity.class);
                            intent.putExtras(extras);
                        }
                        intent.putExtra("EXTRA_FORM_RECORD_TRACE", extras.getBoolean("EXTRA_FORM_RECORD_TRACE", false));
                    }
                }

            } else if (activityClass == DateTimeActivity.class) {
                // Goes to MapActivity whatever the mapmode preference says, and marks the outgoing
                // state as a previous observation.
                intent = new Intent(activity, MapActivity.class);
                isPreviousObservation = true;
            } else if (activityClass == DateTimeFormIsPreviousActivity.class) {
                // A realtime previous form goes to the species picker with extras copied;
                // otherwise it goes to the map. Both paths set the realtime and
                // previous-observation flags to true for the outgoing intent.
                if (extras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME")) {
                    intent = new Intent(activity, SpecieIsPreviousFragmentActivity.class);
                    intent.putExtras(extras);
                } else {
                    intent = new Intent(activity, MapActivity.class);
                }
                isRealtime = true;
                isPreviousObservation = true;

            } else if (activityClass == MapActivity.class
                    || activityClass == DistanceActivity.class) {

                // Pass to the species_fragment_activity only if species_display is enabled
                boolean speciesListDisplay = sharedPref.getString("preference_key_species_display", "2").equals("2");
                // For a previous-form picker, a delayed update skips species selection and goes to
                // PlusActivity. Otherwise the picker screen follows. Without a picker, a
                // species_display preference of "2", which is also the default, opens the species
                // list; any other value opens the taxonomic hierarchy.
                if (previousFormIsPicker) {
                    if (delayedFormIsUpdate) {
                        intent = new Intent(activity, PlusActivity.class);
                    } else {
                        intent = new Intent(activity, SpecieIsPreviousFragmentActivity.class);
                    }
                } else {
                    if (speciesListDisplay) {
                        intent = new Intent(activity, SpecieFragmentActivity.class);

                    } else {
                        intent = new Intent(activity, LevelTaxonomicActivity.class);

                    }
                }

            } else if (activityClass == LevelTaxonomicActivity.class) {
                intent = new Intent(activity, LevelFamilyActivity.class);
                intent.putExtras(extras);
            } else if (activityClass == LevelFamilyActivity.class) {
                intent = new Intent(activity, LevelSpecieActivity.class);
                intent.putExtras(extras);
            } else if (activityClass == LevelSpecieActivity.class
                    || activityClass == SpecieFragmentActivity.class
                    || activityClass == SpecieIsPreviousFragmentActivity.class) {
                // These branches do not copy extras, so only the keys written after the branch
                // reach NumberActivity, and likewise PlusActivity below.
                intent = new Intent(activity, NumberActivity.class);

            } else if (activityClass == NumberActivity.class) {
                intent = new Intent(activity, PlusActivity.class);

            } else if (activityClass == ProtocolSiteActivity.class) {
                // The protocol flow runs from site to place to the form comment, copying all
                // extras at each step.
                intent = new Intent(activity, ProtocolPlaceActivity.class);
                intent.putExtras(extras);

            } else if (activityClass == ProtocolPlaceActivity.class) {
                intent = new Intent(activity, FormCommentActivity.class);
                intent.putExtras(extras);
            }
        }

        // These writes come after any copied extras, so the values computed above win. For
        // example, coming from DateTimeActivity sends IS_PREVIOUS_OBSERVATION as true.
        intent.putExtra("OBSERVATION_ID", formId);
        intent.putExtra("IS_PREVIOUS_OBSERVATION", isPreviousObservation);
        intent.putExtra("EXTRA_PREVIOUS_FORM_IS_REALTIME", previousFormIsRealtime);
        intent.putExtra("EXTRA_FORM_HAS_TIMESTOP", isRealtime);
        intent.putExtra("FORM_ID", instanceId);
        intent.putExtra("EXTRA_TIMESTAMP_VERIF", timestampVerif);
        intent.putExtra("PROTOCOL_IS_SIMULTANEOUS_FORM", isSimultaneous);
        intent.putExtra("EXTRA_PROTOCOL_IS_SIMULTANEOUS_NAME", projectName);

        // The project id is added only when non-empty, and the website id at 491 only when
        // non-zero. A copied bundle may still carry them.
        if (projectID != null) {
            if (!projectID.equals("")) intent.putExtra("EXTRA_PROJECT_ID", projectID);
        }
        if (projectID_website != 0) intent.putExtra("PROJECT_ID_WEBSITE", projectID_website);


        activity.startActivity(intent);
    }

    /**
     * Uses the same flag pattern as goToHome, here targeting PreferenceScreenActivity.
     */
    public static void goToPreferences(Activity activity) {
        Intent intent = new Intent(activity, PreferenceScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * OK hands the activity and the number 23 to ClickHandler; cancel only dismisses the dialog.
     */
    public static void confirmPauseForm(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.home_confirmation)
                .setMessage(R.string.pause_form_areyousure)
                .setPositiveButton(android.R.string.ok, new ClickHandler(activity, 23))
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * "activity" is the value of Context.ACTIVITY_SERVICE. TraceServiceLMTimer is stopped only if
     * it appears among the running services, and the loop ends at the first match.
     */
    public static void stopTraceService(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService("activity");
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TraceServiceLMTimer.class.getName().equals(service.service.getClassName())) {
                activity.stopService(new Intent(activity.getApplicationContext(), TraceServiceLMTimer.class));
                break;
            }
        }
    }

}
