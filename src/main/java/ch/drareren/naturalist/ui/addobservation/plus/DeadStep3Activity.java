/*
 * Third step of the mortality cause selection: shows the step-2 item chosen for a cause and sets
 * up the detail spinners of its group. The cause comes from the DEAD_CAUSE code and its item index
 * from the EXTRA_DEAD_CAUSE_STEP_2_CARDINAL extra. That index is written onto the shared
 * MortalityCause constant before the group is resolved. The validate button is enabled here or
 * left to StepValidateListener, and its click goes to ActionClickListener with code 5.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.actions.ActionClickListener;
import app.listeners.StepValidateListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.DeadCauseType;
import ch.drareren.naturalist.util.DeathCauseGroup;
import ch.drareren.naturalist.util.MortalityCause;

public class DeadStep3Activity extends AppCompatActivity {
    public MortalityCause cause;
    public DeathCauseGroup category;

    public Bundle extras;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_dead_cause_step3);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_mortality_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        long id_observation = 0;
        int dead_cause = 0;
        int dead_cause_step2 = 0;
        long form_id = 0;
        boolean is_update = false;

        extras = getIntent().getExtras();
        if (extras != null) {
            id_observation = extras.getLong("OBSERVATION_ID");
            dead_cause = extras.getInt("DEAD_CAUSE", 0);
            dead_cause_step2 = extras.getInt("EXTRA_DEAD_CAUSE_STEP_2_CARDINAL", 0);
            is_update = extras.getBoolean("IS_UPDATE", false);
            form_id = extras.getLong("FORM_ID", 0L);
        }

        // Falls back to UNKNOWN when no cause matches
        cause = MortalityCause.UNKNOWN;
        MortalityCause possible_causes[] = MortalityCause.values();
        for (MortalityCause c : possible_causes) {
            if (c.code == dead_cause) {
                cause = c;
                break;
            }
        }

        // Must precede fromKey, since getValue reads the selected index to name the group; this
        // also changes the index seen by any other screen using the same constant.
        cause.selected = dead_cause_step2;
        category = DeathCauseGroup.fromKey(cause.getValue(this));

        final TextView title = (TextView) findViewById(R.id.plus_dead_cause_step3_title);
        final TypedArray listIcons = getResources().obtainTypedArray(cause.drawableResource);
        // The icon is taken from the cause's icon array at the step-2 index, falling back to
        // resource 0 when that entry has none.
        title.setCompoundDrawablesWithIntrinsicBounds(listIcons.getResourceId(dead_cause_step2, 0),0,0,0);

        findViewById(cause.titleResource).setVisibility(View.VISIBLE);
        title.setText(getResources().getStringArray(cause.arrayResource)[cause.selected]);

        // Only level-1 types have a spinner set up here; other levels are skipped.
        for (DeadCauseType t : category.causes) {
            switch(t.level) {
                case 1: {
                    int selection = 0;
                    Spinner s = findViewById(t.viewId);
                    String list[] = getResources().getStringArray(t.valuesId);
                    // Preselects the first empty entry of the values array; without one, selection
                    // stays 0 and the spinner keeps its default position.
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].equals("")) {
                            selection = i;
                            s.setSelection(selection);
                            break;
                        }
                    }

                    // Optional types hand the initial selection to StepValidateListener; any other
                    // level-1 type enables the validate button at once.
                    if (t.optional) {
                        s.setOnItemSelectedListener(new StepValidateListener(this, selection));
                    } else {
                        (findViewById(R.id.plus_dead_cause_step3_validate)).setEnabled(true);
                    }
                    break;
                }
            }
        }

        // Mark category name
        findViewById(category.titleRes).setVisibility(View.VISIBLE);

        // When the group has no optional type, nothing waits on a spinner, so validate is enabled
        // even for groups without level-1 types.
        boolean any_optional = false;
        for (DeadCauseType t : category.causes) {
            if (t.optional) {
                any_optional = true;
                break;
            }
        }
        if (!any_optional)
            (findViewById(R.id.plus_dead_cause_step3_validate)).setEnabled(true);

        (findViewById(R.id.plus_dead_cause_step3_validate)).setOnClickListener(new ActionClickListener(this, 5));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // close this activity and return to previous activity
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
