/*
 * Lists species in the add-observation flow and turns a click on one into a stored observation for
 * the current form. The host activity must implement OnAdapterActionListener, and its type sets
 * the observation mode: SpeciesWithNumberActivity, a realtime SpecieIsPreviousFragmentActivity
 * with its own location, or otherwise values taken from the form. After the insert, the click
 * saves last-used values in shared preferences, checks the species' atlas period, opens
 * AtlasActivity and/or NumberActivity, and removes the species from the list. Searching goes
 * through setFilter, which keeps one SpecieSearchTask at a time.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.adapters.OnAdapterActionListener;
import app.adapters.SpeciesListAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.MediaDao;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * List of species; clicking a species creates a new observation in the current form.
 */
public class SpecieIsPreviousFragment extends ListFragment {
    /**
     * The running search, if any; setFilter replaces it, and both setFilter and onDestroy cancel
     * it.
     */
    public SpecieSearchTask loadTask;

    /**
     * Read from the FORM_ID extra in onCreate; stays 0 when the activity has no extras.
     */
    public long formId;
    public SharedPreferences preferences;

    public String filter = "";
    /**
     * Language id for species names, read in onCreateView from a preference keyed per taxonomic
     * id.
     */
    public int speciesLanguage;
    /**
     * Set by the atlas-period check in onListItemClick; as a field, it keeps its last value
     * whenever that check is not reached.
     */
    public boolean withinAtlas = false;
    /**
     * Kept across recreation through the SpecieFragment:TaxonomicType key; it also selects the
     * language preference and is saved as last_taxonomic_id_used.
     */
    public long taxonomicId;

    /**
     * True when hosted by SpeciesWithNumberActivity; such observations get quantity 0 and open no
     * NumberActivity.
     */
    public boolean isSpeciesWithNumber = false;

    public TextView emptyView;

    /**
     * Extras of the host activity's intent, null when it has none; read for FORM_ID and the
     * realtime flag.
     */
    public Bundle intentExtras;

    public final ErrorReporter logger = ErrorReporter.getInstance();

    /**
     * Copied from the host's isRealtime flag in onCreate; when true, the observation uses the
     * click time and the activity's location instead of the form's.
     */
    public boolean usesGps = false;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setItemsCanFocus(true);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful result from the screens started here refreshes the list and notifies
        // the host.
        if (resultCode == Activity.RESULT_OK) {
            SpeciesListAdapter adapter = (SpeciesListAdapter) getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            ((OnAdapterActionListener) requireActivity()).onRefresh();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        Activity activity = requireActivity();

        intentExtras = activity.getIntent().getExtras();
        if (intentExtras != null) {
            formId = intentExtras.getLong("FORM_ID", 0);
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("SpecieFragment:TaxonomicType"))
                taxonomicId = savedInstanceState.getLong("SpecieFragment:TaxonomicType");
        }

        isSpeciesWithNumber = activity instanceof SpeciesWithNumberActivity;

        if (activity instanceof SpecieIsPreviousFragmentActivity) {
            usesGps = ((SpecieIsPreviousFragmentActivity) activity).isRealtime;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_specie_is_previous_fragment, container, false);

        // The fallback language comes from the device locale; the stored value is parsed as an
        // integer, so the preference must hold a numeric id.
        String defaultLangId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
        speciesLanguage = Integer.parseInt(
                preferences.getString("preference_key_species_lang_" + taxonomicId, defaultLangId)
        );

        emptyView = v.findViewById(android.R.id.empty);

        // The host must implement OnAdapterActionListener, or this cast throws; when the host
        // reports itself enabled, it is reset each time the view is created.
        OnAdapterActionListener actionListener = (OnAdapterActionListener) requireActivity();
        if (actionListener.isEnabled())
            actionListener.onReset();

        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * The row id is used directly as the species id of the new observation. The database session
     * is released in finally, and any exception is recorded; if it happens after the insert, idObs
     * is already set, so the navigation below still runs.
     */
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        ErrorReporter reporter = logger;
        SpeciesListAdapter adpt = (SpeciesListAdapter) getListAdapter();

