/*
 * Runs the action behind a dialog button or list item, chosen by the case number given at
 * construction, against the object stored with it. The stored object has a different type in each
 * case and is cast back when clicked. That object supplies the screen, list or settings the case
 * reads and changes. Cases that touch the database open a session through DaoSessionHelper and
 * release it in a finally block, so no session stays open after a failed query. The actions
 * include deleting places, media, details and traces; showing, translating, opening or sharing an
 * observation; starting a sync; resuming a protocol or an unfinished form; resetting the account;
 * and going back home.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;
import ch.drareren.naturalist.ui.TranslationActivity;
import ch.drareren.naturalist.ui.addobservation.BackPressConfirmCallback;
import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;
import ch.drareren.naturalist.ui.addobservation.DistanceActivity;
import ch.drareren.naturalist.ui.addobservation.LevelTaxonomicActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.NextClickListener;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityFragmentV2;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.ui.addobservation.plus.PhotoActivity;
import ch.drareren.naturalist.ui.addobservation.plus.TraceActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormLoadResult;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRationaleRunnable;
import ch.drareren.naturalist.util.ShortcutGroup;

import app.adapters.HomeExpandableAdapter;
import app.adapters.SavedSpeciesIsPreviousAdapter;
import app.adapters.SpeciesWithNumberAdapter;
import listeners.ClickListenerBase;
import listeners.OneClickListener;
import app.listeners.DetailDeleteListener;
import logging.AppLog;
import app.mapdownload.AccountPreferenceClickListener;
import app.mapdownload.MapLayerUpdateTask;
import app.mapdownload.TaxoWebsiteSyncClickListener;
import reporting.ErrorReporter;
import app.shortcut.ShortcutManager;
import app.webview.TileDownloadTask;
import app.webview.WebPageListener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves one dialog action. The target passed in must have the type that its case
 * casts to, or the click fails with a ClassCastException.
 */
public final class ClickHandler extends OneClickListener {

    /**
     * Picks the branch in onOneClick. Values 0 to 22 have their own branch; any other value
     * reaches the default, which treats the target as an Activity and goes home.
     */
    public final int caseId;
    /**
     * Declared as Object because each case casts it to a different listener, activity, fragment or
     * adapter type.
     */
    public final Object target;

    public ClickHandler(Object object, int i) {
        this.caseId = i;
        this.target = object;
    }

    /**
     * Same pairing as the other constructor, for a ClickListenerBase target. It calls the
     * int-taking OneClickListener constructor with 0 instead of the no-argument one.
     */
    public ClickHandler(ClickListenerBase clickListenerBase, int i) {
        super(0);
        this.caseId = i;
        this.target = clickListenerBase;
    }

