/*
 * Shows the species already recorded on one form, with a tabbed species picker and, in realtime
 * mode, live location tracking. onCreate reads the intent extras, loads the form to pin it to
 * taxonomic group 1 and read its coordinates, and builds the layout. The first onResume builds the
 * filtered and sorted group list, icons, website names, search field, toolbar and pager, then
 * calls onRefresh. onRefresh turns the form's ready observations into the list rows. Each database
 * block opens its own session through DaoSessionHelper and releases it in a finally block, and
 * location updates run between onStart and onStop.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.actions.IndexedValueListener;
import app.adapters.OnAdapterActionListener;
import app.adapters.SavedSpeciesIsPreviousAdapter;
import ch.drareren.naturalist.MyApplication;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.LocationUpdater;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.SortComparator2;
import ch.drareren.naturalist.util.ViewPagerFixed;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import geo.Checks;
import location.LocationClient;
import logging.AppLog;
import menus.FormMenuBuilder;
import reporting.ErrorReporter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The overridden isEnabled, onRefresh and onReset methods come from OnAdapterActionListener,
 * because AppCompatActivity declares none of them; the adapter and pager fragments can use them to
 * reload or reset this screen.
 */
public class SpecieIsPreviousFragmentActivity extends AppCompatActivity implements OnAdapterActionListener {

    public Bundle intentExtras;
    public SharedPreferences prefs;
    public long formId;
    public View transparentLayer;
    public EditText searchEdit;
    /**
     * This array is static, so every instance shares it, and each first-time build in onResume
     * replaces it. Entry i is the drawable id for taxoGroups entry i, or 0 when no drawable of
     * that name exists.
     */
    public static int[] taxoGroupIcons;
    public String searchText = "";
    /**
     * This stays null until onResume fills it. onResume only rebuilds the screen while this is
     * null or empty, so a filled list keeps later resumes from building again.
     */
    public List taxoGroups;//GROUPS OF TAXO
    /**
     * Each entry is a HashMap with the keys NAME, FAMILY, RARITY, CATEGORY, ID (the observation
     * id) and QUANTITY, plus STRIKE_SPECIE when an exact quantity is zero. onRefresh replaces the
     * list on every call.
     */
    public ArrayList previousItems;//LIST OF FAUNA NAME
    public SavedSpeciesIsPreviousAdapter adapter;
    public SpeciesPagerAdapter pagerAdapter;
    public DaoSession daoSession;
    public LocationUpdater locationPermission;
    public Double latitude;
    public Double longitude;
    public boolean hasFormId = false;

    public Location location;
    public int languageId;

    public LinearLayout headerLayout;
    public boolean isUpdate = false;

    /**
     * Maps a taxonomic group id to the display name of the website chosen for that group in the
     * preferences.
     */
    public final HashMap taxoWebsiteNames = new HashMap();

    /**
     * These ids are in the same order as previousItems. A species observed twice appears twice.
     */
    public ArrayList specieIds;//IDS OF THE SPECIES ALREADY SAVED
    /**
     * onRefresh sets this to true once at least one row exists and never sets it back to false;
     * isEnabled returns it.
     */
    public boolean hasSpecies = false;

    public final ErrorReporter errorLogger = ErrorReporter.getInstance();
    public final DecimalFormat quantityFormat = new DecimalFormat("#0.0");

    public TextView squareName;
    public boolean showSquare = false;
    public boolean isRealtime = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.info("Drareren", "SpecieIsPreviousFragmentActivity onCreate");

        // Get intent parameters
        intentExtras = getIntent().getExtras();

        // When the extras are missing, formId stays 0, hasFormId stays false and both mode flags
        // stay false.
        if( intentExtras != null ) {
            isUpdate = intentExtras.getBoolean("IS_UPDATE", false);
            isRealtime = intentExtras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false);

