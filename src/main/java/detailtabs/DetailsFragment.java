/*
 * Reads the activity's intent extras once in onCreate and turns them into label-value strings
 * through addRow, which drops null and empty values. The rows list then backs a simple one-line
 * ArrayAdapter.
 */
package detailtabs;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import ch.drareren.naturalist.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The details page: one row "label: value" for each value of the observation that the extras
 * hold; empty values get no row.
 */
public class DetailsFragment extends ListFragment {
    public final ArrayList<String> rows = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        Date date = new Date(extras.getLong("TIMESTAMP"));
        // When NOTIME is true, only the date is shown in long form; otherwise the long date is
        // followed by a short time.
        addRow(R.string.datetime_title, extras.getBoolean("NOTIME") ? DateFormat.getDateInstance(DateFormat.LONG).format(date)
                : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date));
        addRow(R.string.protocol_place_title, extras.get("PLACE_NAME"));
        String estimation = extras.getString("ESTIMATION");
        // Prefixes the quantity by the estimation kind. For QUANTITY 12, ESTIMATION gives ~12,
        // MINIMUM gives ≥12 and any other kind gives 12, while NO_VALUE shows only x.
        addRow(R.string.number_title, "NO_VALUE".equals(estimation) ? "x"
                : ("ESTIMATION".equals(estimation) ? "~" : "MINIMUM".equals(estimation) ? "\u2265" : "") + extras.get("QUANTITY"));
        addRow(R.string.plus_atlas_title, extras.get("ATLAS_CODE"));
        addRow(R.string.plus_detail_title, extras.get("INDIVIDUAL_DETAILS"));
        addRow(R.string.plus_comment_title, extras.get("REMARK"));
        addRow(R.string.details_hidden_remark, extras.get("REMARK_HIDDEN"));
        addRow(R.string.details_observer, extras.get("EXTRA_OBSERVER_NAME"));
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    public void addRow(int labelId, Object value) {
        if (value != null && !value.toString().equals("")) {
            // The label is resolved from resources, so this needs the fragment to be attached to
            // an activity.
            rows.add(getString(labelId) + ": " + value);
        }
    }
}
