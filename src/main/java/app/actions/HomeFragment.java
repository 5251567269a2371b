/*
 * Shows one section of the home screen, chosen by homeFragmentType. It is shown as a plain
 * pull-to-refresh list, an expandable list for sections that show a map, or a list of finished
 * places for MINE_OBJECT_LOCAL. onCreate restores the section from saved state and measures the
 * screen. onCreateView picks the layout and wires listeners, then starts loading. Places are read
 * synchronously by loadPlaces; other sections load through an asynchronous HomeListTask. Adapters
 * are kept in fields, and updateEmptyView shows the scroll view holding the empty-state text when
 * the current adapter is missing or empty. The static accessors let outside code read and replace
 * these fields. Per-section timestamps live in the default SharedPreferences under keys derived
 * from the section.
 */
package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.adapters.HomeExpandableAdapter;
import app.adapters.HomeListAdapter;
import app.adapters.HomePlaceListAdapter;
import logging.AppLog;
import reporting.ErrorReporter;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class HomeFragment extends Fragment {
	/**
	 * Fallback timestamp returned when the current section has no preference key of its own.
	 */
	public static final int DEFAULT_FLAG 						= 0;

	public PullToRefreshListView listView;
	public PullToRefreshScrollView scrollView;
	public PullToRefreshExpandableListView expandableListView;

	public Button emptySyncButton;
	public TextView emptyTextView;

	/**
	 * Raw list of Observation objects; it stays null until loadObservations or a setter fills it.
	 */
	public List observations = null;
	public HomePlaceListAdapter placeAdapter;
	public HomeExpandableAdapter expandableAdapter;

	/**
	 * Parallel to observationViewIds: key i is bound to view id i, so both arrays must keep the
	 * same order and length.
	 */
	public final String[] observationKeys = { "QUANTITY", "SPECIE_NAME", "DATETIME", "PLACE", "OBSERVER"};
	public final int[] observationViewIds = { R.id.home_textview_quantity, R.id.home_textview_specie_name, R.id.home_textview_datetime, R.id.home_textview_place,R.id.home_textview_observer};
	public HomeListAdapter observationAdapter;

	/**
	 * Maps each finished place's id to its Place; it is replaced on every successful loadPlaces
	 * query.
	 */
	public HashMap placesById;
	public final String[] placeKeys = { "NAME"};
	public final int[] placeViewIds = { R.id.home_textview_place_name };

	/**
	 * Must be non-null before onCreateView, which dereferences it. onCreate only sets it from
	 * saved state, so on a first creation it has to be assigned beforehand.
	 */
	public DrawerSection homeFragmentType;
	public int screenWidth, screenHeight;
	public int selectedPosition;

	/**
	 * One-shot flag: updateEmptyView shows the post-synchronisation message for MINE_LOCAL once,
	 * then clears it.
	 */
	public boolean showSyncMessage = false;

	public final ErrorReporter errorReporter = ErrorReporter.getInstance();

	/**
	 * These static helpers give outside code read and write access to the fragment's list state
	 * without going through instance methods.
	 */
	public static void setExpandableAdapter(HomeFragment fragment, HomeExpandableAdapter adapter)
	{
		fragment.expandableAdapter = adapter;
	}

	public static List getObservations(HomeFragment fragment)
	{
		return fragment.observations;
	}

	public static void setObservations(HomeFragment fragment, ArrayList observations)
	{
		fragment.observations = observations;
	}

	public static void setObservationAdapter(HomeFragment fragment, HomeListAdapter adapter)
	{
		fragment.observationAdapter = adapter;
	}

	// Loads the finished observations, newest first, and flags those whose form is full
	public static void loadObservations(HomeFragment fragment, DaoSession daoSession)
	{
		AbstractDao observationDao = daoSession.getObservationDao();
		AbstractDao formDao = daoSession.getFormDao();
		QueryBuilder builder = observationDao.queryBuilder();
		WhereCondition finishedCondition = ObservationDao.Properties.Finished.eq(Boolean.TRUE);
		builder.where(finishedCondition);
		builder.orderDesc(ObservationDao.Properties.Id);
		fragment.observations = builder.list();
		// Forms whose is_full is null count as not full. For example, forms 3 (full) and 5 (null)
		// yield fullFormIds = [3].
		List forms = formDao.loadAll();
		ArrayList fullFormIds = new ArrayList<>();
		for (Form form : (List<Form>) forms) {
			if (form.getIs_full() != null && form.getIs_full()) {
				fullFormIds.add(form.getId_form());
			}
		}
		// Only sets the flag to true and never clears it. ArrayList.contains is linear, so the
		// cost grows with observations times full forms.
		for (int i = 0; i < fragment.observations.size(); i++) {
			if (fullFormIds.contains(((Observation) fragment.observations.get(i)).getId_form())) {
				((Observation) fragment.observations.get(i)).setFull_form(true);
			}
		}
	}

	public static String[] getObservationKeys(HomeFragment fragment)
	{
		return fragment.observationKeys;
	}

	public static int[] getObservationViewIds(HomeFragment fragment)
	{
		return fragment.observationViewIds;
	}

	public static int getScreenWidth(HomeFragment fragment)
	{
		return fragment.screenWidth;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// getSize is tried first, and older devices without it fall back to getWidth and
		// getHeight. Only the width is kept; screenHeight is not set here.
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		try {
			display.getSize(size);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		screenWidth = size.x;

		if (bundle != null) {
			if (bundle.containsKey("HomeFragment:homeFragmentType")) {
				// The saved int is used as a position in DrawerSection.values(), so the index
				// written in onSaveInstanceState must equal the constant's position in the enum.
				homeFragmentType = DrawerSection.values()[bundle.getInt("HomeFragment:homeFragmentType")];
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout;
		// MINE_OBJECT_LOCAL loads its places synchronously here; the listeners receive mode 0 to
		// tell this list apart from the others.
		if (homeFragmentType.equals(DrawerSection.MINE_OBJECT_LOCAL)) {
			layout = inflater.inflate(R.layout.activity_home_fragment, container, false);
			scrollView = (PullToRefreshScrollView) layout.findViewById(R.id.pull_refresh_scrollview);
			emptyTextView = (TextView) layout.findViewById(R.id.home_textview_empty);

			listView = (PullToRefreshListView) layout.findViewById(R.id.pull_to_refresh_listview);
			listView.setShowIndicator(true);

			// listView must be assigned before this call, because loadPlaces sets its adapter and
			// completes its refresh.
			loadPlaces();

			listView.setOnRefreshListener(new HomeRefreshListener(this, 0));

			listView.setOnItemClickListener(new HomeItemClickListener(this, 0));
		} else {
			// Sections that do not show a map use a flat list, with listener mode 1. Map sections
			// use the expandable layout, with refresh mode 2 and no item click listener.
			if (!homeFragmentType.showsMap) {
				layout = inflater.inflate(R.layout.activity_home_fragment, container, false);
				listView = (PullToRefreshListView) layout.findViewById(R.id.pull_to_refresh_listview);
				listView.setShowIndicator(true);

				listView.setOnRefreshListener(new HomeRefreshListener(this, 1));

				listView.setOnItemClickListener(new HomeItemClickListener(this, 1));
			} else { // Expandable list
				layout = inflater.inflate(R.layout.activity_home_fragment_expandable, container, false);
				expandableListView = (PullToRefreshExpandableListView) layout.findViewById(R.id.pull_to_refresh_listview_expandable);
				expandableListView.setShowIndicator(true);

				expandableListView.setOnRefreshListener(new HomeRefreshListener(this, 2));
			}            // End of expandable list

			emptyTextView = (TextView) layout.findViewById(R.id.home_textview_empty);

			// The sync button is looked up only for MINE_LOCAL, matching updateEmptyView, which
			// touches it only for that section.
			if (homeFragmentType.equals(DrawerSection.MINE_LOCAL)) {
				emptySyncButton = (Button) layout.findViewById(R.id.home_textview_empty_after_syncro_goto);
				emptySyncButton.setOnClickListener(new ActionClickListener(this, 0));
			}

			scrollView = (PullToRefreshScrollView) layout.findViewById(R.id.pull_refresh_scrollview);
			scrollView.setOnRefreshListener(new HomeRefreshListener(this, 3));

			// Starts the asynchronous load only while the fragment is attached, since the task
			// needs the activity.
			if (isAdded() && getActivity() != null) {
				new HomeListTask(this, getActivity(), 0).execute(homeFragmentType); // Load data from database
			}

		}

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Stores the section's index so that onCreate can restore it after recreation.
		bundle.putInt( "HomeFragment:homeFragmentType", homeFragmentType.index );
	}

	/**
	 * Object sections reload their places synchronously; every other section starts a new
	 * HomeListTask. Nothing happens while the fragment is detached.
	 */
	public final void refresh()
	{
		if (isAdded() && getActivity() != null) {
			if (homeFragmentType.isObjects) {
				loadPlaces();
			} else {
				new HomeListTask(this, getActivity(), 0).execute(homeFragmentType);
			}
		}
	}

	/**
	 * Each section reads its own key, for example AROUND reads last_data_around. Sections without
	 * a key, such as MINE_OBJECT_LOCAL, return DEFAULT_FLAG (0). requireContext throws if the
	 * fragment is not attached.
	 */
	public final Long getLastDataTime()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

		long lastRefreshTime = DEFAULT_FLAG;
		if (homeFragmentType.equals(DrawerSection.MINE_LOCAL)) {
			lastRefreshTime = sharedPreferences.getLong("last_data_mine_local", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.MINE)) {
			lastRefreshTime = sharedPreferences.getLong("last_data_mine", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.MINE_VERIF)) {
			lastRefreshTime = sharedPreferences.getLong("last_data_mine_verif", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.AROUND)) {
			lastRefreshTime = sharedPreferences.getLong("last_data_around", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.RARE)) {
			lastRefreshTime = sharedPreferences.getLong("last_data_rare", Long.parseLong("0"));
		}

		return lastRefreshTime;
	}

	/**
	 * Works like getLastDataTime but reads the last_refresh_obs_ keys from the given preferences.
	 * MINE_LOCAL has no key here, so it gets 0.
	 */
	public final Long getLastUpdate(SharedPreferences sharedPreferences) {
		long lastRefreshTime = DEFAULT_FLAG;
		if (homeFragmentType.equals(DrawerSection.MINE)) {
			lastRefreshTime = sharedPreferences.getLong("last_refresh_obs_mine", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.MINE_VERIF)) {
			lastRefreshTime = sharedPreferences.getLong("last_refresh_obs_mine_verif", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.AROUND)) {
			lastRefreshTime = sharedPreferences.getLong("last_refresh_obs_around", Long.parseLong("0"));
		}

		if (homeFragmentType.equals(DrawerSection.RARE)) {
			lastRefreshTime = sharedPreferences.getLong("last_refresh_obs_rare", Long.parseLong("0"));
		}

		return lastRefreshTime;
	}

	/**
	 * Writes only the key of the current section; sections without a key commit an empty edit.
	 * apply() persists asynchronously.
	 */
	public final void saveLastDataTime(long date)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();

		if (homeFragmentType.equals(DrawerSection.MINE_LOCAL)) {
			preferenceEditor.putLong("last_data_mine_local", date);
		}

		if (homeFragmentType.equals(DrawerSection.MINE)) {
			preferenceEditor.putLong("last_data_mine", date);
		}
		if (homeFragmentType.equals(DrawerSection.MINE_VERIF)) {
			preferenceEditor.putLong("last_data_mine_verif", date);
		}

		if (homeFragmentType.equals(DrawerSection.AROUND)) {
			preferenceEditor.putLong("last_data_around", date);
		}

		if (homeFragmentType.equals(DrawerSection.RARE)) {
			preferenceEditor.putLong("last_data_rare", date);
		}
		preferenceEditor.apply();
	}

	/**
	 * The scroll view carries the empty-state text, so it is hidden when the section's adapter has
	 * rows and shown when the adapter is null or empty. Object sections check placeAdapter, flat
	 * lists check observationAdapter, and map sections check the group count of expandableAdapter.
	 */
	public final void updateEmptyView()
	{
		if (homeFragmentType.isObjects) {
			if (placeAdapter != null && placeAdapter.getCount() > 0) {
				scrollView.setVisibility(View.GONE);
			} else {
				scrollView.setVisibility(View.VISIBLE);
			}
		} else {
			if (!homeFragmentType.showsMap) {
				if (observationAdapter != null && observationAdapter.getCount() > 0) {
					scrollView.setVisibility(View.GONE);
				} else {
					scrollView.setVisibility(View.VISIBLE);
					// For MINE_LOCAL, emptySyncButton was looked up in onCreateView, so it is
					// non-null here.
					if (homeFragmentType == DrawerSection.MINE_LOCAL) {
						if (showSyncMessage) {
							emptyTextView.setText(R.string.home_textview_empty_after_syncro);
							emptySyncButton.setVisibility(View.VISIBLE);
							showSyncMessage = false;
						} else {
							emptySyncButton.setVisibility(View.GONE);
						}
					}
				}
			} else {  // Expandable list
				if (expandableAdapter != null && expandableAdapter.getGroupCount() > 0) {
					scrollView.setVisibility(View.GONE);
				} else {
					scrollView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Runs the database query on the calling thread. Each finished place becomes a map holding ID
	 * and NAME for the adapter, and the Place itself goes into placesById.
	 */
	public final void loadPlaces()
	{
		FragmentActivity activity = getActivity();
		ArrayList result = new ArrayList();
		try {

			DaoSession daoSession = DaoSessionHelper.openSession(getActivity(),false);
			QueryBuilder<Place> qb = daoSession.getPlaceDao().queryBuilder();
			qb.where(PlaceDao.Properties.Finished.eq(true));
			List<Place> ps = qb.list();
			placesById = new HashMap();
			for (Place p : ps) {
				HashMap<String,Object> map = new HashMap<>();
				map.put("ID",p.getId());
				map.put("NAME",p.getName());
				placesById.put(p.getId(),p);
				result.add(map);
			}

		} catch (Exception e) {
			AppLog.error("FieldNotes", "Error in buildPlaceDisplayList:" + e.getMessage());
			errorReporter.report(e);
		} finally {
			DaoSessionHelper.release();
		}
		placeAdapter = new HomePlaceListAdapter(activity,result,this.placeKeys,this.placeViewIds);
		updateEmptyView();
		// onRefreshComplete ends the pull-to-refresh animation that HomeRefreshListener started.
		listView.setAdapter(placeAdapter);
		listView.onRefreshComplete();
	}
}