    /**
     * The dialogInterface is used only by case 19. The index i is read only by case 1, where it
     * selects one of four menu items for an observation.
     */
    @Override
    public final void onOneClick(DialogInterface dialogInterface, int i) {
        // Shared by the case 1 branches. It stays 0 when the species, family or taxonomic group
        // lookup fails, and that 0 then goes into the detail string or the language preference
        // key.
        long taxoGroup = 0L;
        final Object target = this.target;
        switch (caseId) {
            // Deletes the place by its key, then removes it from the home list through the
            // callback. Both steps sit in one try, so the list entry is only removed if the
            // database delete did not throw.
            case 0: {
                PlaceOptionsListener placeOptionsListener = (PlaceOptionsListener) target;
                HomeFragmentCallback homeFragmentCallback = new HomeFragmentCallback(placeOptionsListener.fragment);
                AppLog.debug("FieldApp", "addDialogOnPlaces: Delete" + placeOptionsListener.place.getName());
                FragmentActivity activity = placeOptionsListener.fragment.getActivity();
                Long placeId = placeOptionsListener.placeId;
                try {
                    // Like every database case here, the session is released in finally whether or
                    // not the delete succeeds.
                    DaoSessionHelper.openSession(activity, true).getPlaceDao().deleteByKey(placeId);
                    homeFragmentCallback.removePlace(placeId);
                } catch (Exception e) {
                    ObservationUtils.logger.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                return;
            }
            // Menu for one observation on the home list. The fragment's screenHeight field is the
            // index of the observation the menu was opened for.
            case 1: {
                String individualDetails = "";
                HomeFragment homeFragment = (HomeFragment) target;
                int size = homeFragment.observations.size();
                int position = homeFragment.screenHeight;
                // The bounds check stops a stale index from reaching get(). For example, with 3
                // observations and an index of 3, nothing happens.
                if (size > position && position >= 0) {
                    Observation observation = (Observation) homeFragment.observations.get(position);
                    // Every branch below needs the activity to build intents or read preferences,
                    // so a detached fragment ends the click here.
                    if (homeFragment.getActivity() == null) {
                        return;
                    }
                    if (i == 0) {
                        // An observation whose longitude or latitude is exactly 0.0 counts as
                        // having no location and gets a toast instead of the detail screen.
                        if (observation.getLongitude().doubleValue() != 0.0d && observation.getLatitude().doubleValue() != 0.0d) {
                            Activity activity = homeFragment.getActivity();
                            Intent intent = new Intent(activity, ShowAllDetailsFragmentActivity.class);
                            intent.putExtra("OBSERVATION_ID", observation.getId());
                            Long idSpecie = observation.getId_specie();
                            try {
                                // Walks from species to family to taxonomic group. A missing row
                                // or a null family id throws, the error is reported, taxoGroup
                                // stays 0, and the detail screen still opens.
                                DaoSession session = DaoSessionHelper.openSession(homeFragment.getActivity(), false);
                                long idFamily = session.getSpecieDao().load(idSpecie).getId_family();
                                taxoGroup = session.getFamilyDao().load(idFamily).getId_taxo_group();
                            } catch (Exception e) {
                                AppLog.error("FieldApp", "Error in addDialogOnObservations:" + e.getMessage());
                                homeFragment.errorReporter.report(e);
                            } finally {
                                DaoSessionHelper.release();
                            }
                            HomeExpandableAdapter homeExpandableAdapter = homeFragment.expandableAdapter;
                            String imageUrls;
                            // Without an adapter there are no image URLs and no detail text, so
                            // those extras are sent as empty strings.
                            if (homeExpandableAdapter != null) {
                                // The image URLs and the observation details are both read from
                                // the adapter's list at the same index as the observation chosen
                                // above.
                                imageUrls = homeExpandableAdapter.imageUrlsOf(homeFragment.screenHeight);
                                List<ObservationDetail> observationDetail = null;
                                try {
                                    observationDetail = ((Observation) homeExpandableAdapter.observations.get(homeFragment.screenHeight)).getObservationDetail();
                                } catch (Exception e) {
                                    // details stay empty when the observation can't be read
                                }
                                if (observationDetail != null) {
                                    // The taxonomic group is passed as a string, so a failed
                                    // lookup formats the details for group "0".
                                    individualDetails = ObservationUtils.getDetailListString(homeExpandableAdapter.context, String.valueOf(taxoGroup), observationDetail);
                                }
                            } else {
                                imageUrls = "";
                            }
                            // Photos are marked as not local and not selected. PHOTO_SOURCE
                            // carries the adapter's URL string.
                            intent.putExtra("EXTRA_PHOTO_SELECTED", false);
                            intent.putExtra("PHOTO_LOCAL", false);
                            intent.putExtra("PHOTO_SOURCE", imageUrls);
                            intent.putExtra("SPECIE_ID", observation.getId_specie());
                            intent.putExtra("LONGITUDE", observation.getLongitude());
                            intent.putExtra("LATITUDE", observation.getLatitude());
                            intent.putExtra("TIMESTAMP", observation.getObservated_at());
                            intent.putExtra("NOTIME", observation.getNo_time());
                            intent.putExtra("PLACE_NAME", observation.getPlace_name());
                            intent.putExtra("LOC_PRECISION", observation.getLoc_precision());
                            intent.putExtra("ESTIMATION", observation.getEstimation_code());
                            intent.putExtra("QUANTITY", observation.getQuantity());
                            intent.putExtra("REMARK", observation.getRemark());
                            intent.putExtra("REMARK_HIDDEN", observation.getProtected_remark());
                            intent.putExtra("ATLAS_CODE", observation.getAtlas_code());
                            intent.putExtra("INDIVIDUAL_DETAILS", individualDetails);
                            intent.putExtra("EXTRA_OBSERVER_NAME", observation.getObserver_name());
                            intent.putExtra("EXTRA_OBSERVER_ID", observation.getId_observer());
                            homeFragment.startActivity(intent);
                        } else {
                            ObservationUtils.showToast(homeFragment.getActivity(), homeFragment.getText(R.string.home_toast_no_geolocation_information).toString());
                        }
                    } else if (i == 1) {
                        Activity activity = homeFragment.getActivity();
                        Intent intent = new Intent(activity, TranslationActivity.class);
                        intent.putExtra("SPECIE_ID", observation.getId_specie());
                        homeFragment.startActivity(intent);
                    } else if (i == 2) {
                        // Only observations that came from the server have a universal id of the
                        // form website id, underscore, observation number. For example, "3_12345"
                        // gives website 3 and number 12345; local observations ignore this item.
                        if (observation.getIs_server()) {
                            String[] split = observation.getId_universal().split("_");
                            String websiteId = split[0];
                            String observationNumber = split[1];
                            Website website = null;
                            // Only an IllegalStateException from the lookup is caught here. If the
                            // website is not found, it stays null and no page is opened.
                            try {
                                website = DaoSessionHelper.openSession(homeFragment.getActivity(), false).getWebsiteDao().load(Long.parseLong(websiteId));
                            } catch (IllegalStateException e) {
                                AppLog.error("FieldApp", "Error in postExecute c1:" + e.getMessage());
                                homeFragment.errorReporter.report(e);
                            } finally {
                                DaoSessionHelper.release();
                            }
                            if (website != null) {
                                // The page address is the website's base URL followed by a fixed
                                // query that carries the observation number from the universal id.
                                Uri uri = Uri.parse(website.getWebsite_url() + "index.php?m_id=54&id=" + observationNumber);
                                homeFragment.startActivity(new Intent("android.intent.action.VIEW", uri));
                            }
                        }
                    } else if (i == 3 && observation.getIs_server()) {
                        String idUniversal = observation.getId_universal();
                        String websiteId = idUniversal.split("_")[0];
                        Long idSpecie = observation.getId_specie();
                        Website website = null;
                        Specie specie = null;
                        try {
                            DaoSession session = DaoSessionHelper.openSession(homeFragment.getActivity(), false);
                            website = session.getWebsiteDao().load(Long.parseLong(websiteId));
                            specie = session.getSpecieDao().load(idSpecie);
                            long idFamily = specie.getId_family();
                            taxoGroup = session.getFamilyDao().load(idFamily).getId_taxo_group();
                        } catch (Exception e) {
                            AppLog.error("FieldApp", "Error in postExecute c2:" + e.getMessage());
                            homeFragment.errorReporter.report(e);
                        } finally {
                            DaoSessionHelper.release();
                        }
                        // Both the website, for the link, and the species, for the name, must have
                        // loaded; otherwise nothing is shared.
                        if (website != null && specie != null) {
                            String observationNumber = idUniversal.split("_")[1];
                            String placeName = observation.getPlace_name();
                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(homeFragment.requireContext());
                            // The species name language is stored per taxonomic group. For
                            // example, group 2 reads "preference_key_species_lang_2", falling back
                            // to the language id derived from the device locale. The stored value
                            // is parsed as an int for getName.
                            String languageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
                            String name = specie.getName(Integer.parseInt(defaultSharedPreferences.getString("preference_key_species_lang_" + String.valueOf(taxoGroup), languageId)));
                            homeFragment.getActivity();
                            long observatedAt = observation.getObservated_at();
                            boolean noTime = observation.getNo_time();
                            DateFormat.getDateTimeInstance(2, 3, Locale.getDefault());
                            DateFormat.getDateInstance(2, Locale.getDefault());
                            DateFormat.getTimeInstance(3, Locale.getDefault());
                            StringBuilder builder = new StringBuilder().append(name).append(", ");
                            Date date = new Date(observatedAt);
                            new SimpleDateFormat();
                            // Builds "name, date, place" plus a newline and the observation link.
                            // When the observation has no time, only the long date is shown;
                            // otherwise the long date is followed by the short time.
                            String text = new StringBuilder(builder.append(noTime
                                    ? DateFormat.getDateInstance(1).format(date)
                                    : DateFormat.getDateTimeInstance(1, 3).format(date))
                                    .append(", ").append(placeName).append("\n").toString())
                                    .append(Uri.parse(website.getWebsite_url() + "index.php?m_id=54&id=" + observationNumber)).toString();
                            // A plain-text SEND intent with the species name as subject, shown
                            // through a chooser so the user picks the receiving app.
                            Intent intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.SUBJECT", name);
                            intent.putExtra("android.intent.extra.TEXT", text);
                            homeFragment.startActivity(Intent.createChooser(intent, homeFragment.getText(R.string.preference_share_choice_title)));
                        }
                    }
                }
                return;
            }
            case 2: {
                // The progress dialog is shown before the task starts, so it is already visible
                // while the synchronisation runs. The task is kept in the activity's syncTask
                // field.
                SyncConfirmDialog syncConfirmDialog = (SyncConfirmDialog) target;
                syncConfirmDialog.activity.progressDialog.show();
                HomeFragmentActivity homeFragmentActivity = syncConfirmDialog.activity;
                homeFragmentActivity.syncTask = new SynchronisationTask(homeFragmentActivity, homeFragmentActivity);
                homeFragmentActivity.syncTask.execute(new Void[0]);
                return;
            }
            case 3: {
                // Starts a new form for the protocol and project stored in the dialog, with false
                // and an empty string as the first and fourth arguments.
                ResumeProtocolDialog resumeProtocolDialog = (ResumeProtocolDialog) target;
                resumeProtocolDialog.activity.startNewForm(false, resumeProtocolDialog.protocolName, resumeProtocolDialog.protocolId, "", resumeProtocolDialog.projectName, resumeProtocolDialog.projectId);
                return;
            }
            case 4: {
                // Resumes an unfinished form. It finds the form, reads its protocol settings,
                // picks or creates the single unfinished observation, and then opens the entry
                // screen that the settings call for.
                ResumeFormDialog resumeFormDialog = (ResumeFormDialog) target;
                HomeFragmentActivity homeFragmentActivity = resumeFormDialog.activity;
                // The dialog's form.name value is the Id_form used in the query below.
                String formId = resumeFormDialog.form.name;
                String formName = resumeFormDialog.formName;
                ErrorReporter errorReporter = homeFragmentActivity.crashReporter;
                // A missing user_id preference gives 0.
                int userId = PreferenceManager.getDefaultSharedPreferences(homeFragmentActivity).getInt("user_id", 0);
                // One timestamp is used for a created observation, the last_timestamp preference
                // and EXTRA_TIMESTAMP_VERIF, so all three match.
                long time = new Date().getTime();
                boolean twoPanels = false;
                boolean hasProtocolPlace = false;
                boolean created = false;
                String placeId = "";
                String siteId = "";
                // The -1 values mean not found. The intent is only started when both ids were set;
                // otherwise the error report at the end runs.
                long idObservation = -1L;
                long idForm = -1L;
                try {
                    // The inner catch switches to a new direct form. The outer finally releases
                    // the session on every path, including when that fallback throws.
                    try {
                        DaoSession session = DaoSessionHelper.openSession(homeFragmentActivity, true);
                        ObservationDao observationDao = session.getObservationDao();
                        QueryBuilder<Form> formQuery = session.getFormDao().queryBuilder();
                        formQuery.where(FormDao.Properties.Id_form.eq(formId));
                        Form form = (Form) formQuery.unique();
                        // When no form matches, the user gets a new direct form instead. idForm
                        // stays -1, so this path also ends in the error report below.
                        if (form == null) {
                            AppLog.error("FieldApp", "form is null");
                            errorReporter.report(new Exception("Fallback continue unfinished form"));
                            homeFragmentActivity.hasUnfinishedForms = false;
                            homeFragmentActivity.addDirectForm(false);
                        } else {
                            String protocolData = form.getProtocol_data();
                            // Without protocol data, twoPanels and hasProtocolPlace stay false and
                            // the form opens in MapActivity.
                            if (protocolData != null && !protocolData.isEmpty()) {
                                ObjectMapper mapper = new ObjectMapper();
                                // a broken protocol only loses its settings, the form is still resumed
                                try {
                                    // The JSON must have a protocol object with protocol_name,
                                    // place_type and id_website as text, plus the two universal
                                    // place and site ids when the protocol has a place. A missing
                                    // key throws, and any flag set before the failure is kept.
                                    JsonNode protocol = mapper.readTree(protocolData).get("protocol");
                                    String protocolName = protocol.get("protocol_name").textValue();
                                    String placeType = protocol.get("place_type").textValue();
                                    // The "form_start" lookup returns the layout flag and whether
                                    // the protocol uses a place for this website, protocol and
                                    // place type.
                                    FormLoadResult fieldProtocolConfig = ObservationUtils.getFieldProtocolConfig(homeFragmentActivity, Integer.parseInt(protocol.get("id_website").textValue()), protocolName, placeType, "form_start");
                                    twoPanels = ((Boolean) fieldProtocolConfig.twoPanels).booleanValue();
                                    hasProtocolPlace = (Boolean) fieldProtocolConfig.hasPlace;
                                    if (hasProtocolPlace) {
                                        placeId = protocol.get("id_universal_protocol_place").textValue();
                                        siteId = protocol.get("id_universal_protocol_site").textValue();
                                    }
                                } catch (Exception e) {
                                    AppLog.error("FieldApp", "Error HomeFragmentActivity loading protocol data formId(" + form.getId_form() + "):" + e.getMessage());
                                    errorReporter.report(e);
                                }
                            }
                            // idForm is set only for a form that exists. If a later step throws,
                            // the catch resets just idObservation, and that alone stops the
                            // intent.
                            idForm = form.getId();
                            QueryBuilder<Observation> observationQuery = observationDao.queryBuilder();
                            // Unfinished observations are those of this form whose Form_ready is
                            // false.
                            observationQuery.where(ObservationDao.Properties.Id_form.eq(form.getId_form()), ObservationDao.Properties.Form_ready.eq(Boolean.FALSE));
                            List<Observation> observations = observationQuery.list();
                            if (observations.size() == 0) {
                                // With no unfinished observation, a new one is created for this
                                // form and timestamp. Setting created skips the last_* preference
                                // write below.
                                idObservation = ObservationSaver.createObservation(homeFragmentActivity.preferences, session, observationDao, userId, 3, false, form, time, formName).getId();
                                created = true;
                            } else if (observations.size() == 1) {
                                idObservation = observations.get(0).getId();
                            } else {
                                // only the first unfinished observation is kept
                                for (int index = 1; index < observations.size(); index++) {
                                    ObservationSaver.deleteObservationWithChildren(session, observations.get(index).getId());
                                }
                                idObservation = observations.get(0).getId();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while finding the form or its observations sends the user to
                        // a new direct form, as when the form is missing.
                        errorReporter.report(new Exception("Fallback continue unfinished form exception"));
                        homeFragmentActivity.hasUnfinishedForms = false;
                        homeFragmentActivity.addDirectForm(false);
                        created = false;
                        idObservation = -1L;
                    }
                } finally {
                    DaoSessionHelper.release();
                }
                if (idObservation > -1 && idForm > -1) {
                    Intent intent;
                    // The two-panel layout wins over the place screen when a protocol sets both
                    // flags.
                    if (twoPanels) {
                        intent = new Intent(homeFragmentActivity, TwoPanelsActivity.class);
                    } else if (hasProtocolPlace) {
                        intent = new Intent(homeFragmentActivity, SpeciesWithNumberActivity.class);
                    } else {
                        intent = new Intent(homeFragmentActivity, MapActivity.class);
                    }
                    // The place extras depend only on hasProtocolPlace, so TwoPanelsActivity also
                    // gets them when both flags are true.
                    if (hasProtocolPlace) {
                        intent.putExtra("EXTRA_FORM_HAS_TIMESTOP", false);
                        intent.putExtra("IS_UPDATE", false);
                        intent.putExtra("EXTRA_NULL_COUNT", false);
                        intent.putExtra("PLACE_ID", placeId);
                        intent.putExtra("SITE_ID", siteId);
                    }
                    // Only a resumed existing observation is recorded as the last form,
                    // observation and timestamp, with source 2.
                    if (!created) {
                        SharedPreferences.Editor edit = homeFragmentActivity.preferences.edit();
                        edit.putLong("last_id_form", idForm);
                        edit.putLong("last_id_observation", idObservation);
                        edit.putLong("last_timestamp", time);
                        edit.putInt("last_source", 2);
                        edit.apply();
                    }
                    intent.putExtra("OBSERVATION_ID", idObservation);
                    intent.putExtra("FORM_ID", idForm);
                    intent.putExtra("EXTRA_TIMESTAMP_VERIF", time);
                    boolean resume = resumeFormDialog.resume;
                    // The simultaneous-form extra is only added when the dialog's resume flag is
                    // true.
                    if (resume) {
                        intent.putExtra("PROTOCOL_IS_SIMULTANEOUS_FORM", resume);
                    }
                    Integer projectWebsite = resumeFormDialog.observationId;
                    // The dialog's observationId is sent as the project's website and formName as
                    // the project id. Both are sent only when the number is non-zero and the name
                    // non-empty.
                    if (projectWebsite.intValue() != 0 && !formName.equals("")) {
                        intent.putExtra("EXTRA_PROJECT_ID", formName);
                        intent.putExtra("PROJECT_ID_WEBSITE", projectWebsite);
                    }
                    homeFragmentActivity.startActivity(intent);
                    return;
                }
                // Reached only when a form or observation id is missing. The failure is logged and
                // reported, and no entry screen is opened.
                errorReporter.log("gotoLastObsFromForm", "Problem with idObservation or idForm");
                errorReporter.report(new Exception());
                return;
            }
            case 5: {
                // Opens a fixed web page in the browser through a VIEW intent from the login
                // screen. Case 6 does the same with another page.
                Context context = ((SignUpClickListener) target).activity;
                int defaultFlag = LoginActivity.defaultFlag;
                Uri uri = Uri.parse("https://data.example/index.php?m_id=1349");
                context.startActivity(new Intent("android.intent.action.VIEW", uri));
                return;
            }
            case 6: {
                Context context = ((ForgotPasswordClickListener) target).activity;
                int defaultFlag = LoginActivity.defaultFlag;
                Uri uri = Uri.parse("https://data.example/index.php?m_id=1350");
                context.startActivity(new Intent("android.intent.action.VIEW", uri));
                return;
            }
            case 7: {
                DistanceActivity distanceActivity = (DistanceActivity) target;
                // Deletes the current observation, passing 0 as the id, and returns home. Case 9
                // passes the map's observationId instead.
                FormNavigator.deleteCurrentObservation(distanceActivity, 0L);
                FormNavigator.goToHome(distanceActivity);
                return;
            }
            case 8: {
                // Cases 8 and 12 both open the preference screen from their activity.
                Context context = (LevelTaxonomicActivity) target;
                context.startActivity(new Intent(context, PreferenceScreenActivity.class));
                return;
            }
            case 9: {
                MapActivity mapActivity = (MapActivity) target;
                FormNavigator.deleteCurrentObservation(mapActivity, mapActivity.observationId);
                FormNavigator.goToHome(mapActivity);
                return;
            }
            case 10: {
                ProtocolPlaceActivity protocolPlaceActivity = ((NextClickListener) target).activity;
                // Opens the place held in the activity's placeMap field.
                ProtocolPlaceActivity.openPlace(protocolPlaceActivity, protocolPlaceActivity.placeMap);
                return;
            }
            case 11: {
                // Leaving this screen deletes the whole current form with all its observations
                // before going home.
                BackPressConfirmCallback backPressConfirmCallback = (BackPressConfirmCallback) target;
                SpecieIsPreviousFragmentActivity activity = backPressConfirmCallback.activity;
                ObservationSaver.deleteCurrentFormAndAllObservations(activity, activity.formId);
                FormNavigator.goToHome(backPressConfirmCallback.activity);
                return;
            }
            case 12: {
                Context context = (SpeciesWithNumberActivity) target;
                context.startActivity(new Intent(context, PreferenceScreenActivity.class));
                return;
            }
            case 13: {
                DetailDeleteListener detailDeleteListener = (DetailDeleteListener) target;
                // spareCounter is the index of the detail to delete. For example, with 2 details
                // and an index of 2, nothing is removed; the sizes are logged and a report is
                // sent.
                if (detailDeleteListener.fragment.details.size() > detailDeleteListener.fragment.spareCounter) {
                    detailDeleteListener.fragment.details.remove(detailDeleteListener.fragment.spareCounter);
                    detailDeleteListener.fragment.populateList();
                    DetailAddActivityV2 detailAddActivityV2 = detailDeleteListener.fragment.activity;
                    DetailAddActivityFragmentV2 detailAddActivityFragmentV2 = detailDeleteListener.fragment;
                    // The activity is given the same list object as the fragment, so later changes
                    // through either one are seen by both.
                    detailAddActivityV2.details = detailAddActivityFragmentV2.details;
                    // The button icons are only refreshed for a family, based on the remaining
                    // details.
                    if (detailAddActivityV2.isFamily) {
                        detailAddActivityV2.updateButtonIcons(detailAddActivityFragmentV2.details);
                    }
                    return;
                }
                detailDeleteListener.fragment.logger.log("DetailActivityV2 setOnItemClickListener", "details.size() = " + detailDeleteListener.fragment.details.size() + ", currentPosition = " + detailDeleteListener.fragment.spareCounter);
                detailDeleteListener.fragment.logger.report(new Exception());
                return;
            }
            case 14: {
                PhotoActivity photoActivity = (PhotoActivity) target;
                // retryCount is the index of the media item to delete, checked against the list
                // size first.
                if (photoActivity.mediaList.size() > photoActivity.retryCount) {
                    try {
                        // The media row is deleted in the database first. The list entry is
                        // removed even if that delete threw, so the screen and the database can
                        // differ.
                        DaoSessionHelper.openSession(photoActivity, true).getMediaDao().delete((Media) photoActivity.mediaList.get(photoActivity.retryCount));
                    } catch (Exception e) {
                        AppLog.error("FieldApp", "Error PhotoActivity onCreate:" + e.getMessage());
                        photoActivity.crashReporter.report(e);
                    } finally {
                        DaoSessionHelper.release();
                    }
                    photoActivity.mediaList.remove(photoActivity.retryCount);
                    photoActivity.refreshMediaAdapter();
                    return;
                }
                photoActivity.crashReporter.log("PhotoActivity setOnItemClickListener", "medias.size() = " + photoActivity.mediaList.size() + ", currentPosition = " + photoActivity.retryCount);
                photoActivity.crashReporter.report(new Exception());
                return;
            }
            case 15: {
                TraceActivity traceActivity = (TraceActivity) target;
                try {
                    FormDao formDao = DaoSessionHelper.openSession(traceActivity, true).getFormDao();
                    // Clears the form's trace by saving an empty string.
                    Form form = formDao.load(traceActivity.formId);
                    form.setTrace("");
                    formDao.update(form);
                    // The result is RESULT_OK (-1) when the update succeeded and RESULT_CANCELED
                    // (0) when it failed. The activity finishes in both cases.
                    traceActivity.setResult(-1);
                } catch (Exception e) {
                    traceActivity.setResult(0);
                    AppLog.error("FieldApp", "Error deleting FormTraceActivity formId(" + traceActivity.formId + ") findViewById:" + e.getMessage());
                    traceActivity.errorReporter.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                traceActivity.finish();
                return;
            }
            // Cases 16 and 17 put the focus back on the species search field of the adapter's
            // activity.
            case 16:
                ((EditText) ((SavedSpeciesIsPreviousAdapter) target).activity.findViewById(R.id.specie_edittext_search)).requestFocus();
                return;
            case 17:
                ((EditText) ((SpeciesWithNumberAdapter) target).activity.findViewById(R.id.specie_edittext_search)).requestFocus();
                return;
            case 18: {
                WebPageListener webPageListener = (WebPageListener) target;
                // The running tile download is cancelled with interruption allowed, and the
                // cancelled flag is set on the shared holder.
                AsyncTask asyncTask = webPageListener.state.taskHolder.tileDownloadTask;
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
                TileDownloadTask state = webPageListener.state;

                state.taskHolder.cancelled = true;
                // The follow-up runs on the UI thread through a DeferredActionRunnable built from
                // this handler with case 3.
                state.activity.runOnUiThread(new DeferredActionRunnable(this, 3));
                return;
            }
            case 19:
                // The button only closes the dialog.
                dialogInterface.dismiss();
                return;
            case 20: {
                // Resets the account. It removes preferences, clears stored species and site data,
                // deletes shortcut groups and goes home.
                AccountPreferenceClickListener accountPreferenceClickListener = (AccountPreferenceClickListener) target;
                Map<String, ?> all = accountPreferenceClickListener.activity.preferences.getAll();
                SharedPreferences.Editor edit = accountPreferenceClickListener.activity.preferences.edit();
                // keeps only the taxonomy, database version and storage settings
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    // A key survives if it contains any of the three substrings. For example,
                    // "taxo_website_5" is kept and "user_id" is removed.
                    if (!key.contains("taxo_website") && !key.contains("db_version") && !key.contains("limit_storage")) {
                        edit.remove(entry.getKey());
                    }
                }
                edit.apply();
                // endTransaction is only called if beginTransaction ran. If a statement throws,
                // setTransactionSuccessful is skipped and ending the transaction rolls back both
                // statements together.
                boolean transactionStarted = false;
                try {
                    DaoSessionHelper.openSession(accountPreferenceClickListener.activity, true);
                    DaoSessionHelper.database.beginTransaction();
                    transactionStarted = true;
                    DaoSessionHelper.database.execSQL("UPDATE mb_species SET LAST_SEEN_AT = NULL WHERE LAST_SEEN_AT IS NOT NULL");
                    DaoSessionHelper.database.execSQL("DELETE FROM mb_site");
                    DaoSessionHelper.database.setTransactionSuccessful();
                } catch (IllegalStateException e) {
                    AppLog.error("FieldApp", "Error PreferenceScreenActivity onPreferenceClick:" + e.getMessage());
                } finally {
                    if (transactionStarted) {
                        DaoSessionHelper.database.endTransaction();
                    }
                    DaoSessionHelper.release();
                }
                PreferenceScreenActivity preferenceScreenActivity = accountPreferenceClickListener.activity;
                SharedPreferences sharedPreferences = preferenceScreenActivity.preferences;
                ArrayList arrayList = new ArrayList();
                // getShortcutGroups receives a list holding just 0L and an empty list. Each group
                // it returns is then deleted.
                arrayList.add(0L);
                for (ShortcutGroup shortcutGroup : (ArrayList<ShortcutGroup>) ShortcutManager.getShortcutGroups(arrayList, preferenceScreenActivity, true, Collections.emptyList())) {
                    ShortcutManager.deleteGroup(preferenceScreenActivity, shortcutGroup, sharedPreferences);
                }
                FormNavigator.goToHome(accountPreferenceClickListener.activity);
                return;
            }
            case 21: {
                TaxoWebsiteSyncClickListener taxoWebsiteSyncClickListener = (TaxoWebsiteSyncClickListener) target;
                PreferenceScreenActivity preferenceScreenActivity = taxoWebsiteSyncClickListener.activity;
                // A new progress dialog is stored on the activity and handed to the update task,
                // which is started with the arguments 1 and 0.
                preferenceScreenActivity.progressDialog = new ProgressDialog(preferenceScreenActivity);
                ProgressDialog progressDialog = preferenceScreenActivity.progressDialog;
                new MapLayerUpdateTask(preferenceScreenActivity, progressDialog, 1, 0).execute(new Integer[0]);
                return;
            }
            case 22:
                // Activity.requestPermissions exists only from API level 23. On older devices this
                // click does nothing.
                if (Build.VERSION.SDK_INT >= 23) {
                    PermissionRationaleRunnable permissionRationaleRunnable = (PermissionRationaleRunnable) target;
                    permissionRationaleRunnable.host.activity.requestPermissions(permissionRationaleRunnable.host.permissions, permissionRationaleRunnable.requestCode);
                }
                return;
            default:
                // Any other case number expects the target to be an Activity and simply goes home.
                FormNavigator.goToHome((Activity) target);
                return;
        }
    }
}