        SharedPreferences.Editor edit = preferences.edit();
        // Taken once, so last_timestamp and EXTRA_TIMESTAMP_VERIF carry the same value.
        long now = new Date().getTime();

        Long idObs = null;

        try {
            DaoSessionHelper.openSession(requireActivity(), true);

            DaoSession daoSession = DaoSessionHelper.daoSession;
            AbstractDao<Observation, Long> observationDao = daoSession.getObservationDao();
            AbstractDao<Specie, Long> specieDao = daoSession.getSpecieDao();
            AbstractDao<Form, Long> formDao = daoSession.getFormDao();

            Form form = formDao.load(formId);

            // Species-with-number takes precedence over realtime GPS; the chosen value names the
            // source and, converted with toZeroBased, is saved as last_source.
            int mode = 0;
            if (isSpeciesWithNumber) {
                mode = 3;
            } else if (usesGps) {
                mode = 5;
            } else {
                mode = 4;
            }

            Observation observation = new Observation();

            int userId = preferences.getInt("user_id", 0);
            observation.setId_observer(userId);
            observation.setSource(ChoiceMappings.mobileModeName(mode));
            observation.setSent(false);
            observation.setFinished(false);
            observation.setId_specie(id);
            // The form's start time is the observation time in the form-based case and the date
            // for the atlas check in every case.
            Long obsDate = form.getTime_start();

            // Stays 0 for species-with-number and becomes 1 otherwise; the check after the
            // branches uses it to decide whether the observation is complete.
            int quantity = 0;

            // Species-with-number uses the current time, quantity 0 and the form's coordinates, so
            // form_ready ends up false below.
            if (isSpeciesWithNumber) {
                observation.setObservated_at(new Date().getTime());
                observation.setNo_time(false);
                observation.setQuantity(quantity);
                observation.setEstimation_code("EXACT_VALUE");
                observation.setLatitude(form.getLatitude());
                observation.setLongitude(form.getLongitude());
            } else {
                if (usesGps) {
                    observation.setObservated_at(new Date().getTime());
                    observation.setNo_time(false);

                    // Use the location currently held by the activity
                    Location lastLocation = ((SpecieIsPreviousFragmentActivity) requireActivity()).location;
                    // Without a location fix, the coordinates, accuracy and GPS fields stay unset.
                    if (lastLocation != null) {
                        observation.setLatitude(lastLocation.getLatitude());
                        observation.setLongitude(lastLocation.getLongitude());
                        observation.setAccuracy(lastLocation.getAccuracy());
                        observation.setGps_lat(lastLocation.getLatitude());
                        observation.setGps_lon(lastLocation.getLongitude());
                    }
                } else {
                    // Form-based mode uses the form's start time with no_time set, plus the form's
                    // coordinates.
                    observation.setObservated_at(obsDate);
                    observation.setNo_time(true);
                    observation.setLatitude(form.getLatitude());
                    observation.setLongitude(form.getLongitude());
                }

                quantity = 1;
            }
            observation.setId_form(form.getId_form());

            // Example: a realtime click gives quantity 1, so the observation is stored as an exact
            // count of 1, form-ready and finished; quantity 0 only sets form_ready to false.
            if (quantity > 0) {
                observation.setEstimation_code("EXACT_VALUE");
                observation.setQuantity(quantity);
                observation.setForm_ready(true);
                observation.setFinished(true);
            } else {
                observation.setForm_ready(false);
            }

            // A hidden form template hides every observation. Otherwise
            // preference_key_hidden_display decides: auto_hide hides all, auto_hide_common hides
            // species whose rarity is common or verycommon, and any other value keeps the
            // observation visible.
            boolean hideFormTemplate = ObservationUtils.isFormHidden(preferences, String.valueOf(formId));
            if (hideFormTemplate) {
                observation.setHidden(true);
            } else {
                String hiddenDisplay = preferences.getString("preference_key_hidden_display", "no_hide");
                observation.setHidden(false);
                if (hiddenDisplay.equals("auto_hide_common")) {
                    Specie specAtFormId = specieDao.load(id);
                    if (specAtFormId.getRarity().equals("common") || specAtFormId.getRarity().equals("verycommon"))
                        observation.setHidden(true);
                } else if (hiddenDisplay.equals("auto_hide")) {
                    observation.setHidden(true);
                }
            }

            // Inserting assigns the id read next; the preferences are written only after that, and
            // apply makes the write asynchronous.
            observationDao.insert(observation);
            idObs = observation.getId();
            edit.putLong("last_taxonomic_id_used", taxonomicId);
            edit.putLong("last_id_observation", idObs);
            edit.putLong("last_id_form", formId);
            edit.putLong("last_timestamp", now);
            edit.putInt("last_source", ChoiceMappings.toZeroBased(mode));
            edit.apply();

            // Remove any Media, ObservationDetail or Module already linked to the new observation id
            boolean problemLogged = false;

            // The same lookup by the new id runs for Media, ObservationDetail and Module rows. Any
            // rows found are logged with their contents and deleted one by one, and one extra
            // exception is recorded after all three checks.
            AbstractDao<Media, Long> mediaDao = daoSession.getMediaDao();
            QueryBuilder<Media> qb = mediaDao.queryBuilder();
            qb.where(MediaDao.Properties.Id_observation.eq(observation.getId()));
            List<Media> listMedia = qb.list();

            if (listMedia.size() > 0) {
                AppLog.d("Naturalist", "SpecieIsPreviousFragment Media on new observation. Deleting media.");
                problemLogged = true;
                reporter.log("SpecieIsPreviousFragment Media on new observation", "Media linked to new observation: " + listMedia);

                for (int i = 0; i < listMedia.size(); i++) {
                    mediaDao.delete(listMedia.get(i));
                }
            }

            QueryBuilder<ObservationDetail> qbDetail = daoSession.getObservationDetailDao().queryBuilder();
            qbDetail.where(ObservationDetailDao.Properties.Id_observation.eq(observation.getId()));
            List<ObservationDetail> ObservationDetail = qbDetail.list();

            if (ObservationDetail.size() > 0) {
                AppLog.d("Naturalist", "SpecieIsPreviousFragment Detail on new observation. Deleting detail.");
                problemLogged = true;
                reporter.log("SpecieIsPreviousFragment Detail on new observation", "Detail linked to new observation: " + ObservationDetail);

                for (int i = 0; i < ObservationDetail.size(); i++) {
                    ObservationDetail.get(i).delete();
                }
            }

            QueryBuilder<ch.drareren.naturalist.dao.Module> qbModule = daoSession.getModuleDao().queryBuilder();
            qbModule.where(ModuleDao.Properties.Id_observation.eq(observation.getId()));
            List<ch.drareren.naturalist.dao.Module> Module = qbModule.list();

            if (Module.size() > 0) {
                AppLog.d("Naturalist", "SpecieIsPreviousFragment Module on new observation. Deleting module.");
                problemLogged = true;
                reporter.log("SpecieIsPreviousFragment Module on new observation", "Modules linked to new observation: " + Module);

                for (int i = 0; i < Module.size(); i++) {
                    Module.get(i).delete();
                }
            }

            if (problemLogged)
                reporter.recordException(new Exception());

            // We check atlas begin/end date to know if the mobiled goes to AtlasActivity next
            Specie spec = specieDao.load(observation.getId_specie());
            // Both bounds are day-of-year values compared with day below; a null start makes the
            // equals call throw, which the catch records.
            Integer atlasStar = spec.getAtlas_start();
            Integer atlasEnd = spec.getAtlas_end();

            Calendar nowCalendar = Calendar.getInstance();
            // The form's start time is used here, not the click time, even in realtime mode.
            nowCalendar.setTimeInMillis(obsDate);
            int day = nowCalendar.get(Calendar.DAY_OF_YEAR);
            int year = nowCalendar.get(Calendar.YEAR);

            // Shift days after February 28 so non-leap years use leap-year day numbers
            boolean isBissextile = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
            // Example: 1 March is day 60 in a non-leap year and becomes 61, its number in a leap
            // year; up to 28 February, days already match.
            if (day > 59 && !isBissextile) {
                day++;
            }

            // Equal bounds mean no atlas period. Example with start 100 and end 200: day 150 is
            // inside and day 250 is outside.
            if (!atlasStar.equals(atlasEnd)) {
                if (atlasStar < atlasEnd) {
                    if (day < atlasStar) {
                        withinAtlas = false;
                    } else if (day > atlasEnd) {
                        withinAtlas = false;
                    } else {
                        withinAtlas = true;
                    }
                } else {
                    // A start after the end wraps over the new year. Example with start 300 and
                    // end 60: days 30 and 320 are inside, and day 150 is outside.
                    if (day < atlasStar && day > atlasEnd) {
                        withinAtlas = false;
                    } else {
                        withinAtlas = true;
                    }
                }
            } else {
                withinAtlas = false;
            }
        } catch (Exception e) {
            reporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        // Read from the host intent's extras and passed on to the next screens; defaults to false
        // without extras.
        boolean isRealtime = false;
        if (intentExtras != null) {
            isRealtime = intentExtras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false);
        }

