/*
 * Handles home-screen events, with target as the object they act on. A drawer selection shows a
 * section or starts another screen from a HomeFragmentActivity. A tap on an observation row reads
 * the universal id stored as the parent list's tag and finds the matching observation in a
 * HomeExpandableAdapter. It then looks up that observation's taxonomic group through a short-lived
 * DAO session and puts every observation field into an intent that opens the details screen.
 */
package app.version;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.HomeExpandableAdapter;
import app.adapters.RecyclerItemCallback;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceScreenActivity;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.ui.statistics.StatisticsScreenActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.Marker;
import ch.drareren.naturalist.util.ObservationUtils;

import com.google.android.material.navigation.NavigationView;

import logging.AppLog;

import java.util.List;

/**
 * One class serves several callback roles. Each method casts target to the type it needs, so calling
 * a method whose type does not match target throws ClassCastException.
 */
public final class ServiceCallbacks implements NavigationView.OnNavigationItemSelectedListener, Marker, RecyclerItemCallback {
   public Object target;
   public int kind;

   public ServiceCallbacks(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The home drawer (kind 2): a section item shows its section, the other items open statistics,
    * settings or the terms or privacy page. The drawer closes after any choice.
    */
   @Override
   public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
      HomeFragmentActivity activity = (HomeFragmentActivity) target;
      int id = item.getItemId();
      // The loop does not stop at the first match, so every section tied to this menu id is shown.
      // An id tied to no section falls through to the checks below.
      for (DrawerSection section : DrawerSection.values()) {
         if (section.menuItemRes == id) {
            activity.displayFragment(section);
         }
      }
      // An id that matches nothing here still closes the drawer and returns true, so the selection
      // always counts as handled.
      if (id == R.id.nav_statistics) {
         activity.startActivity(new Intent(activity, StatisticsScreenActivity.class));
      } else if (id == R.id.nav_settings) {
         // Disconnect is offered only when nothing is left to send and no form is open.
         activity.startActivity(new Intent(activity, PreferenceScreenActivity.class).putExtra("NB_OBSERVATION", activity.unfinishedObservationCount)
               .putExtra("EXTRA_UNFINISHED_FORM", ObservationUtils.getUnfinishedForms(activity).size() > 0));

      } else if (id == R.id.nav_terms || id == R.id.nav_privacy) {
         // Passes true for the privacy page and false for the terms page.
         HomeFragmentActivity.showTermsOrPolicy(activity, id == R.id.nav_privacy);
      }
      activity.drawerLayout.closeDrawer(GravityCompat.START);
      return true;
   }

   @Override
   public void onItemClick(int position, View view0)
   {
      // The clicked row's parent must be a RecyclerView, or the cast throws ClassCastException. A
      // null tag makes the equals call below throw NullPointerException.
      RecyclerView view = (RecyclerView)view0.getParent();
      String id_univ_in = (String) view.getTag();
      AppLog.d("Drareren", id_univ_in);
      // This is a linear scan by universal id. If no observation matches, nothing happens.
      for (int i = 0;i<((HomeExpandableAdapter)target).observations.size();i++) {
         Observation observation = (Observation) ((HomeExpandableAdapter)target).observations.get(i);
         if (id_univ_in.equals(observation.getId_universal())) {
            AppLog.d("Drareren", id_univ_in);
            Intent intent = new Intent(((HomeExpandableAdapter)target).context, ShowAllDetailsFragmentActivity.class);
            intent.putExtra("OBSERVATION_ID", observation.getId());
            // This stays 0 if any step of the lookup fails, and that 0 is still sent as
            // TAXONOMIC_ID and used for the details text.
            long taxoGroupId = 0L;
            try
            {
               // The lookup goes from species to family to taxonomic group. Any exception along
               // the way is logged and not rethrown, so the screen still opens.
               DaoSession daoSession = DaoSessionHelper.openSession(((HomeExpandableAdapter)target).context,
                       false);
               long familyId = daoSession.getSpecieDao().load(observation.getId_specie()).getId_family();
               taxoGroupId = daoSession.getFamilyDao().load(familyId).getId_taxo_group();
            } catch (Exception ex) {
               AppLog.d("Drareren", "Error in addDialogOnObservations:" + ex.getMessage());
            } finally {
               // Runs on every path, so the session opened above is released even when a lookup
               // fails.
               DaoSessionHelper.release();
            }


            // Uses the same index i as the matched observation, so the image URLs belong to that
            // row.
            String imageUrls_in = ((HomeExpandableAdapter)target).imageUrlsOf(i);
            String details = "";
            List<ObservationDetail> observationDetails = null;
            try {
               observationDetails = ((Observation) ((HomeExpandableAdapter)target).observations.get(i)).getObservationDetail();
            } catch (Exception ex) {
               // details stay empty
            }
            // The group id is passed as text, so after a failed lookup the details are built with
            // "0".
            if (observationDetails != null) {
               details = ObservationUtils.getDetailListString(((HomeExpandableAdapter)target).context, String.valueOf(taxoGroupId), observationDetails);
            }

            // Marks the photo as already chosen and not local, with PHOTO_SOURCE holding this
            // row's URLs.
            intent.putExtra("EXTRA_PHOTO_SELECTED",true);
            intent.putExtra("PHOTO_LOCAL", false);
            intent.putExtra("PHOTO_SOURCE", imageUrls_in);

            intent.putExtra("INDIVIDUAL_DETAILS", details);

            intent.putExtra("SPECIE_ID", observation.getId_specie());
            intent.putExtra("TAXONOMIC_ID", taxoGroupId);

            intent.putExtra("LONGITUDE", observation.getLongitude());
            intent.putExtra("LATITUDE", observation.getLatitude());
            intent.putExtra("TIMESTAMP", observation.getObservated_at());
            intent.putExtra("NOTIME", observation.getNo_time());

            intent.putExtra("PLACE_NAME", observation.getPlace_name());
            intent.putExtra("LOC_PRECISION", observation.getLoc_precision());

            intent.putExtra("ESTIMATION", observation.getEstimation_code());
            intent.putExtra("QUANTITY", observation.getQuantity());

            intent.putExtra("REMARK", observation.getRemark());
            intent.putExtra("REMARK_HIDDEN", observation.getProtected_remark());

            intent.putExtra("ATLAS_CODE", observation.getAtlas_code());
            intent.putExtra("EXTRA_OBSERVER_NAME", observation.getObserver_name());
            intent.putExtra("EXTRA_OBSERVER_ID", observation.getId_observer());
            intent.putExtra("PROJECT", observation.getId_project());

            ((HomeExpandableAdapter)target).context.startActivity(intent);
            // Stopping after the first match means one tap opens at most one details screen.
            break;
         }
      }

   }

   /**
    * Long presses are accepted and do nothing.
    */
   @Override
   public void onItemLongClick()
   {
   }
}