            formId = intentExtras.getLong("FORM_ID", 0);
            // A formId of 0 means no form was passed.
            if (formId != 0) {
                hasFormId = true;
            }
        }

        //Set up the backpress callback
        getOnBackPressedDispatcher().addCallback(
                this,
                new BackPressConfirmCallback(this)
        );

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get data related to the current Form
        try {
            // If the form does not exist, load returns null, and the next call throws; the catch
            // below reports it and leaves latitude and longitude null.
            daoSession = DaoSessionHelper.openSession(this, true);
            FormDao formDao = daoSession.getFormDao();
            Form form = formDao.load(formId);
            // update() writes the forced group back to the database before the session is
            // released.
            form.setId_taxo_group(1L);//Only taxonomic group 1 is used
            latitude = form.getLatitude();
            longitude = form.getLongitude();
            form.update();
        }
        catch (Exception e) {
            AppLog.error("Drareren", "Error " + this.getClass().getSimpleName() + " formId(" + formId + ") onCreate:" + e.getMessage());
            errorLogger.report(e);
        }
        finally {
            // This release runs on success and on failure, so the session opened above is never
            // left held.
            DaoSessionHelper.release();
        }

        // Inflate the main layout into a container frame
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        LayoutInflater.from(this).inflate(R.layout.activity_specie_is_previous, container);

        headerLayout = (LinearLayout) findViewById(R.id.header_is_previous_form);

        // Only special websites show the square-name header, so squareName stays null otherwise.
        showSquare = ObservationUtils.isSpecialWebsite(this);

        if (showSquare) {
            squareName = (TextView) findViewById(R.id.square_name);
        }

        // In realtime mode the location is tracked live, and onStart starts the updates. Otherwise
        // the header shows the square computed once from the form's stored coordinates.
        if (isRealtime){
            // Ask for SquareName and location permissions
            IndexedValueListener listener = new IndexedValueListener(this, 4);
            PermissionRequester permissionHelper = new PermissionRequester(this, R.string.home_permission_ask_position_title, R.string.map_permission_ask_position_message, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, "display_permission_dialog_location");
            locationPermission = new LocationUpdater(this, listener, permissionHelper);
        } else {
            // A zero coordinate counts as unset. For example, latitude 46.5 with longitude 0 shows
            // no header.
            if (latitude != null && longitude != null && latitude != 0 && longitude != 0 && showSquare && squareName != null){
                headerLayout.setVisibility(View.VISIBLE);
                String squareEastSwiss = Checks.formatSquareName(latitude, longitude);
                squareName.setText(squareEastSwiss);
            }
        }
    }

    //TOOL BAR + BUTTON MENU
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The realtime menu is filled in by FormMenuBuilder for this form. The other mode only
        // inflates the fixed menu that holds the validate actions.
        if (isRealtime){
            getMenuInflater().inflate(R.menu.activity_using_form, menu);

            FormMenuBuilder formMenuBuilder = new FormMenuBuilder(formId, this, 0L, isUpdate, true);
            formMenuBuilder.build(menu);
        } else {
            getMenuInflater().inflate(R.menu.activity_specie_form_is_previous, menu);
        }

        return true;
    }
    //END TOOL BAR + BUTTON MENU

    @Override
    public final void onPause() {
        super.onPause();
    }

    //MENU ACTIONS
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Leaving through the up arrow needs confirmation. The listener's second argument, 1
            // here and 0 in the empty-group dialog, selects its action.
            case android.R.id.home:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.home_confirmation)
                        .setMessage(R.string.home_areyousure_form_update)
                        .setPositiveButton(android.R.string.ok, new SpecieIsPreviousDialogClickListener(this, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;

            // Validate (save)
            case R.id.action_specie_form_is_previous_end:
            // Both the icon and the text version of the validate action go to FormNavigator, which
            // confirms the exit and closes the form.
            case R.id.action_specie_form_is_previous_end_txt:
                FormNavigator.confirmExitForm(this, 0L, formId, hasFormId, isUpdate, true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //END MENU ACTIONS

    @Override
    public final boolean isEnabled(){
        return hasSpecies;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If the permission was not granted we just do nothing
        boolean permissionGranted = true;
        // The flag stays true only when every result is granted. An empty grantResults array also
        // leaves it true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        // Three request codes lead to the same action: restarting location updates once access is
        // granted.
        if (requestCode == 304 && permissionGranted) {
            this.locationPermission.startUpdates();
        }
        if (requestCode == 306 && permissionGranted) {
            this.locationPermission.startUpdates();
        }
        if (requestCode == 305 && permissionGranted) {
            this.locationPermission.startUpdates();
        }
        // This request code shows the notification built from the intent extras, and only when the
        // permission was granted.
        if (requestCode == 43423 ){
            if (permissionGranted) {
                ObservationUtils.showNotification(this, intentExtras);
            }
        }
    }

    // Gets correspondent Specie(s) from the Taxonomic group selected into Pager
    // to Put into the Layout
    @Override
    public final void onResume() {
        super.onResume();
        // The build below runs only while no groups are loaded. When every group is filtered out,
        // the list stays empty, so each later resume rebuilds it and shows the no-group dialog
        // again.
        if (null == taxoGroups || taxoGroups.isEmpty()) {

            final ErrorReporter errorLogger = this.errorLogger;

            // This default only applies when the species-language preference is unset.
            final String defaultLanguage = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            try {
                daoSession = DaoSessionHelper.openSession(this, false);
                TaxoGroupDao taxoGroupDao = daoSession.getTaxoGroupDao();

                QueryBuilder<TaxoGroup> queryTaxoGroup = taxoGroupDao.queryBuilder();
                queryTaxoGroup.where(TaxoGroupDao.Properties.Id.eq(1L));// only taxonomic group 1
                queryTaxoGroup.orderAsc(TaxoGroupDao.Properties.Name);

                taxoGroups = queryTaxoGroup.list();

                languageId = Integer.parseInt(prefs.getString("preference_key_species_lang_1", defaultLanguage));
            } catch (IllegalStateException e) {
                AppLog.error("Drareren", "Error SpeciesFragment onCreate:" + e.getMessage());
                errorLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }

            //Drop the groups without a selected website
            for (int i = taxoGroups.size() - 1; i >= 0; i--) {
                final String taxoWebsiteId = prefs.getString("taxo_website_" + ((TaxoGroup) taxoGroups.get(i)).getId(), "0");
                if (taxoWebsiteId.equals("0")) {
                    taxoGroups.remove(i);
                }
            }

            for (Iterator groupIterator = taxoGroups.iterator(); groupIterator.hasNext(); ) {
                TaxoGroup taxoGroup = (TaxoGroup) groupIterator.next();
                // The user's position preference becomes each group's sequence, with 100 when it
                // is unset, before the sort below orders the groups.
                taxoGroup.setSequence(prefs.getInt("preference_key_species_position_" + taxoGroup.getId(), 100));
            }

            Collections.sort(taxoGroups, new SortComparator2(1));

            int[] icons = new int[taxoGroups.size()];

            // The drawable name comes from the group name, lower-cased with spaces turned into
            // underscores; "Water Birds" looks up taxo_group_water_birds. getIdentifier returns 0
            // when no such drawable exists.
            for (int i = 0; i < taxoGroups.size(); i++) {
                try {
                    icons[i] = MyApplication.appContext.getResources().getIdentifier("taxo_group_" + ((TaxoGroup) taxoGroups.get(i)).getName().toLowerCase().replace(" ", "_"), "drawable", MyApplication.appContext.getPackageName());
                } catch (Exception e) {
                    AppLog.error("Drareren", "Error SpeciesFragment generateIcon:" + e.getMessage());
                    ObservationUtils.logger.report(e);
                }
            }

            taxoGroupIcons = icons;
            try {
                daoSession = DaoSessionHelper.openSession(this, false);

                AbstractDao taxoWebsiteDao = this.daoSession.getTaxoWebsiteDao();
                AbstractDao websiteDao = this.daoSession.getWebsiteDao();

                // A TaxoWebsite row counts only when its website id equals the website id stored
                // in the preference for its group, so each group gets the name of its selected
                // site.
                Iterator it = taxoWebsiteDao.loadAll().iterator();

                while (it.hasNext()) {
                    TaxoWebsite taxoWebsite = (TaxoWebsite) it.next();

                    final String taxoWebsiteId = prefs.getString("taxo_website_" + taxoWebsite.getId_taxo_group(), "0");

                    // Only the website selected for this group
                    if (!taxoWebsiteId.equals("0") && taxoWebsiteId.equals(taxoWebsite.getId_website().toString())) {
                        Website website = (Website) websiteDao.load(taxoWebsite.getId_website());
                        if (website != null) {
                            // An empty country marks a site whose website_url field is a
                            // string-resource name. If no resource of that name exists, the raw
                            // field value is shown instead.
                            boolean siteNaturalist = website.getCountry().equals("");
                            if (siteNaturalist) {
                                // Load the website name from resources.
                                int resId = getResources().getIdentifier(website.getWebsite_url(), "string", getApplicationInfo().packageName);
                                String websiteName = ((resId == 0) ? website.getWebsite_url() : getString(resId));
                                this.taxoWebsiteNames.put(taxoWebsite.getId_taxo_group(), websiteName);
                            } else {
                                String[] url = website.getWebsite_url().split("http://www.|https://www.|http://|https://");
                                // get domain name
                                String domainName = "";
                                if (url.length > 1) {
                                    domainName = url[1];
                                } else {
                                    domainName = url[0];
                                }
                                // This always drops the last character, for example the trailing
                                // slash, so "example.org/" becomes "example.org".
                                domainName = domainName.substring(0, domainName.length() - 1);
                                this.taxoWebsiteNames.put(taxoWebsite.getId_taxo_group(), domainName);
                            }
                        }

                    }

                }
            } catch (IllegalStateException e) {
                AppLog.error("Drareren", "Error SpeciesFragment mapTaxoWebsiteName onCreate:" + e.getMessage());
                errorLogger.report(e);
            } finally {
                DaoSessionHelper.release();
            }

            // Search field
            searchEdit = (EditText) this.findViewById(R.id.specie_edittext_search);
            searchEdit.addTextChangedListener(this.searchWatcher);
            searchEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchEdit.requestFocus();

            // The transparent layer stays visible until onReset hides it.
            transparentLayer = this.findViewById(R.id.specie_is_previous_transparent_layer);
            transparentLayer.setVisibility(View.VISIBLE);

            Toolbar toolbar = (androidx.appcompat.widget.Toolbar) this.findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);

            if (this.getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.specie_title);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            //Create the pager adapter for the taxonomic groups
            pagerAdapter = new SpeciesPagerAdapter(this, this.getSupportFragmentManager());

            //Set up the ViewPager with the sections adapter.
            ViewPager pager = (ViewPagerFixed) this.findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);

            // This restores the tab of the group used last, found by id. The loop has no break, so
            // the last matching index wins.
            long taxo_group_id = prefs.getLong("last_taxonomic_id_used", 0);

            if (taxo_group_id != 0) {
                for (int i = 0; i < taxoGroups.size(); i++) {
                    if (((TaxoGroup) taxoGroups.get(i)).getId() == taxo_group_id) {
                        indicator.setCurrentItem(i);
                    }
                }
            }

            // With no group left, the dialog's OK action uses listener code 0.
            if (taxoGroups.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.no_taxo_selected)
                        .setPositiveButton(android.R.string.ok, new SpecieIsPreviousDialogClickListener(this, 0))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            // The saved-species list is filled only here and by later onRefresh calls from the
            // adapter side.
            onRefresh();
        }
    }


    @Override
    public final void onStart() {
        super.onStart();
        AppLog.debug("Drareren", "SpecieIsPreviousFragmentActivity onStart");
        // locationPermission exists only in realtime mode, so the other mode never starts updates.
        if (locationPermission != null) {
            locationPermission.startUpdates();
        }
    }

    @Override
    public final void onStop() {
        AppLog.debug("Drareren", "SpecieIsPreviousFragmentActivity onStop");
        if (locationPermission != null) {
            // Stop the location updates if they are running
            LocationClient locationClient = locationPermission.fusedClient;
            // Clearing started after removing the callback lets onStart register the updates again
            // on the next start.
            if (locationClient != null && locationPermission.started) {
                locationClient.removeLocationUpdates(locationPermission.locationCallback);
                locationPermission.started = false;
            }
        }
        super.onStop();
    }

    @Override
    public final void onRefresh() {
        // New lists on each call mean rows from an earlier refresh never pile up.
        this.previousItems = new ArrayList();
        this.specieIds = new ArrayList();

        try {
            daoSession = DaoSessionHelper.openSession(this, false);

            //Get data according to the current formId
            FormDao formDao = daoSession.getFormDao();
            AbstractDao specieDao = daoSession.getSpecieDao();

            ObservationDao observationDao = daoSession.getObservationDao();

            // A missing form throws here. The catch below reports it, and the screen shows an
            // empty list.
            Form form = (Form) formDao.load(formId);
            if (form == null) {
                throw new IllegalStateException("Form " + formId + " not found");
            }
            form.setId_taxo_group(1L);
            form.update();

            QueryBuilder qb = observationDao.queryBuilder();

            // Rows match the form's Id_form value, not the key used to load it. They must be
            // marked ready and name a species, since 0 means no species.
            qb.where(ObservationDao.Properties.Id_form.eq(form.getId_form()),
                    ObservationDao.Properties.Form_ready.eq(true),
                    ObservationDao.Properties.Id_specie.notEq(0));

            // Newest observations first
            qb.orderDesc(ObservationDao.Properties.Id);

            List<Observation> observations = qb.list();

            // Iterate throw observations to find corresponding specie
            for (Observation observation : observations) {

                HashMap outMap = new HashMap();

                Specie specie = (Specie) specieDao.load(observation.getId_specie());

                outMap.put("NAME", specie.getName(languageId));
                outMap.put("FAMILY", "");
                outMap.put("RARITY", String.valueOf(specie.getRarity()));
                outMap.put("CATEGORY", String.valueOf(specie.getCategory()));
                outMap.put("ID", String.valueOf(observation.getId()));

                String quantity = "";
                // A null or EXACT_VALUE code shows the plain number, so 3 gives "3", and 0 also
                // strikes the species out. NO_VALUE gives "x", ESTIMATION with 5 gives "~5",
                // MINIMUM with 5 gives "≥5", and any other code gives an empty string.
                if (null == observation.getEstimation_code() || observation.getEstimation_code().equals("EXACT_VALUE")) {
                    quantity += observation.getQuantity();
                    if( observation.getQuantity() == 0 )
                        outMap.put("STRIKE_SPECIE", true);
                }
                else {

                    if( observation.getEstimation_code().equals("NO_VALUE") )
                        quantity += "x";
                    else if( observation.getEstimation_code().equals("ESTIMATION") )
                        quantity += "~" + observation.getQuantity();
                    else if( observation.getEstimation_code().equals("MINIMUM") )
                        quantity += "\u2265" + observation.getQuantity();
                }

                outMap.put("QUANTITY", quantity);

                this.previousItems.add(outMap);

                this.specieIds.add(specie.getId());
            }
        } catch ( IllegalStateException e) {
            AppLog.error("Drareren", "Error SpeciesFragment onCreate:" + e.getMessage());
            errorLogger.report(e);
        } finally {
            DaoSessionHelper.release();
        }

        ListView lv = (ListView) this.findViewById(R.id.specie_is_previous_already_saved);

        String[] from = new String[] {"NAME", "QUANTITY"};
        int[] to = new int[] {R.id.listitem_specie_name, R.id.listitem_specie_quantity};

        if (!this.previousItems.isEmpty())
            hasSpecies = true;

        // The header uses the plural string for two or more rows and the singular one for exactly
        // one row. With no rows the header keeps its earlier visibility.
        if (this.previousItems.size() > 1) {
            headerLayout.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.nb_species);
            String formattedString = String.format(getString(R.string.nb_species_list_plural), (previousItems.size()));
            tv.setText(formattedString);
        } else {
            if (!this.previousItems.isEmpty()){
                headerLayout.setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.nb_species);
                String formattedString = String.format(getString(R.string.nb_species_list), (previousItems.size()));
                tv.setText(formattedString);
            }
        }


        // The adapter is created only once there is a row to show, so an empty first refresh
        // leaves it null and a later refresh with rows creates it.
        if (adapter == null) {
            if (!this.previousItems.isEmpty()) {
                //create an adapter
                adapter = new SavedSpeciesIsPreviousAdapter(this, this.previousItems, from, to, intentExtras);
                lv.setAdapter(adapter);
            }
        } else {
            // The adapter's own list is refilled in place, because previousItems is a new object
            // on each call and the adapter still holds its old reference.
            List items = this.adapter.items;
            items.clear();
            items.addAll(previousItems);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public final void onReset() {
        // Clearing the text also fires searchWatcher, which resets any filter that depends on the
        // search text.
        searchEdit.setText("");
        searchEdit.requestFocus();
        this.transparentLayer.setVisibility(View.GONE);
    }

    /**
     * This is an instance field initializer, so it runs at construction, before onCreate and the
     * onResume code that registers it. It holds a reference to this activity.
     */
    public final TextChangeListener searchWatcher = new TextChangeListener(this, 1);
}
