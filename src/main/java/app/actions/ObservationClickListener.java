/*
 * When a child row of the home list is tapped, offers an action menu for the matching observation.
 * The adapter's child id is stored in the fragment's screenHeight field and used as an index into
 * its observations list. Local observations get the local actions array. Server observations get
 * the server array, or the limited server array when the part of id_universal before the first "_"
 * is "0". The chosen item goes to ClickHandler kind 1 with the fragment.
 */
package app.actions;

import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;

public final class ObservationClickListener implements ExpandableListView.OnChildClickListener {
  public final HomeListTask task;

  public ObservationClickListener(HomeListTask task) {
    this.task = task;
  }

  @Override
  public final boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
    ((HomeFragment) task.target).screenHeight = (int) ((HomeFragment) task.target).expandableAdapter.getChildId(groupPosition, childPosition);
    // No menu is shown when the list is empty or the child id is past its end.
    if (((HomeFragment) task.target).observations.size() > 0 && ((HomeFragment) task.target).screenHeight < ((HomeFragment) task.target).observations.size()) {
      int serverItems = R.array.home_observation_server_array;
      if (((Observation) ((HomeFragment) task.target).observations.get(((HomeFragment) task.target).screenHeight)).getIs_server()
          && ((Observation) ((HomeFragment) task.target).observations.get(((HomeFragment) task.target).screenHeight)).getId_universal().split("_")[0].equals("0")) {
        serverItems = R.array.home_observation_limited_server_array;
      }
      // No dialog is built when the fragment is detached or its activity is finishing.
      if (((HomeFragment) task.target).getActivity() != null && !((HomeFragment) task.target).getActivity().isFinishing()) {
        new AlertDialog.Builder(((HomeFragment) task.target).getActivity()).setItems(!((Observation) ((HomeFragment) task.target).observations.get(((HomeFragment) task.target).screenHeight)).getIs_server() ? R.array.home_observation_local_array : serverItems, new ClickHandler(((HomeFragment) task.target), 1)).create().show();
      }
    }
    // Returning false reports the click as not handled to the ExpandableListView.
    return false;
  }
}
