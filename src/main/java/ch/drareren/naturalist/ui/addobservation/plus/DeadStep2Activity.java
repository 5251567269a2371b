/*
 * Second step of the mortality cause selection: lists the items of one top-level cause, identified
 * by the DEAD_CAUSE code, as clickable icon rows built from parallel label, value and icon arrays.
 * Each row gets a StepCardListener with its index. A non-empty preselect value auto-clicks the row
 * carrying that value. A RESULT_OK for request code 2 is forwarded unchanged to the caller, so
 * DeadActivity receives the final step's extras.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.listeners.StepCardListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.MortalityCause;

public class DeadStep2Activity extends AppCompatActivity {
    public TextView titleText;

    public LinearLayout container;
    public MortalityCause cause;
    public Bundle extras;

    /**
     * Value key of a row to auto-select; empty means none.
     */
    public String preselectedTag = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_dead_cause);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.plus_mortality_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        long id_observation = 0;
        int dead_cause = 0;
        long form_id = 0;
        boolean is_update = false;

        extras = getIntent().getExtras();
        if (extras != null) {
            id_observation = extras.getLong("OBSERVATION_ID");
            dead_cause = extras.getInt("DEAD_CAUSE", 0);
            is_update = extras.getBoolean("IS_UPDATE", false);
            form_id = extras.getLong("FORM_ID", 0L);
            preselectedTag = extras.getString("EXTRA_DEAD_CAUSE_PRESELECT_STEP_2", "");
        }

        // Falls back to UNKNOWN when no cause matches
        cause = MortalityCause.UNKNOWN;
        MortalityCause possible_causes[] = MortalityCause.values();
        for (MortalityCause c : possible_causes) {
            // DEAD_CAUSE is matched against each constant's code, as put by
            // DeadActivity.selectCause.
            if (c.code == dead_cause) {
                cause = c;
                break;
            }
        }

        container = (LinearLayout) findViewById(R.id.mortality_step_2_container);

        // Hide all cause titles.
        findViewById(R.id.mortality_cause_transport_title).setVisibility(View.GONE);
        findViewById(R.id.mortality_cause_indirect_destruction_title).setVisibility(View.GONE);
        findViewById(R.id.mortality_cause_intentional_destruction_title).setVisibility(View.GONE);
        findViewById(R.id.mortality_cause_natural_title).setVisibility(View.GONE);

        // Show our title.
        findViewById(cause.titleResource).setVisibility(View.VISIBLE);

        // The three arrays are read with the same index, so the values and icon arrays must be at
        // least as long as the label list.
        final String list[] = getResources().getStringArray(cause.arrayResource);
        final String listValues[] = getResources().getStringArray(cause.valuesResource);
        final TypedArray listIcons = getResources().obtainTypedArray(cause.drawableResource);

        for (int i = 0; i < list.length; i++) {
            TextView item = new TextView(this);
            // Tag "txt_" plus the item's stored value lets the preselection below find the row by
            // value rather than by position.
            item.setTag("txt_" + listValues[i]);
            item.setPadding(10, 10, 10, 10);
            item.setText(list[i]);
            item.setTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
            item.setCompoundDrawablesWithIntrinsicBounds(listIcons.getResourceId(i, -1), 0,0,0);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setCompoundDrawablePadding(30);

            // Rows are added in array order, so the index given to the listener is also the
            // position in all three arrays.
            item.setOnClickListener(new StepCardListener(this, i, 0));
            container.addView(item);
        }

        if (!preselectedTag.equals("")) {
            // Runs after every row is added so the lookup can succeed; an unmatched value finds
            // nothing and leaves the choice to the user.
            TextView t = container.findViewWithTag("txt_" + preselectedTag);
            if (t != null)
                t.performClick();
        }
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

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 is the request answered by the next step; any other code, or a cancel, leaves
        // this screen open.
        if (requestCode == 2)
        {
            if (resultCode == RESULT_OK) {
                Bundle result = data.getExtras();
                Intent returnIntent = new Intent();
                // Copies the result extras as they are, chaining the answer through to whoever
                // started this activity.
                returnIntent.putExtras(result);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }
}
