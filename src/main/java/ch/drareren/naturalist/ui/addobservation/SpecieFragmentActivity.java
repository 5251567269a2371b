/*
 * Lets the user pick a species for an observation. On the first resume it reads the launching
 * intent and loads taxonomic groups from the database. It narrows them by configured website, by a
 * strict protocol species filter and by project, then orders them and shows one pager tab per
 * group, with a search field, a shortcut fragment and, when a form is given, its progress counter.
 * The fields filled during that load are shared state read later by the options menu, the shortcut
 * spinner and the callbacks. The spinner lists the shortcut groups followed by four group actions;
 * picking an entry either switches the shortcut filter or opens the matching dialog. Each species
 * choice, from a shortcut or elsewhere, ends in ObservationUtils.saveObservation with the ids and
 * flags taken from the intent.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.adapters.GroupSelectionCallbacks;
import app.shortcut.ShortcutManager;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.dao.TaxoWebsite;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.ProgressCounter;
import ch.drareren.naturalist.util.ShortcutGroup;
import ch.drareren.naturalist.util.SortComparator2;
import ch.drareren.naturalist.util.ViewPagerFixed;
import reporting.ErrorReporter;
import logging.AppLog;
import menus.FormMenuBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class SpecieFragmentActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, GroupSelectionCallbacks {

	public TextView mTextViewSearch;

	public SpeciesPagerAdapter mSpeciesPagerAdapter;

	/**
	 * Form being filled, from the FORM_ID extra; 0 means no form and makes hasForm false.
	 */
	public long formId;

	/**
	 * Observation id from the intent, passed with isUpdate to saving, exit confirmation and the
	 * form menu.
	 */
	public long observationId;

	public boolean isUpdate = false;

	public Bundle extras;

	/**
	 * Groups shown as pager tabs after filtering and sorting; when this is null or empty, onResume
	 * runs the full load again.
	 */
	public List<TaxoGroup> taxoGroups;

	public ArrayList<ShortcutGroup> shortcutGroups = new ArrayList<>();

	/**
	 * Ids of the shown groups in tab order plus a trailing 0, used to fetch shortcut groups here
	 * and in setNewSelectedGroup.
	 */
	public ArrayList<Long> groupIds;

	/**
	 * Ids of groups holding at least one species from a strict protocol filter. It stays null when
	 * there is no form, no strict filter or the filter failed to load, and then no group is
	 * dropped because of it.
	 */
	public ArrayList<Long> filtered_groupIds;

	public Spinner spinner;

	public CheckableSpinnerAdapter spinnerAdapter;

	public ShortcutGroup currentSelectedGroup;

	public ShortcutManager shortcutHelper;

	public ShortcutFragment shortcutFragment;

	public SharedPreferences sharedPref;

	/**
	 * One drawable id per entry of taxoGroups from the latest load; being static, it is shared by
	 * all instances and replaced on each load.
	 */
	public static int[] taxoGroupIcons;

	/**
	 * Display name of the website configured for each taxonomic group, keyed by group id.
	 */
	public final HashMap<Long, String> mWebsiteMap = new HashMap<Long, String>();

    public final ErrorReporter mErrorReporter2 = ErrorReporter.getInstance();

	public boolean hasForm = false;

	public boolean hasTimeStop = false;

	/**
	 * Name of the form's first field protocol, or empty; it is the key for the last used shortcut
	 * group and the only name ever added to protocol_names_list.
	 */
	public String protocolname = "";

	// Protocol names passed to the shortcut group lookup
	public final ArrayList<String> protocol_names_list = new ArrayList<String>();

	public String emptyText = "";

	public boolean hasProject = false;
    /**
     * Together with projectIdWebsite this identifies the project; both must match in the lookup,
     * and both are read only when EXTRA_PROJECT_ID is present.
     */
    public String projectIdUniversal = "";
    public int projectIdWebsite = 0;

    /**
     * Set to this during the load and used as the context when shortcut groups are fetched again
     * in setNewSelectedGroup.
     */
    public SpecieFragmentActivity activity;

	/**
	 * Builds the whole screen. It is called from onResume, not onCreate, so a failed or empty load
	 * is repeated on every resume, and each repeat inflates the layout, replaces the shortcut
	 * fragment and shows the empty-list dialog again.
	 */
	public final void loadTaxoGroups() {

		// Load parent extras
		Intent intent = getIntent();

		extras = intent.getExtras();

		// Without extras every id stays 0 and every flag false, so the screen works as a plain
		// list with no form and no project.
		if (extras != null) {
			observationId = extras.getLong("OBSERVATION_ID");
			isUpdate = extras.getBoolean("IS_UPDATE", false);
			formId = extras.getLong("FORM_ID", 0);
			isSimultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);

			hasForm = formId != 0;
			hasTimeStop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);

            if(extras.containsKey("EXTRA_PROJECT_ID")) {
                hasProject = true;
                projectIdUniversal = extras.getString("EXTRA_PROJECT_ID");
                projectIdWebsite = extras.getInt("PROJECT_ID_WEBSITE");
            }
		}

		activity = this;

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		int last_taxo_used = 0;

		// One try covers all database work. An exception at any step is logged and reported and
		// skips the remaining filtering and website naming, while the finally still releases the
		// session.
		try
        {
			DaoSession session = DaoSessionHelper.openSession(this, false);

			TaxoGroupDao taxoGroupDao = session.getTaxoGroupDao();

			QueryBuilder<TaxoGroup> qb = taxoGroupDao.queryBuilder();
			qb.orderAsc(TaxoGroupDao.Properties.Name);
			taxoGroups = qb.list();

			if (hasForm)
            {
				// Only the first field protocol of the form is read.
				List<FieldProtocol> fieldProtocols = ObservationSaver.listFieldProtocols(this, this.formId);

				if(!fieldProtocols.isEmpty()) {

					String idList = "";

                    // Values are read in order, so a failure part way, for example a missing
                    // filter_strict key whose get returns null, leaves protocolname set but no
                    // strict filter and no preselected group.
                    try {
						ObjectMapper mapper = new ObjectMapper();

						String protocol_data = fieldProtocols.get(0).getJson_data();

                        idList = mapper.readTree(protocol_data).get("filter_id_species").textValue();
                        protocolname = fieldProtocols.get(0).getProtocol_name();

                        String filter_strict_full = mapper.readTree(protocol_data).get("filter_strict").textValue();
                        // Only the exact string "1" turns the strict filter on.
                        boolean filterStrict = filter_strict_full.equals("1");

                        if(idList != null && filterStrict) {
                            filtered_groupIds = new ArrayList<>();
                            List<String> speciesIdArgs = new ArrayList<>();
                            StringBuilder placeholders = new StringBuilder();
                            // Each non-blank token is parsed as a long, so one non-numeric id
                            // throws and drops the whole filter. For "12, 007,,30" the arguments
                            // become "12", "7", "30" and the placeholders "?,?,?".
                            for (String token : idList.split(",")) {
                                String trimmed = token.trim();
                                if (trimmed.isEmpty()) {
                                    continue;
                                }
                                speciesIdArgs.add(String.valueOf(Long.parseLong(trimmed)));
                                if (placeholders.length() > 0) {
                                    placeholders.append(",");
                                }
                                placeholders.append("?");
                            }
                            // Joins each group to its families and their species, so a group comes
                            // back once per matching species; the loop below keeps each id once.
                            List<TaxoGroup> filtered_taxoGroups = taxoGroupDao.queryRaw("LEFT JOIN mb_family f ON f.id_taxo_group = T._id LEFT JOIN mb_species s ON s.id_family = f._id WHERE s._id IN"+"("+placeholders+")", speciesIdArgs.toArray(new String[0]));
                            for(TaxoGroup group:filtered_taxoGroups) {
                                if(!filtered_groupIds.contains(group.getId())) {
                                    filtered_groupIds.add(group.getId());
                                }
                            }

                        }

						Form form = session.getFormDao().load(this.formId);
						JsonNode taxo_node = null;
						if(form != null) {
							taxo_node = mapper.readTree(protocol_data).get("taxo");

							JsonNode json_data_node = mapper.readTree(form.getProtocol_data());
							String place_type = json_data_node.get("protocol").get("place_type").textValue();

							// The form's place type chooses which key of the protocol's taxo node
							// names the group to preselect; any other place type leaves
							// last_taxo_used at 0.
							if (place_type.equals("subplace")) {
								last_taxo_used = Integer.parseInt(taxo_node.get("taxo_point").textValue());
							} else if (place_type.equals("transect")) {
								last_taxo_used = Integer.parseInt(taxo_node.get("taxo_transect").textValue());
							} else if (place_type.equals("polygone")) {
								last_taxo_used = Integer.parseInt(taxo_node.get("taxo_poly").textValue());
							}
						}
                    } catch (Exception e) {
                        AppLog.d("FieldObs", "Error SpeciesFragmentActivity filter ids (" + idList + "):" + e.getMessage());
                        mErrorReporter2.report(e);
                    }
				}
			}

			// Iterates from the end so a removal never shifts entries not yet visited. A group
			// whose taxo_website_<id> preference is missing or "0" has no website and is dropped
			// before the strict filter is even checked.
			for (int index = taxoGroups.size() - 1; index >= 0; index--) {

				// Specific case in which the website to synchronize with has disappeared from the list, or was never defined.. we simply remove it from the list
				if (sharedPref.getString("taxo_website_"+taxoGroups.get(index).getId(), "0").equals("0")) {
					taxoGroups.remove(index);
                } else if(filtered_groupIds != null) {
                    if(!filtered_groupIds.contains(taxoGroups.get(index).getId())) {
                        taxoGroups.remove(index);
                    }
                }
			}

			// When no project matches the id pair, the list stays as it is.
			if (hasProject) {

				QueryBuilder<Project> projectQb = session.getProjectDao().queryBuilder();
                projectQb.where(ProjectDao.Properties.Id_universal.eq(projectIdUniversal),
                        ProjectDao.Properties.Id_website.eq(projectIdWebsite));
                Project project = projectQb.unique();

				if (project != null) {

					// With a group set on the project only that one group can remain; otherwise
					// groups are kept when their configured website equals the project's website.
					if (project.getId_taxogroup() != null) {

						// filtering taxoGroups based on those associated to the current project
						for (int index = taxoGroups.size() - 1; index >= 0; index--)
							if (!taxoGroups.get(index).getId().equals(new Long(project.getId_taxogroup())))
								taxoGroups.remove(index);

					} else {

						for (int index = taxoGroups.size() - 1; index >= 0; index--)
							if (!sharedPref.getString("taxo_website_" + taxoGroups.get(index).getId(), "0").equals(project.getId_website().toString()))
								taxoGroups.remove(index);
					}
				}
			}

			// Sequence comes from the position preference, 100 when unset, and is set just before
			// sorting with SortComparator2(1).
			for(TaxoGroup taxoGroup: taxoGroups){
				taxoGroup.setSequence(sharedPref.getInt("preference_key_species_position_"+taxoGroup.getId(), 100));
			}

			Collections.sort(taxoGroups, new SortComparator2(1));


			AbstractDao taxoWebsiteDao = session.getTaxoWebsiteDao();
			AbstractDao websiteDao = session.getWebsiteDao();

			// A link counts only when its group's configured website is set and equals the link's
			// website; a later match for the same group overwrites the earlier name.
			for (Object obj : taxoWebsiteDao.loadAll()) {

				TaxoWebsite mTaxoWebsite = (TaxoWebsite) obj;
				
				// Load information only for selected taxonomic group
				if ((!sharedPref.getString("taxo_website_"+mTaxoWebsite.getId_taxo_group(), "0").equals("0")) &&
						(sharedPref.getString("taxo_website_"+mTaxoWebsite.getId_taxo_group(), "0").equals(mTaxoWebsite.getId_website().toString()))) {

					Website mWebsite = (Website) websiteDao.load(mTaxoWebsite.getId_website());

					if(mWebsite != null){
						String name = "";
						// Without a country, website_url is used as the name of a string resource,
						// falling back to the raw url when no such resource exists.
						if(mWebsite.getCountry().equals("")){
							int resId;

							resId = getResources().getIdentifier(mWebsite.getWebsite_url(),"string", getApplicationInfo().packageName);

							name = (resId == 0) ? mWebsite.getWebsite_url() : getString(resId);

						} else {
							String[] urlSplit = mWebsite.getWebsite_url().split("http://www.|https://www.|http://|https://");
							name = urlSplit.length > 1 ? urlSplit[1] : urlSplit[0];
							name = name.substring(0, name.length() - 1);
						}
						mWebsiteMap.put(mTaxoWebsite.getId_taxo_group(), name);
					}
				}
			}

		} catch(Exception e){
            AppLog.d("FieldObs", "Error SpeciesFragment mapTaxoWebsiteName onCreate:" + e.getMessage());
            mErrorReporter2.report(e);
		} finally
        {
            DaoSessionHelper.release();
        }

		// Icons are built after all filtering and sorting, so taxoGroupIcons[i] belongs to
		// taxoGroups.get(i). A group named "Land Snails" looks up drawable
		// "taxo_group_land_snails", and a missing drawable gives 0.
		taxoGroupIcons = new int[taxoGroups.size()];

		for(int i=0;i<taxoGroups.size();i++) {

			try {
				taxoGroupIcons[i] = getResources().getIdentifier("taxo_group_" + taxoGroups.get(i).getName().toLowerCase().replace(" ", "_"), "drawable", getPackageName());
			} catch(Exception e){

                AppLog.d("FieldObs", "Error SpeciesFragment generateIcon:" + e.getMessage());
                mErrorReporter2.report(e);
			}
		}

		// The layout is inflated into a fresh FrameLayout set as the content view.
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		LayoutInflater.from(this).inflate(R.layout.activity_specie, layout);

		// searchWatcher is a field initializer, so it already exists when it is registered here.
		mTextViewSearch = (TextView) findViewById(R.id.specie_edittext_search);
		mTextViewSearch.addTextChangedListener(searchWatcher);
		mTextViewSearch.setInputType(524288);
		mTextViewSearch.requestFocus();

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(R.string.specie_title);
		// Up navigation is offered only when there is no form.
		getSupportActionBar().setDisplayHomeAsUpEnabled(!hasForm);
		getSupportActionBar().setDisplayShowHomeEnabled(!hasForm);

		mSpeciesPagerAdapter = new SpeciesPagerAdapter(this, getSupportFragmentManager());

		ViewPagerFixed pager = (ViewPagerFixed) findViewById(R.id.pager);
		pager.setAdapter(mSpeciesPagerAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		// Set last used taxonomic group as the default one
		long last_tax_id = 0;

		last_tax_id = sharedPref.getLong("last_taxonomic_id_used", 0);

		// A group named by the protocol takes precedence, and the saved last_taxonomic_id_used
		// counts only when the protocol gave none. With last_taxo_used 0 and a saved id of 5, the
		// tab of group 5 is chosen.
		if (last_tax_id != 0 || last_taxo_used != 0) {
			
			for (int i=0;i<taxoGroups.size();i++) {
				if (((last_taxo_used == 0) && (taxoGroups.get(i).getId() == last_tax_id)) ||
						(taxoGroups.get(i).getId() == last_taxo_used)) {
					indicator.setCurrentItem(i);
				}
			}
		}

		// With no group left the user is told none is selected; OK hands over to
		// SpecieOptionsClickListener with code 0, and cancel just closes the dialog.
		if (taxoGroups.size() == 0) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_taxo_selected).setPositiveButton(android.R.string.ok,
					new SpecieOptionsClickListener(SpecieFragmentActivity.this, 0));

			alertDialog.setNegativeButton(android.R.string.cancel, null).create().show();
		}

		this.groupIds = new ArrayList<>();

		for (int i = 0; i < taxoGroups.size(); i++) {
			TaxoGroup taxoGroup = taxoGroups.get(i);
			groupIds.add(taxoGroup.getId());
		}

		// 0 is appended after the real group ids and passed with them to the shortcut lookup.
		groupIds.add(0L);

		shortcutHelper = new ShortcutManager(1);

		if(!protocolname.equals(""))
			protocol_names_list.add(protocolname);

		shortcutGroups = shortcutHelper.getShortcutGroups(this.groupIds, this,false, protocol_names_list);
		
		// Looks up the last used group with the protocol name, the same key onItemSelected passes
		// when saving a choice.
		currentSelectedGroup = shortcutHelper.findLastUsedGroup(sharedPref, shortcutGroups, protocolname);

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		shortcutFragment = new ShortcutFragment();

		// Only with a form does the fragment get the form id and the progress counter get restored
		// from the form's id_form, using a second session released in the finally.
		if(formId != 0) {
			shortcutFragment.protocolId = this.formId;
			try {
				QueryBuilder<Form> formQueryBuilder = DaoSessionHelper.openSession(this, false).getFormDao().queryBuilder();

				formQueryBuilder.where(FormDao.Properties.Id.eq(this.formId));

				Form form = formQueryBuilder.unique();
				if (form != null) {
					ProgressCounter progressBarHelp = new ProgressCounter(
							(LinearLayout) findViewById(R.id.time_notification_viewer),
							(ProgressBar) findViewById(R.id.progressBar),
							0, this,
							(TextView) findViewById(R.id.progressBarText),
							(TextView) findViewById(R.id.progressBarGoalText),
							(ImageView) findViewById(R.id.progressTimePause),
							form.getId_form());

					progressBarHelp.restoreCounter();
				}
			} catch (Exception e) {
                AppLog.d("FieldObs", "Error SpeciesFragment ProgressBarManager onCreate:" + e.getMessage());
                mErrorReporter2.report(e);
			} finally
            {
                DaoSessionHelper.release();
            }
		}

		// Replaces whatever fragment the container already holds, which matters when the load
		// repeats.
		ft.replace(R.id.shortcut_specie_fragment,shortcutFragment);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Reloads only when no groups are loaded, so a normal return to the screen keeps the pager
		// and shortcuts as they are.
		if(taxoGroups == null || taxoGroups.size() == 0) {

            loadTaxoGroups();

		}
	}

	@Override
	public final void onShortcutSelected(Long taxoId) {
		// Shortcut picks go through the same save path, tagged "selector".
		onSpeciesSelected(taxoId, "selector");
	}
	
	@Override
	public final void onShortcutDeleted() {
		// After a deletion the shortcuts are reloaded for the current filter and the shortcut
		// preferences are flagged through markPreferencesSync.
		shortcutFragment.loadShortcuts(false);
		
		shortcutHelper.markPreferencesSync(sharedPref);
	}
	
	@Override
	public final void onShortcutCreated() {
		shortcutFragment.loadShortcuts(false);
	}

	@Override
	public final void onSpeciesSelected(Long speciesId, String listType) {

		// listType is not passed on; saving uses only the ids and flags read from the intent.
		ObservationUtils.saveObservation(this, speciesId, observationId, formId, extras, hasTimeStop, isUpdate, hasForm);
	}

	@Override
	public final ShortcutGroup getCurrentSelectedGroup() {
		return currentSelectedGroup;
	}
	
	@Override
	  public final void setNewSelectedGroup(ShortcutGroup group) {
	    // Fetches the groups again with the same ids and protocol names, rebuilds the spinner and
	    // selects the entry whose id equals group.id; with no match the selection is left as the
	    // new adapter sets it.
	    shortcutGroups = shortcutHelper.getShortcutGroups(groupIds, activity, false, protocol_names_list);
	    populateGroupSpinner(spinner);
	    for(int i=0;i<shortcutGroups.size(); i++) {
	      ShortcutGroup sg = shortcutGroups.get(i);
	      if(sg.id.equals(group.id)) {
	        spinner.setSelection(i);
	        break;
	      }
	    }
	  }
	
	@Override
	public final List<String> getProtocolList() {
		return protocol_names_list;
	}
   
	@Override
	public final void onNothingSelected(AdapterView<?> parentView) {
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// Exit goes through FormNavigator's confirmation with the current ids and flags.
			FormNavigator.confirmExitForm(this, observationId, formId, hasForm, isUpdate, false);
			return (true);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * From the PROTOCOL_IS_SIMULTANEOUS_FORM extra and passed only to the form menu.
	 */
	public boolean isSimultaneousForm = false;

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		// Form actions are added only for a form without a time stop.
		if (hasForm && !hasTimeStop) {
			getMenuInflater().inflate(R.menu.activity_using_form, menu);

			FormMenuBuilder fmBuilder = new FormMenuBuilder(this.formId, this, this.observationId, this.isUpdate, isSimultaneousForm);
			fmBuilder.addItems(menu);
		}

		// shortcutGroups starts as an empty list, so the spinner is skipped when the menu is built
		// before any shortcut groups are loaded.
		if (!shortcutGroups.isEmpty()) {

			getMenuInflater().inflate(R.menu.android_shortcut_menu, menu);

			spinner = (Spinner) menu.findItem(R.id.shortcut_spinner).getActionView();
			spinner.setOnItemSelectedListener(this);

			shortcutFragment.filterKey = currentSelectedGroup.id;

			populateGroupSpinner(spinner);

			spinner.setSelection(currentGroupIndex());
		}

		return true;
	}

	/**
	 * Last position picked in the spinner, whether group or action; -1 until the first pick.
	 */
	public int selectedPosition = -1;

	@Override
	public final void onItemSelected(AdapterView<?> parentView, View childView, int position,
			long id) {
		this.selectedPosition = position;
		
		// Positions below the group count are groups: the choice is saved under the protocol name,
		// becomes the fragment's filter, and the shortcuts reload. Higher positions are the four
		// actions appended by populateGroupSpinner, so with 3 groups position 3 gives action 0 and
		// position 6 gives action 3.
		if(position < shortcutGroups.size()){
			currentSelectedGroup = shortcutGroups.get(position);
			shortcutHelper.saveLastUsedGroup(currentSelectedGroup, sharedPref, this.protocolname);
			shortcutFragment.filterKey = currentSelectedGroup.id;
			shortcutFragment.loadShortcuts(false);
		}
		else {
			
			// Entries after the groups are the group actions: 0 create, 1 rename, 2 rename reference, 3 delete
			switch (position - shortcutGroups.size()) {
			case 0:

				final AlertDialog.Builder lBuilder2 = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
				View promptView2 = getLayoutInflater().inflate(R.layout.species_shortcut_group, null);
				lBuilder2.setView(promptView2);
				lBuilder2.setTitle(getString(R.string.create_new_shortcut_group));
				final android.app.Dialog lDialog2 = lBuilder2.create();
				final EditText userInput2 = (EditText) promptView2.findViewById(R.id.shortcut_txt_grp);

				final Button btn2 = (Button) promptView2.findViewById(R.id.ok_shortcut_group);
				userInput2.requestFocus();

				// ActionClickListener receives the input field, the dialog and action code 0 as
				// the OK button's click handler.
				btn2.setOnClickListener(new ActionClickListener(this,userInput2,lDialog2,0));

				Window window2 = lDialog2.getWindow();
				// Places the dialog at the top of the window and asks for the keyboard to stay
				// visible while it is open.
				window2.getAttributes().gravity = Gravity.TOP;
				window2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				lDialog2.show();

				break;

			case 1:

				final AlertDialog.Builder lBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
				View promptView = getLayoutInflater().inflate(R.layout.species_shortcut_group, null);
				lBuilder.setView(promptView);
				lBuilder.setTitle(getString(R.string.create_new_shortcut_group));
				final android.app.Dialog lDialog = lBuilder.create();
				final EditText userInput = (EditText) promptView.findViewById(R.id.shortcut_txt_grp);
				// Action 1 opens the same dialog prefilled with the current group name and passes
				// code 1.
				userInput.setText(currentSelectedGroup.name);
				userInput.requestFocus();

				final Button btn = (Button) promptView.findViewById(R.id.ok_shortcut_group);

				btn.setOnClickListener(new ActionClickListener(this,userInput,lDialog,1));

				Window window = lDialog.getWindow();
				window.getAttributes().gravity = Gravity.TOP;
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				lDialog.show();
				break;

			case 3:
				
				// Deleting and renaming need an editable group; otherwise a toast is shown and the
				// spinner returns to the current group's entry, so the action does not stay as the
				// shown selection.
				if(currentSelectedGroup.editable == true) {

					new AlertDialog.Builder(SpecieFragmentActivity.this)
					.setTitle( R.string.home_confirmation )
					.setMessage(String.format(getString(R.string.shortcut_group_delete_confirm), currentSelectedGroup.name ))
					.setPositiveButton(android.R.string.ok,
							new SpecieOptionsClickListener(SpecieFragmentActivity.this, 2))
					.setNegativeButton(R.string.cancel,
							new SpecieOptionsClickListener(SpecieFragmentActivity.this, 1))
					.create().show();
				} else {
					ObservationUtils.showToast(this, getString(R.string.shortcut_to_deleted_is_not_editable));
					spinner.setSelection(currentGroupIndex());
				}
				break;
			case 2:
				if (currentSelectedGroup.editable == true) {
					final AlertDialog.Builder lBuilder4 = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
					View promptView4 = getLayoutInflater().inflate(R.layout.species_shortcut_group, null);
					lBuilder4.setView(promptView4);
					lBuilder4.setTitle(getString(R.string.rename_shortcut_group));
					final android.app.Dialog lDialog4 = lBuilder4.create();
					final Button btn4 = (Button) promptView4.findViewById(R.id.ok_shortcut_group);
					final EditText userInput4 = (EditText) promptView4.findViewById(R.id.shortcut_txt_grp);
					userInput4.setText(currentSelectedGroup.name);
					btn4.setOnClickListener(new ActionClickListener(this, userInput4, lDialog4, 2));

					Window window4 = lDialog4.getWindow();
					window4.getAttributes().gravity = Gravity.TOP;
					window4.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					lDialog4.show();
				} else {
					ObservationUtils.showToast(this, getString(R.string.shortcut_to_rename_is_not_editable));
					spinner.setSelection(currentGroupIndex());
				}

				break;
			}
		}

		// Runs after every pick so the adapter redraws its entries.
		spinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches by id with Objects.equals, which also handles null ids, and falls back to 0, the
	 * first group, when the current group is not in the list.
	 */
	public final int currentGroupIndex() {
		for (int i = 0; i < shortcutGroups.size(); i++) {
			if (Objects.equals(shortcutGroups.get(i).id, currentSelectedGroup.id))
				return i;
		}
		return 0;
	}

	/**
	 * Builds parallel name and icon lists: groups first with no icon, then the four actions from
	 * ChoiceMappings.prefix(4), each labelled from a resource and given a system menu icon by key.
	 * Null icons become 0 in the int array, and the adapter is recreated on each call and kept in
	 * spinnerAdapter for onItemSelected.
	 */
	public final void populateGroupSpinner(Spinner spin) {
		ArrayList<String> namesList = new ArrayList<String>();
		ArrayList<Integer> iconsList = new ArrayList<Integer>();


		for (ShortcutGroup shortcutGroup : shortcutGroups) {
			//Group name
			String name = shortcutGroup.name;
			namesList.add(name);
			//Icon
			iconsList.add(null);
		}

		for(int choice : ChoiceMappings.prefix(4)) {
			//Group name
			namesList.add(getResources().getString(ChoiceMappings.shortcutChoiceLabelRes(choice)));
			String key = ChoiceMappings.shortcutChoiceName(choice);

			//Icon
			if(key.equals("RENAME")){
				iconsList.add(android.R.drawable.ic_menu_rotate);
			} else if(key.equals("NEW")){
				iconsList.add(android.R.drawable.ic_menu_add);
			} else if(key.equals("SAVE")){
				iconsList.add(android.R.drawable.ic_menu_save);
			} else if(key.equals("DELETE")){
				iconsList.add(android.R.drawable.ic_menu_delete);
			} else {
				iconsList.add(null);
			}
		}

		String[] namesListAll = new String[namesList.size()];
		int pos = 0;
		for (String name : namesList){
			namesListAll[pos++] = name;
		}

		int[] iconsListAll = new int[iconsList.size()];

		int i = 0;

		for (Integer icon : iconsList)
			iconsListAll[i++] = icon == null ? 0 : icon;

		spinnerAdapter = new CheckableSpinnerAdapter(this, this, namesListAll, iconsListAll, 0);
		spinnerAdapter.notifyDataSetChanged();

		spin.setAdapter(spinnerAdapter);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Setup is left to onResume, which calls loadTaxoGroups.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Search text changes are handled by TextChangeListener, given this activity and code 0.
	 */
	public final TextChangeListener searchWatcher = new TextChangeListener(this, 0);
}
