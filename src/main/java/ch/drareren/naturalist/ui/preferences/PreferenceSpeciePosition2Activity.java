package ch.drareren.naturalist.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.FormNavigator;

import java.util.ArrayList;

import app.mapdownload.TaxoGroupPositionFragment;

import app.lists.TaxoGroupEntry;

import positions.CheckedChangeListener;

/*
 * Preference for the position of species with a fragment.
 */
public class PreferenceSpeciePosition2Activity extends AppCompatActivity {

    /**
     * Assigned in onCreate; onPause reads its preferences and listener, so it must exist before
     * the first pause.
     */
    public TaxoGroupPositionFragment speciePositionFragment;

    @Override
    public final void onBackPressed () {
        // The system back button navigates to the preferences, like the 'up' button
        FormNavigator.goToPreferences(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference_specie_choice2);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.preference_species_position_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        speciePositionFragment = new TaxoGroupPositionFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, speciePositionFragment).addToBackStack(null).commit();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                FormNavigator.goToPreferences(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden version of the onPause() function to access the sharedPreferences.
     * Stores the order of the list as species positions, once the user leaves the screen.
     */
    @Override
    public final void onPause(){

        SharedPreferences.Editor editor = speciePositionFragment.preferences.edit();
        CheckedChangeListener listener = speciePositionFragment.listener;

        // Ids of the taxonomic groups in the order of the list
        ArrayList<Long> listEntries = new ArrayList<>();
        for (TaxoGroupEntry entry : listener.entries) {
            listEntries.add(entry.id);
        }

        // Positions are zero-based list indices; for groups with ids 7, 3 and 12 in that order,
        // key "preference_key_species_position_7" gets 0, "_3" gets 1 and "_12" gets 2.
        int count = 0;
        for (Long entry : listEntries) {
            editor.putInt("preference_key_species_position_" + entry, count);
            count++;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // pausing does not wait on storage.
        editor.apply();

        // Positions are written before the superclass pause runs.
        super.onPause();
    }
}
