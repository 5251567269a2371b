/*
 * Hosts the observation form's two panels, a detail fragment and a map fragment inside a sliding
 * panel layout, and passes events between them. onCreate reads the form and observation ids from
 * the intent extras, finds or restores both fragments, locks the orientation from the layout's tag
 * and sets up the toolbar, and later callbacks assume those fields are set. Back and home both
 * take the current observation id from the detail fragment and leave through
 * FormNavigator.runOnUi. Progress callbacks go to the map fragment, and onDestroy starts a
 * CleanupTask.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.MySlidingPanelLayout;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.ProgressListener;

import menus.FormMenuBuilder;

import reporting.ErrorReporter;

import app.mapdownload.CleanupTask;

import java.util.ArrayList;

public class TwoPanelsActivity extends AppCompatActivity implements ProgressListener {
    /**
     * Set in onCreate from the sliding panel's tag; true locks landscape and false locks portrait.
     */
    public boolean tabletLandscape = false;
    public MySlidingPanelLayout slidingPanel;
    public TwoPanelsDetailFragment detailFragment;
    public TwoPanelsMapFragment mapFragment;
    public PopupWindow popupWindow;
    /**
     * Kept from onCreateOptionsMenu so that TwoPanelsFocusListener can change its items later; it
     * is null until the menu is created.
     */
    public Menu optionsMenu;

    public long formId;
    public String editMode = "insert";
    public long observationId;
    public Bundle extras;
    public final ErrorReporter logger = ErrorReporter.getInstance();
    public long startTimeMillis = System.currentTimeMillis();
    public boolean hasChanged = false;

    /**
     * Always empty; passed as the message argument of each runOnUi call.
     */
    public final String pendingMessage = "";

    /**
     * Static, so a single list is shared by every instance of the activity.
     */
    public static final ArrayList optionsList = new ArrayList();

    public boolean simultaneousForm = false;

    // Immersive mode
    public boolean immersiveMode = false;

    public boolean enabled = true;

    // A first tap on the lock-screen overlay, waiting for the second one
    public boolean tapPending = false;
    public long lastTapTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();

        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutScrollListener(this, 0));

        // Without extras, formId and observationId stay 0 and simultaneousForm stays false.
        if (extras != null) {
            formId = extras.getLong("FORM_ID", 0);
            extras.getBoolean("EXTRA_FORM_RECORD_TRACE", false);
            observationId = extras.getLong("OBSERVATION_ID");
            simultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
        }

        setContentView(R.layout.activity_two_panels);

        // After a recreation the fragments are looked up under the keys written by
        // onSaveInstanceState; on a first start they are taken from the layout by id.
        if (savedInstanceState != null) {
            detailFragment = (TwoPanelsDetailFragment) getSupportFragmentManager().getFragment(savedInstanceState, "detailFragment");
            mapFragment = (TwoPanelsMapFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mapFragment");
        } else {
            detailFragment = (TwoPanelsDetailFragment) getSupportFragmentManager().findFragmentById(R.id.twoPanelsDetailFragment);
            mapFragment = (TwoPanelsMapFragment) getSupportFragmentManager().findFragmentById(R.id.twoPanelsMapFragment);
        }

        slidingPanel = (MySlidingPanelLayout) findViewById(R.id.two_panels_layout);

        // Only the exact tag tablet-landscape selects landscape; any other tag value gives
        // portrait.
        if (slidingPanel.getTag().equals("tablet-landscape")) {
            tabletLandscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            tabletLandscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        slidingPanel.setPanelSlideListener(new PanelSlideListener(this));

        slidingPanel.closePane();

        Toolbar toolbar = findViewById(R.id.tool_bar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so the title
        // and home settings below depend on this order.
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.map_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        ObservationUtils.requestNotificationPermission(this, extras);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Set the header
        String siteName = mapFragment.getSiteName();

        // An empty or null site name leaves the subtitle unchanged.
        if (siteName != null && !siteName.equals("")) {
            getSupportActionBar().setSubtitle(siteName);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only fragments that are still added get saved, and these keys must match the ones read
        // back in onCreate.
        if (detailFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "detailFragment", detailFragment);
        }

        if (mapFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "mapFragment", mapFragment);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_using_form, menu);

        new FormMenuBuilder(formId, this, observationId, false, Boolean.valueOf(simultaneousForm)).populate(menu);

        this.optionsMenu = menu;

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The detail fragment's current id replaces the one read from the extras before
            // navigating.
            observationId = detailFragment.getCurrentObservationId();

            FormNavigator.runOnUi(0, observationId, this, Boolean.FALSE, pendingMessage);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // When the detail fragment reports that it stepped back within its search panel, the press
        // ends there; super is not called, so back never closes the activity directly.
        if (!detailFragment.goneBackOnSearchPanel()) {
            observationId = detailFragment.getCurrentObservationId();

            FormNavigator.runOnUi(0, observationId, this, Boolean.FALSE, pendingMessage);
        }
    }

    @Override
    public final void onDestroy() {
        // The cleanup task is started before super.onDestroy, with an empty argument array.
        new CleanupTask(this, 0).execute(new String[0]);
        super.onDestroy();
    }

    public final TwoPanelsDetailFragment getDetailFragment() {
        return detailFragment;
    }

    public final void applyMapPrecision(String value) {
        mapFragment.setMapPrecision(value);
    }

    @Override
    public final void onProgress(int progress) {
        // Progress values from the ProgressListener pass straight to the map fragment, and
        // onFinished below has it rebuild its list.
        mapFragment.afterElementDeleted(progress);
    }

    @Override
    public final void onFinished() {
        mapFragment.buildListView();
    }
}
