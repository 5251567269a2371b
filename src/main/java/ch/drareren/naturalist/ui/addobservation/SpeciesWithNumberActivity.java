/*
 * Shows a screen where the user picks species for a form and records how many were counted, and
 * lists the observations already saved for that form. onCreate reads the form, site and place ids
 * from the intent and pins the form to taxonomic group 1. onResume then calls initialize while no
 * groups are loaded; initialize filters and sorts the groups by preferences, maps each group to a
 * website label, inflates the layout and pager, and calls onRefresh. onRefresh reloads the form's
 * observations into row maps for SpeciesWithNumberAdapter and reuses the adapter across refreshes,
 * while the protocol JSON stored in the form decides the count columns, the optional timer and the
 * form's coordinates. Every database access opens a session through DaoSessionHelper and releases
 * it in a finally block.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.ClickHandler;
import app.adapters.OnAdapterActionListener;
import app.adapters.SpeciesWithNumberAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.ProgressCounter;
import ch.drareren.naturalist.util.SortComparator2;
import ch.drareren.naturalist.util.ViewPagerFixed;
import logging.AppLog;
import reporting.ErrorReporter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user indicate, together with the species' name, the number of observed specimens.
 * Lists the observations already saved for the current form.
 */
public class SpeciesWithNumberActivity extends AppCompatActivity implements OnAdapterActionListener {
    /**
     * Shared instance from ErrorReporter.getInstance(); each catch block here both logs through
     * AppLog and reports the exception to it.
     */
    public final ErrorReporter errorLogger;
    /**
     * Created in initialize with this activity and the support fragment manager, then set on the
     * pager whose tabs follow taxoGroups.
     */
    public SpeciesPagerAdapter pagerAdapter;

    /**
     * Looked up again on every onRefresh, so it refers to the list view of the layout most
     * recently inflated.
     */
    public ListView speciesListView;
    public EditText searchEdit;
    /**
     * Final and created in the constructor, so a repeated initialize adds this same watcher to the
     * newly inflated search field.
     */
    public final TextChangeListener searchWatcher;
    public View transparentLayer;

    public String searchText = "";

    /**
     * Read from the OBSERVATION_ID extra and handed to FormNavigator.runOnUi on back, home and the
     * end action.
     */
    public long observationId;
    /**
     * From the FORM_ID extra, 0 when missing; the form under this id is loaded in onCreate,
     * onRefresh and initialize.
     */
    public long formId;
    /**
     * Set in initialize from the species language preference, falling back to the id
     * ObservationUtils derives from the device language; onRefresh passes it to Specie.getName.
     */
    public int languageId;
    /**
     * Raw list of TaxoGroup rows; null until initialize assigns it, and onResume treats null or
     * empty as not yet initialized.
     */
    public List taxoGroups;

    /**
     * Maps a taxonomic group id to the label of its preferred website, filled in initialize.
     */
    public final HashMap taxoWebsiteNames;

    public SharedPreferences prefs;
    public Bundle extras;

    /**
     * One map per saved observation, newest first, rebuilt from scratch on each onRefresh.
     */
    public ArrayList alreadySavedItems;

    /**
     * Species ids in the same order as the rows of alreadySavedItems.
     */
    public ArrayList specieIds;

    public SpeciesWithNumberAdapter adapter;

    /**
     * Only ever set to true, in onRefresh once a row exists; nothing in this class sets it back to
     * false.
     */
    public boolean hasSpecies = false;

    /**
     * Static, so shared by all instances; rebuilt in initialize with one drawable id per entry of
     * taxoGroups, in the same order, with 0 where no drawable matches.
     */
    public static int[] taxoGroupIcons;

    public FrameLayout rootLayout;

    /**
     * Minutes taken from the protocol's time_notification; stays 0 unless the parsed value is
     * positive.
     */
    public int timeNotification = 0;
    public String protocolName = "";
    public Integer websiteId = 0;
    public String siteId = "";
    /**
     * Count type codes from the protocol's count_types array; the list is final and only cleared
     * and refilled in place, never replaced.
     */
    public final ArrayList countTypes;
    /**
     * Matched against the id_universal of the places of the matching site, to copy that place's
     * coordinates onto the form.
     */
    public String placeId = "";
    public Boolean nullCountExtra = false;