        if (idObs != null) {

            // Species-with-number observations open no further screen; instead, the host receives
            // the new id at the end.
            if (!isSpeciesWithNumber) {

                // Inside the atlas period, AtlasActivity is started first; NumberActivity is
                // started right after it in both cases, each with request code 0.
                if (withinAtlas) {
                    Intent nextActivityAtlas = new Intent(requireActivity(), AtlasActivity.class);

                    nextActivityAtlas.putExtra("OBSERVATION_ID", idObs);
                    nextActivityAtlas.putExtra("TAXONOMIC_ID", taxonomicId);
                    nextActivityAtlas.putExtra("EXTRA_PREVIOUS_FORM_IS_REALTIME", isRealtime);
                    nextActivityAtlas.putExtra("FORM_ID", formId);
                    nextActivityAtlas.putExtra("EXTRA_FORM_HAS_TIMESTOP", true);

                    startActivityForResult(nextActivityAtlas, 0);
                }

                Intent nextActivity = new Intent(requireActivity(), NumberActivity.class);
                nextActivity.putExtra("OBSERVATION_ID", idObs);
                nextActivity.putExtra("EXTRA_PREVIOUS_FORM_IS_REALTIME", isRealtime);
                nextActivity.putExtra("IS_PREVIOUS_OBSERVATION", true);
                nextActivity.putExtra("IS_UPDATE", true);
                // The click time, so the number screen receives the same timestamp that was stored
                // as last_timestamp.
                nextActivity.putExtra("EXTRA_TIMESTAMP_VERIF", now);
                startActivityForResult(nextActivity, 0);
            }

            // Remove the clicked species from the list
            if (adpt != null) {
                // position is the clicked row's index in adpt.items, so the species just used
                // drops out of the list.
                adpt.items.remove(position);
                adpt.notifyDataSetChanged();
            }
            ((OnAdapterActionListener) requireActivity()).onRefresh();
            ((OnAdapterActionListener) requireActivity()).onReset();

            // Runs after the host's refresh and reset, passing the new observation's id.
            if (isSpeciesWithNumber)
                ((SpeciesWithNumberActivity) requireActivity()).markObservationNoValue(idObs);
        } else {
            // Reached when no insert happened, for example when loading the form failed; a new
            // exception is recorded so the case appears in reports.
            reporter.log("Naturalist", "SpecieIsPreviousFragment onListItemClick addNewObservation observationId is null");
            reporter.recordException(new Exception());
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("SpecieFragment:TaxonomicType", taxonomicId);
    }

    /**
     * Does nothing until onCreateView has set emptyView. Any running search is cancelled before
     * the filter is checked, so a null, "null" or empty filter stops the current search without
     * starting another; otherwise a SpecieSearchTask with the filter and the added species runs on
     * the shared thread-pool executor.
     */
    public final void setFilter(String originalFilter, ArrayList<Long> addedSpeciesList) {
        if (emptyView != null) {
            String value = originalFilter;
            filter = value;
            if (loadTask != null) {
                loadTask.cancel(true);
            }

            if (filter == null || filter.equals("null") || filter.equals("")) {
                return;
            }

            loadTask = new SpecieSearchTask(this, filter, addedSpeciesList);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
    }
}
