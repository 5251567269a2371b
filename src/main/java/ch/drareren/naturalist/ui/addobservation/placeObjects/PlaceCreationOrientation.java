/*
 * Lets the user set an orientation for a place under creation and stores it on that place's
 * database row. onCreate takes the place id from the launching intent's extras and attaches
 * listeners to the direction view and the next button. If there are no extras, it shows an error
 * toast and finishes instead. goToNext copies the direction view's current value onto the matching
 * Place row, then passes the id and the same extras to FormNavigator.openPlaceCreation. The up
 * button instead hands the id to FormNavigator.deleteCurrentPlace and returns home.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.actions.ActionClickListener;
import app.version.ServiceCallbacks;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.ui.addobservation.DirectionView;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.query.QueryBuilder;

import logging.AppLog;
import reporting.ErrorReporter;

/**
 * Implements the functionality of the Place Creation Orientation activity.
 */
public class PlaceCreationOrientation extends AppCompatActivity {
    public final ErrorReporter crashReporter = ErrorReporter.getInstance();

    /**
     * Matched against Id_unique_mobile when the row is loaded; stays null if the extras lack the
     * key.
     */
    public String placeId;
    public Bundle extras;
    public DirectionView directionView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_creation_orientation);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.place_creation_orientation_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Check the current intent
        extras = getIntent().getExtras();
        if (extras != null) {
            placeId = extras.getString("EXTRA_PLACE_ID");

            // The views are bound only in this branch, so directionView stays null when extras
            // were missing; the else branch finishes the activity for that case.
            directionView = findViewById(R.id.directionView);
            directionView.setDirectionListener(new ServiceCallbacks(this, 7));
            Button next = findViewById(R.id.next);
            next.setOnClickListener(new ActionClickListener(this, 4));
        } else {
            //something went wrong
            ObservationUtils.showToast(this, getString(R.string.home_textview_status_error));
            finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            AppLog.info("FieldApp", "PlaceCreationOrientation onOptionsItemSelected");
            // Leaving through the up button drops the unfinished place before returning home, and
            // the superclass still sees the item afterwards.
            FormNavigator.deleteCurrentPlace(this, placeId);
            FormNavigator.goToHome(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the chosen orientation of the place and continues to the next step.
     */
    public void goToNext(View view) {
        boolean success = true;
        Integer orientation = directionView.direction;

        try {
            PlaceDao placeDao = DaoSessionHelper.openSession(this, true).getPlaceDao();
            QueryBuilder<Place> qb = placeDao.queryBuilder();
            qb.where(PlaceDao.Properties.Id_unique_mobile.eq(placeId));
            // greenDAO's unique() gives null when no row matches, which becomes a failure toast
            // below; a thrown exception is caught and handled the same way.
            Place place = (Place) qb.unique();
            if (place != null) {
                place.setOrientation(orientation);
                placeDao.update(place);
            } else {
                success = false;
            }
        } catch (Exception e) {
            AppLog.error("FieldApp", "Error on saving orientation:" + e.getMessage());
            crashReporter.recordException(e);
            success = false;
        } finally {
            // Released in finally so the session is freed on success, on a missing row and after
            // an exception alike.
            DaoSessionHelper.release();
        }
        // Navigation happens only after the session is released, and only when the update actually
        // ran.
        if (success) {
            FormNavigator.openPlaceCreation(this, placeId, extras);
        } else {
            ObservationUtils.showToast(this, getString(R.string.home_textview_status_error));
        }
    }

}
