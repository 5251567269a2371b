/*
 * Runs one of several UI actions on a TwoPanelsDetailFragment, picked by the state passed at
 * construction. Most states only show or hide a single box in the fragment's rootView. State 1
 * reopens the species search, state 2 clears the species selection, map and count, and state 3
 * resets the map when selectedIndex is set. State 7 switches the activity into insert mode, and
 * any other state shows the quantity box.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.drareren.naturalist.R;

public final class PanelActionRunnable implements Runnable {
    public final int state;
    public final TwoPanelsDetailFragment fragment;

    public PanelActionRunnable(TwoPanelsDetailFragment twoPanelsDetailFragment, int i) {
        this.state = i;
        this.fragment = twoPanelsDetailFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TwoPanelsDetailFragment twoPanelsDetailFragment = this.fragment;
        switch (this.state) {
            case 0:
                twoPanelsDetailFragment.rootView.findViewById(R.id.quantity_box).setVisibility(View.GONE);
                return;
            case 1:
                int i = TwoPanelsDetailFragment.DEFAULT_STATE;
                twoPanelsDetailFragment.resetEditPanels();
                twoPanelsDetailFragment.refreshRelationPanel();
                // Clears the edit panels and redraws the relation panel, then shows the search box
                // with a bottom margin of 64 dp (unit 1 is TypedValue.COMPLEX_UNIT_DIP). The
                // margin is converted to pixels by the display density, for example 128 px at
                // density 2.
                View findViewById = twoPanelsDetailFragment.rootView.findViewById(R.id.search_box);
                findViewById.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) findViewById.getLayoutParams()).setMargins(0, 0, 0, (int) TypedValue.applyDimension(1, 64.0f, twoPanelsDetailFragment.getResources().getDisplayMetrics()));
                TwoPanelsActivity twoPanelsActivity = twoPanelsDetailFragment.activity;
                // In update mode only the species name label is emptied and hidden; in any other
                // mode the whole input is reset through resetInput.
                if (twoPanelsActivity.editMode.equals("update")) {
                    TextView textView = (TextView) twoPanelsDetailFragment.rootView.findViewById(R.id.specie_name_fragment);
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                } else {
                    twoPanelsDetailFragment.resetInput();
                }
                // Focus goes to the search field last, once the search box around it has been made
                // visible.
                twoPanelsDetailFragment.searchEditText.requestFocus();
                return;
            case 2:
                // Clears the checked row of the species list, resets the map and hides its pin
                // circle. It then puts the count back to 1 in both the text field and the quantity
                // field, so the two agree.
                twoPanelsDetailFragment.speciesFragment.getListView().clearChoices();
                twoPanelsDetailFragment.activity.mapFragment.resetMap();
                twoPanelsDetailFragment.activity.mapFragment.setPinCircleVisibility("hidden");
                ((EditText) twoPanelsDetailFragment.rootView.findViewById(R.id.two_panels_count)).setText("1");
                twoPanelsDetailFragment.quantity = 1;
                return;
            case 3:
                // The map is reset only when selectedIndex is not -1; otherwise this state does
                // nothing.
                if (twoPanelsDetailFragment.selectedIndex != -1) {
                    twoPanelsDetailFragment.activity.mapFragment.resetMap();
                    return;
                }
                return;
            case 4:
                twoPanelsDetailFragment.rootView.findViewById(R.id.detail_box).setVisibility(View.VISIBLE);
                return;
            case 5:
                twoPanelsDetailFragment.rootView.findViewById(R.id.detail_box).setVisibility(View.GONE);
                return;
            case 6:
                twoPanelsDetailFragment.rootView.findViewById(R.id.relation_box).setVisibility(View.GONE);
                return;
            case 7:
                // Switching to insert mode: editMode is set and editing can no longer be
                // cancelled, then the map and panels follow. Leaving an edit clears its state as
                // an insert does, once the mode is back to insert.
                twoPanelsDetailFragment.activity.slidingPanel.closePane();
                TwoPanelsActivity twoPanelsActivity2 = twoPanelsDetailFragment.activity;
                // The old mode must be read before the next line overwrites it, or the reset below
                // could never run.
                boolean wasUpdate = twoPanelsActivity2.editMode.equals("update");
                twoPanelsActivity2.editMode = "insert";
                twoPanelsActivity2.findViewById(R.id.cancel_edit_mode_button).setVisibility(View.GONE);
                twoPanelsDetailFragment.activity.mapFragment.setMapMode("insert");
                twoPanelsDetailFragment.setPanelsInsertMode();
                if (wasUpdate) {
                    // The relation id is set to "0" rather than emptied, because
                    // PanelDialogListener parses selectedObsRelation with Long.parseLong.
                    twoPanelsDetailFragment.selectedObsRelation = "0";
                    twoPanelsDetailFragment.resetInput();
                }
                return;
            default:
                // Any state outside 0 to 7 shows the quantity box, undoing what state 0 hides.
                twoPanelsDetailFragment.rootView.findViewById(R.id.quantity_box).setVisibility(View.VISIBLE);
                return;
        }
    }
}