    public SpeciesWithNumberActivity() {
        super();

        taxoWebsiteNames = new HashMap();
        errorLogger = ErrorReporter.getInstance();
        countTypes = new ArrayList();
        searchWatcher = new TextChangeListener(this, 2);
    }

    @Override
    public final void onBackPressed() {
        // Does not call super, so the default back handling is replaced by the same navigation
        // call used for the home and end menu items.
        FormNavigator.runOnUi(0, observationId, this, Boolean.FALSE, "");
    }

    @Override
    public final void onRefresh() {
        // Replaced on every call, so rows from an earlier load are never mixed with the new ones.
        alreadySavedItems = new ArrayList<>();
        specieIds = new ArrayList<>();
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(this, false);


            AbstractDao<Form, Long> formDao = daoSession.getFormDao();
            AbstractDao<Specie, Long> specieDao = daoSession.getSpecieDao();
            AbstractDao<Observation, Long> observationDao = daoSession.getObservationDao();
            Form form = formDao.load(formId);
            // Pins the form to group 1 again, matching initialize, which loads only the group with
            // id 1. If no form has this id, load returns null, this call fails, the catch logs it
            // and the list stays empty.
            form.setId_taxo_group(1L);
            form.update();
            QueryBuilder qb = observationDao.queryBuilder();
            // Observations with species id 0 are skipped, so only rows with a chosen species are
            // listed; ordering by id descending puts the newest first.
            qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()), ObservationDao.Properties.Id_specie.notEq(0));
            qb.orderDesc(ObservationDao.Properties.Id);
            List<Observation> species = qb.list();
            for (Observation o : species) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                Specie s = specieDao.load(o.getId_specie());
                // Name in the language chosen in initialize; FAMILY is always left empty.
                map.put("NAME", s.getName(languageId));
                map.put("FAMILY", "");
                map.put("RARITY", String.valueOf(s.getRarity()));
                map.put("CATEGORY", String.valueOf(s.getCategory()));
                // ID holds the observation id, not the species id, as a string; the species id
                // goes to specieIds instead.
                map.put("ID", String.valueOf(o.getId()));
                String quantityString = "";
                // Quantity text follows the estimation code: null or EXACT_VALUE shows the plain
                // number, NO_VALUE shows "x", ESTIMATION with 12 shows "~12", MINIMUM with 12
                // shows "≥12", and any other code leaves it empty.
                if (o.getEstimation_code() != null && !o.getEstimation_code().equals("EXACT_VALUE")) {
                    if (o.getEstimation_code().equals("NO_VALUE")) {
                        quantityString += "" + "x";
                    } else if (o.getEstimation_code().equals("ESTIMATION")) {
                        quantityString = "~" + o.getQuantity();
                    } else {
                        if (o.getEstimation_code().equals("MINIMUM")) {
                            quantityString = "\u2265" + o.getQuantity();
                        }
                    }
                } else if (o.getQuantity() != null) {
                    quantityString += o.getQuantity();
                    // An exact count of 0 adds STRIKE_SPECIE for the adapter; a NO_VALUE row also
                    // has quantity 0 but takes the "x" branch first, so it is never struck
                    // through.
                    if (o.getQuantity() == 0) {
                        map.put("STRIKE_SPECIE", true);
                    }
                }
                map.put("QUANTITY", quantityString);
                // Details are read per observation in the still open session, so a form with n
                // observations runs n detail queries.
                QueryBuilder<ObservationDetail> queryBuilder = daoSession.getObservationDetailDao().queryBuilder();
                queryBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(o.getId()));
                List<ObservationDetail> listDetail = queryBuilder.list();
                map.put("COUNT_DETAIL", listDetail);
                alreadySavedItems.add(map);
                specieIds.add(s.getId());
            }
        } catch (Exception e) {
            // Rows added before the failure stay in the list and are still shown.
            AppLog.error("FieldNotes", "Error SpeciesFragment onCreate:" + e.getMessage());
            errorLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
        speciesListView = findViewById(R.id.specie_with_number_already_saved);
        // from and to pair the NAME and QUANTITY map keys with the two text views of each row.
        String[] from = new String[]{"NAME", "QUANTITY"};
        int[] to = new int[]{R.id.listitem_specie_name, R.id.listitem_specie_quantity};

        // hasSpecies is what isEnabled reports.
        if (alreadySavedItems.size() > 0) hasSpecies = true;
        ArrayList openNoValuesObs = new ArrayList<>();
        // The preference holds observation ids joined by commas; empty pieces are skipped, so
        // "12,,15" gives [12, 15] and an empty or missing value gives an empty list.
        String[] obsIds = prefs.getString("species_with_number_open_obs_id", "").split(",");
        for (String id : obsIds) {
            if (!id.equals("")) openNoValuesObs.add(Long.parseLong(id));
        }
        // The adapter is created on the first refresh that has rows. Later refreshes refill its
        // existing row list in place and set it on the list view, which initialize() may have
        // inflated anew, so it keeps the open ids given at creation.
        if (adapter == null) {
            // While there are no rows, adapter stays null and the list view gets no adapter, so
            // markObservationNoValue skips its adapter step.
            if (alreadySavedItems.size() > 0) {
                adapter = new SpeciesWithNumberAdapter(this, alreadySavedItems, from, to, countTypes, openNoValuesObs);
                speciesListView.setAdapter(adapter);
            }
        } else {
            speciesListView.setAdapter(adapter);
            List rows = adapter.species;
            rows.clear();
            rows.addAll(alreadySavedItems);
            // Needed because the row list was changed directly rather than through the adapter.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onReset() {
        // Setting the text also notifies searchWatcher; hiding the layer undoes the VISIBLE state
        // that initialize sets.
        searchEdit.setText("");
        searchEdit.requestFocus();
        transparentLayer.setVisibility(View.GONE);
    }

    /**
     * Marks one observation as counted without a value: quantity 0, code NO_VALUE and form_ready
     * true, written back in one update. The list is not refreshed here; the next onRefresh shows
     * the row as "x".
     */
    public final void markObservationNoValue(final Long idObs) {
        if (adapter != null) {
            // The open list is replaced, not appended to, so afterwards it holds only idObs.
            adapter.openObservationIds = new ArrayList<>();
            if (!adapter.openObservationIds.contains(idObs)) {
                adapter.openObservationIds.add(idObs);
            }
        }
        ErrorReporter utilsLogger;
        utilsLogger = ObservationUtils.logger;
        View currentFocus = getCurrentFocus();
        // Hides the soft keyboard from whichever view has focus before the database write.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        try {
            // Opened with true, like the form update in onCreate, unlike onRefresh and initialize
            // which pass false; the DAO is taken from DaoSessionHelper.daoSession rather than from
            // the return value.
            DaoSessionHelper.openSession(this, true);
            AbstractDao<Observation, Long> observationDao = DaoSessionHelper.daoSession.getObservationDao();
            // An unknown id makes load return null; the setter then fails and the catch only logs
            // it.
            Observation o = observationDao.load(idObs);
            o.setQuantity(0);
            o.setEstimation_code("NO_VALUE");
            o.setForm_ready(true);
            observationDao.update(o);
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error notifyNewObs:" + e.getMessage());
            errorLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Builds the whole screen. It runs from onResume, and again on every resume while taxoGroups
     * is empty, each time replacing the content view with a fresh layout.
     */
    public final void initialize() {

        try {
            String defaultLanguageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            try {
                DaoSession daoSession = DaoSessionHelper.openSession(this, false);
                AbstractDao<TaxoGroup, Long> dao = daoSession.getTaxoGroupDao();
                QueryBuilder qb = dao.queryBuilder();
                // Only the group with id 1 is loaded, the same group written onto the form in
                // onCreate and onRefresh.
                qb.where(TaxoGroupDao.Properties.Id.eq(1L));
                qb.orderAsc(TaxoGroupDao.Properties.Name);
                taxoGroups = qb.list();
                // Only IllegalStateException is caught here; other exceptions leave initialize
                // through the outer rethrow.
                languageId = Integer.parseInt(prefs.getString("preference_key_species_lang_1", defaultLanguageId));

            } catch (IllegalStateException e) {
                AppLog.error("FieldNotes", "Error SpeciesFragment onCreate:" + e.getMessage());
                errorLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }
            // Walks backwards so removing an entry does not shift the entries still to be checked.
            // A group is dropped when its taxo_website_ preference is missing or "0", so every
            // remaining group has a website id stored.
            for (int i = taxoGroups.size() - 1; i >= 0; i--) {
                if (prefs.getString("taxo_website_" + ((TaxoGroup) taxoGroups.get(i)).getId(), "0").equals("0")) {
                    taxoGroups.remove(i);
                }
            }

            // Each group's sequence comes from its position preference, 100 when unset, and the
            // sort then orders the groups with SortComparator2(1); the pager tabs and
            // taxoGroupIcons follow this order.
            for (TaxoGroup tg : (List<TaxoGroup>) taxoGroups)
                tg.setSequence(prefs.getInt("preference_key_species_position_" + tg.getId(), 100));


            Collections.sort(taxoGroups, new SortComparator2(1));
            try {
                DaoSession daoSession = DaoSessionHelper.openSession(this, false);
                AbstractDao<TaxoWebsite, Long> daoTaxoWebsiteDao = daoSession.getTaxoWebsiteDao();
                AbstractDao<Website, Long> dao2 = daoSession.getWebsiteDao();
                // All TaxoWebsite links are read, but a link counts only when its group has a
                // website preference equal to this link's website id as text; for example,
                // preference "7" keeps only the link to website 7.
                List<TaxoWebsite> listTaxoWebsite = daoTaxoWebsiteDao.loadAll();
                for (TaxoWebsite taxoWebsite : listTaxoWebsite) {
                    Website w = null;
                    boolean isCountry = false;
                    if (!prefs.getString("taxo_website_"
                            + taxoWebsite.getId_taxo_group(), "0").equals("0")) {
                        //process only the "preferred" site for each taxo group
                        if (prefs.getString("taxo_website_"
                                + taxoWebsite.getId_taxo_group(), "0").equals(taxoWebsite.getId_website().toString()))
                            w = dao2.load(taxoWebsite.getId_website());
                        if (w != null) {
                            // isCountry is true when the website's country is empty.
                            isCountry = w.getCountry().equals("");
                        } else
                            continue;
                    } else
                        continue;

                    if (isCountry) {
                        String website_url = w.getWebsite_url();
                        // For such websites the URL is used as a string resource name;
                        // getIdentifier returns 0 when none exists, and the raw URL then becomes
                        // the label.
                        int id = getResources().getIdentifier(website_url, "string", getApplicationInfo().packageName);
                        String site = id == 0 ? w.getWebsite_url() : getString(id);
                        taxoWebsiteNames.put(taxoWebsite.getId_taxo_group(), site);
                    } else {
                        String[] website_url2 = w.getWebsite_url().split("http://www.|https://www.|http://|https://");
                        String url = "";
                        if (website_url2.length > 1) {
                            url = website_url2[1];
                        } else {
                            url = website_url2[0];
                        }
                        url = url.substring(0, url.length() - 1);
                        taxoWebsiteNames.put(taxoWebsite.getId_taxo_group(), url);
                    }

                }
            } catch (IllegalStateException e) {
                AppLog.error("FieldNotes", "Error SpeciesFragment mapTaxoWebsiteName onCreate:" + e.getMessage());
                errorLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }
            // Index i holds the drawable for group i; a name like "Birds Of Prey" looks up
            // "taxo_group_birds_of_prey", and getIdentifier yields 0 when no such drawable exists.
            taxoGroupIcons = new int[taxoGroups.size()];
            for (int i = 0; i < taxoGroups.size(); i++) {
                try {
                    taxoGroupIcons[i] = getResources().getIdentifier("taxo_group_" + ((TaxoGroup) taxoGroups.get(i)).getName().toLowerCase().replace(" ", "_"), "drawable",
                            getPackageName());
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "Error SpeciesFragment generateIcon:" + e.getMessage());
                    errorLogger.report(e);
                }
            }
            // A new FrameLayout root is set on each call, so a repeated initialize discards the
            // previous views; the layout is inflated into it.
            rootLayout = new FrameLayout(this);
            setContentView(rootLayout);
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(R.layout.activity_species_with_number, rootLayout);
            searchEdit = (EditText) findViewById(R.id.specie_edittext_search);
            searchEdit.addTextChangedListener(searchWatcher);
            searchEdit.setInputType(524288);
            searchEdit.requestFocus();
            // The layer starts visible and is hidden again by onReset.
            transparentLayer = findViewById(R.id.specie_is_previous_transparent_layer);
            transparentLayer.setVisibility(View.VISIBLE);

            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.specie_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            pagerAdapter = new SpeciesPagerAdapter(this, getSupportFragmentManager());
            ViewPagerFixed pager = (ViewPagerFixed) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            // Opens on the tab of the last used taxonomic group; with 0, or with no group of that
            // id, the indicator keeps its default tab.
            long prefTaxo = prefs.getLong("last_taxonomic_id_used", 0);
            if (prefTaxo != 0) {
                for (int i = 0; i < taxoGroups.size(); i++) {
                    if (((TaxoGroup) taxoGroups.get(i)).getId() == prefTaxo) {
                        indicator.setCurrentItem(i);
                    }
                }
            }
            // With no group left after filtering, a dialog reports that no taxonomic group is
            // selected; OK is handled by ClickHandler, and Cancel only closes it.
            if (taxoGroups.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.no_taxo_selected)
                        .setPositiveButton(android.R.string.ok, new ClickHandler(this, 12));
                builder.setNegativeButton(android.R.string.cancel, null).create().show();
            }
            // The saved list is loaded before the protocol block below fills countTypes; an
            // adapter created here receives the countTypes list object itself, which is then
            // refilled in place.
            onRefresh();
            try {
                DaoSession daoSession = DaoSessionHelper.openSession(this, false);
                Form form = daoSession.getFormDao().load(formId);
                // Everything below needs the form's protocol_data JSON; without it, countTypes
                // stays empty and timeNotification stays 0.
                if (form != null && form.getProtocol_data() != null && !form.getProtocol_data().isEmpty()) {
                    String JSONString = form.getProtocol_data();
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The protocol node carries protocol_name and id_website, both read as
                        // text; a missing node or an unparsable number throws, and the catch below
                        // skips the rest of this block.
                        JsonNode rootNode = mapper.readTree(JSONString).get("protocol");
                        protocolName = rootNode.get("protocol_name").textValue();
                        websiteId = Integer.parseInt(rootNode.get("id_website").textValue());
                        QueryBuilder<FieldProtocol> queryBuilder = daoSession.getFieldProtocolDao().queryBuilder();
                        queryBuilder.where(FieldProtocolDao.Properties.Id_website.eq(websiteId), FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
                        List<FieldProtocol> protocols = queryBuilder.list();
                        // Only the first FieldProtocol matching the website and name is used;
                        // countTypes is cleared first, so repeated initialize calls do not
                        // duplicate columns.
                        if (protocols.size() > 0) {
                            this.countTypes.clear();
                            JsonNode countTypes = mapper.readTree(protocols.get(0).getJson_data()).get("count_types");
                            if (countTypes != null && countTypes.isArray()) {
                                for (JsonNode type : countTypes) {
                                    this.countTypes.add(type.textValue());
                                }
                            }
                            JsonNode timestop = mapper.readTree(protocols.get(0).getJson_data()).get("time_notification");
                            if (timestop != null) {
                                // time_notification is a number of minutes stored as text; zero or
                                // negative values leave the timer off.
                                int timeN = Integer.parseInt(timestop.textValue());
                                if (timeN > 0) {
                                    this.timeNotification = timeN;
                                }
                            }
                        }
                        QueryBuilder<Site> querySites = daoSession.getSiteDao().queryBuilder();
                        querySites.where(SiteDao.Properties.Id_website.eq(websiteId), SiteDao.Properties.Protocol_name.eq(protocolName));
                        List<Site> sites = querySites.list();
                        // Finds the site whose id_universal equals siteId, then its place equal to
                        // placeId, and writes that place's lat and lon onto the form; the break
                        // leaves only the places loop, so later matching sites are still checked.
                        for (Site site : sites) {
                            JsonNode siteNode = mapper.readTree(site.getJson_data());
                            if (siteNode.get("id_universal").textValue().equals(siteId)) {
                                JsonNode places = siteNode.get("places");
                                for (int j = 0; j < places.size(); j++) {
                                    if (places.get(j).get("id_universal").textValue().equals(placeId)) {
                                        double plat = Double.parseDouble(places.get(j).get("lat").textValue());
                                        double plon = Double.parseDouble(places.get(j).get("lon").textValue());
                                        form.setLatitude(plat);
                                        form.setLongitude(plon);
                                        form.update();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.error("FieldNotes", "SpeciesWithNumberActivity fetching protocol playbacks ERROR : " + e.getMessage());
                        errorLogger.report(e);
                    }
                }
                // A positive timeNotification can only be set inside the block above, where form
                // is non-null. The duration is passed in milliseconds: 15 minutes becomes 15 * 60
                // * 1000 = 900000.
                if (timeNotification > 0) {
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    ProgressCounter pc = new ProgressCounter((LinearLayout) findViewById(R.id.time_notification_viewer), ((ProgressBar) findViewById(R.id.progressBar)), timeNotification * 60 * 1000, this, (TextView) findViewById(R.id.progressBarText), (TextView) findViewById(R.id.progressBarGoalText), (ImageView) findViewById(R.id.progressTimePause), form.getId_form());
                    // restoreCounter is called right after construction, for this form's id.
                    pc.restoreCounter();
                }
            } catch (Exception e) {
                AppLog.error("FieldNotes", "Error SpeciesWithNumberActivity Check time notification:" + e.getMessage());
                errorLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }
            LinearLayout linearLayout = findViewById(R.id.species_with_number_col_title);
            int countPos = 0;
            // One header per count type, in protocol order; each type needs a string resource
            // named count_type_ followed by the code.
            for (String countType : (ArrayList<String>) countTypes) {
                TextView countTitle = new TextView(this);
                countTitle.setText(getResources().getString(getResources().getIdentifier("count_type_" + countType, "string", getPackageName())));
                final float scale = getResources().getDisplayMetrics().density;
                // 60 dp wide, converted to pixels with rounding: at density 2.0, 60 * 2.0 + 0.5 =
                // 120.5 becomes 120. The first header gets 5 dp of left padding and the rest get
                // 10 dp.
                countTitle.setLayoutParams(new LinearLayout.LayoutParams((int) (60 * scale + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT));
                countTitle.setPadding((int) ((countPos == 0 ? 5 : 10) * scale + 0.5f), 0, 0, 0);
                linearLayout.addView(countTitle);
                countPos++;
            }
        } catch (Throwable th) {
            // Rethrown unchanged, so anything the inner blocks do not catch leaves initialize and
            // reaches onResume.
            throw th;
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize and onRefresh both read prefs, so it must be set here, before onResume runs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Without extras, formId stays 0 and siteId and placeId stay empty.
        extras = getIntent().getExtras();
        if (extras != null) {

            observationId = extras.getLong("OBSERVATION_ID");
            formId = extras.getLong("FORM_ID", 0);
            extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
            extras.getBoolean("IS_UPDATE", false);
            siteId = extras.getString("SITE_ID", "");
            placeId = extras.getString("PLACE_ID", "");
            nullCountExtra = extras.getBoolean("EXTRA_NULL_COUNT", false);
        }
        try {
            // Same pinning of the form to group 1 as in onRefresh; a form that cannot be loaded is
            // only logged.
            DaoSession daoSession = DaoSessionHelper.openSession(this, true);

            Form form = daoSession.getFormDao().load(formId);
            form.setId_taxo_group(1L);
            form.update();

        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error SpecieIsPreviousFragmentActivity formId(" + formId + ") onCreate:" + e.getMessage());
            errorLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_species_with_number, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Home and the end action run the same navigation and consume the event; any other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                FormNavigator.runOnUi(0, observationId, this, Boolean.FALSE, "");
                return true;
            case R.id.action_specie_form_with_number_end:
                FormNavigator.runOnUi(0, observationId, this, Boolean.FALSE, "");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Indicate whether the menu button should be visible.<br>
     * This is the case once at least one observation has been saved for the current form.
     *
     * @return whether the menu button should be enabled.
     */
    @Override
    public final boolean isEnabled() {
        return hasSpecies;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // taxoGroups is null until initialize assigns it, so the first resume builds the screen;
        // if filtering left no groups, each later resume runs initialize again and shows the
        // dialog again.
        if (taxoGroups == null || taxoGroups.size() == 0) {
            initialize();
        }
    }
}
