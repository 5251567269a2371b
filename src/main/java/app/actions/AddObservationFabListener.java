/*
 * Builds and shows the add-observation chooser dialog when the floating button is tapped. onClick
 * fills six position-aligned lists (titles, icons, descriptions, action keys, website ids,
 * taxo-group id lists). It starts with four or five fixed rows, then adds rows for the current
 * projects from ObservationUtils.getMenuProjects, then one row per distinct website/protocol pair
 * in the mb_site table. Rows whose taxo groups are not tied to that row's website in the
 * preferences are recorded by position in unclickable_items_list. The lists then feed a
 * MultiModeListAdapter and a HomeItemClickListener.
 */
package app.actions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LanguageCodes;
import app.adapters.MultiModeListAdapter;
import logging.AppLog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every list is rebuilt on each click, so one instance can serve repeated taps; the activity
 * supplies the preferences, the dialog field, the crash reporter and the helpers addProjectButtons
 * and getWebsiteUrl.
 */
public final class AddObservationFabListener implements View.OnClickListener {
    public final HomeFragmentActivity activity;
    /**
     * When true, a fifth fixed row with action key add_object is added to every list, so project
     * and protocol rows start at position 5 instead of 4.
     */
    public final boolean showCreateObject;

    public AddObservationFabListener(HomeFragmentActivity activity, boolean showCreateObject) {
        this.activity = activity;
        this.showCreateObject = showCreateObject;
    }

    /**
     * The dialog is created and stored in activity.dialog first, its list is filled afterwards,
     * and it is shown only at the end. Failures while reading projects or protocols are logged and
     * reported, and the dialog still opens with whatever rows were added before the failure.
     */
    @Override
    public final void onClick(View view) {
        long current_date;
        ArrayList<Project> menu_projects;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.fab_list_action, null);
        alertDialog.setView(dialogLayout);
        String title = activity.getString(R.string.menu_navigation_drawer_add_observation_title);
        alertDialog.setTitle(title);
        activity.dialog = alertDialog.create();

        // Titles
        ArrayList<String> titles = new ArrayList<>();
        titles.add(activity.getString(R.string.menu_navigation_drawer_add_observation));
        titles.add(activity.getString(R.string.menu_navigation_drawer_add_observation_previous));
        titles.add(activity.getString(R.string.menu_navigation_drawer_add_direct_form));
        titles.add(activity.getString(R.string.menu_navigation_drawer_add_previous_form));
        if (showCreateObject) {
            titles.add(activity.getString(R.string.menu_navigation_drawer_create_object));
        }

        // Icons
        ArrayList<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_action_add_direct_observation);
        icons.add(R.drawable.ic_action_add_previous_observation);
        icons.add(R.drawable.ic_action_add_direct_form);
        icons.add(R.drawable.ic_action_add_previous_form);
        if (showCreateObject) {
            icons.add(R.drawable.ic_action_object);
        }

        // Descriptions
        ArrayList<String> description = new ArrayList<>();
        description.add(activity.getString(R.string.menu_navigation_drawer_add_observation_desc));
        description.add(activity.getString(R.string.menu_navigation_drawer_add_observation_previous_desc));
        description.add(activity.getString(R.string.menu_navigation_drawer_add_direct_form_desc));
        description.add(activity.getString(R.string.menu_navigation_drawer_add_previous_form_desc));
        if (showCreateObject) {
            description.add(activity.getString(R.string.menu_navigation_drawer_create_object_desc));
        }

        // Action keys tell the click listener what a row does; fixed rows use literal keys,
        // project rows get keys built by addProjectButtons from a prefix, and protocol rows use
        // protocol_ plus the protocol name.
        ArrayList<String> actionList = new ArrayList<>();
        actionList.add("add_obs");
        actionList.add("add_previous_obs");
        actionList.add("add_form");
        actionList.add("add_previous_form");
        if (showCreateObject) {
            actionList.add("add_object");
        }

        // Website id per row, 0 for the fixed rows; project_ids_taxo_list holds taxo-group ids per
        // row (empty for fixed rows), and unclickable_items_list holds row positions rather than
        // ids.
        ArrayList<Integer> project_ids_list = new ArrayList<>();
        ArrayList<ArrayList<Integer>> project_ids_taxo_list = new ArrayList<>();
        ArrayList<Integer> unclickable_items_list = new ArrayList<>();
        project_ids_list.add(0);
        project_ids_list.add(0);
        project_ids_list.add(0);
        project_ids_list.add(0);
        if (showCreateObject) {
            project_ids_list.add(0);
        }
        project_ids_taxo_list.add(new ArrayList<>());
        project_ids_taxo_list.add(new ArrayList<>());
        project_ids_taxo_list.add(new ArrayList<>());
        project_ids_taxo_list.add(new ArrayList<>());
        if (showCreateObject) {
            project_ids_taxo_list.add(new ArrayList<>());
        }

        // Projects
        current_date = new Date().getTime();
        // Projects current at this millisecond timestamp; with none, no session is opened for this
        // part.
        menu_projects = ObservationUtils.getMenuProjects(activity, current_date);
        if (menu_projects.size() > 0) {
            DaoSession _session = null;
            try {
                _session = DaoSessionHelper.openSession(activity, false);
                // i != 0: project is outside the active site
                int i = 0;
                for (Iterator<Project> iterator = menu_projects.iterator(); iterator.hasNext(); ) {
                    Project project = iterator.next();
                    String label;
                    int rank;
                    // rank is the position the project's first row will take, because every list
                    // matches project_ids_list in size here; using rank + 1 for BOTH relies on
                    // each addProjectButtons call adding exactly one row.
                    rank = project_ids_list.size();
                    // With a null taxo group the key becomes taxo_website_null. The default -1
                    // matches no website id, and a non-numeric stored value throws
                    // NumberFormatException, which ends the whole project loop in the catch below.
                    String site_preference = activity.preferences.getString("taxo_website_" + project.getId_taxogroup(), "-1");
                    Integer current_site_id = Integer.parseInt(site_preference);
                    boolean found_in_preferences = false;
                    // Check if taxogroup of project is in active site
                    Integer taxogroup_id = project.getId_taxogroup();
                    if (taxogroup_id == null) {
                        // Search in preferences
                        List<TaxoGroup> taxo_groups = _session.getTaxoGroupDao().queryBuilder().list();
                        // Without a taxo group, the project counts as on the active site if any
                        // taxo group's stored website (default "0") equals the project's website
                        // id as text; the scan runs from the last group to the first and stops at
                        // the first match.
                        for (int i2 = taxo_groups.size() - 1; i2 >= 0; i2--) {
                            TaxoGroup taxo_group = taxo_groups.get(i2);
                            String site = activity.preferences.getString("taxo_website_" + taxo_group.getId(), "0");
                            if (site.equals(project.getId_website().toString())) {
                                found_in_preferences = true;
                                break;
                            }
                        }
                    }
                    // With a taxo group, i is 0 when its stored website equals the project's
                    // website; without one, i is 0 when the scan above found a match. Example:
                    // taxo_website_7 = "12" and a project with taxo group 7 on website 12 gives i
                    // = 0.
                    if ((project.getId_taxogroup() == null || current_site_id.equals(project.getId_website()))
                            && (project.getId_taxogroup() != null || found_in_preferences)) {
                        i = 0;
                    } else {
                        i = 1;
                    }

                    // Public projects outside the active site are not listed
                    boolean insert_project = true;
                    // True only when i != 0 and the project is public, so non-public projects
                    // outside the active site are still listed, as unclickable rows.
                    if ((i == 0 || project.getProject_is_public() != 0) && i != 0) {
                        insert_project = false;
                    }
                    if (!insert_project) {
                        continue;
                    }

                    // DAILY adds one list row (project_ prefix, list label), SIMPLE adds one
                    // observation row (proj_obs_ prefix, empty label), and BOTH adds both in that
                    // order; any other mode adds nothing. A null mode throws here and ends the
                    // loop.
                    String insert_mode = project.getInsert_mode();
                    if (insert_mode.equals("DAILY")) {
                        if (i != 0) {
                            unclickable_items_list.add(rank);
                        }
                        label = activity.getString(R.string.menu_navigation_drawer_add_project_list);
                        activity.addProjectButtons(_session, "project_", label, R.drawable.ic_plus_projects, project, titles, icons, description, actionList, project_ids_list, project_ids_taxo_list);
                    } else if (insert_mode.equals("BOTH")) {
                        if (i != 0) {
                            unclickable_items_list.add(rank);
                            unclickable_items_list.add(rank + 1);
                        }
                        activity.addProjectButtons(_session, "project_", activity.getString(R.string.menu_navigation_drawer_add_project_list), R.drawable.ic_plus_projects, project, titles, icons, description, actionList, project_ids_list, project_ids_taxo_list);
                        activity.addProjectButtons(_session, "proj_obs_", "", R.drawable.ic_plus_projects_obs, project, titles, icons, description, actionList, project_ids_list, project_ids_taxo_list);
                    } else {
                        if (insert_mode.equals("SIMPLE")) {
                            if (i != 0) {
                                unclickable_items_list.add(rank);
                            }
                            label = ("");
                            activity.addProjectButtons(_session, "proj_obs_", label, R.drawable.ic_plus_projects_obs, project, titles, icons, description, actionList, project_ids_list, project_ids_taxo_list);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.d("FieldApp", "initFloatingActionButton project " + e.getMessage());
                activity.crashReporter.report(e);
            } finally {
                // Runs on success and failure alike, before the protocol part below opens its own
                // session.
                DaoSessionHelper.release();
            }
        }

        // FieldProtocols
        Cursor cursor = null;
        try {
            DaoSession _session = DaoSessionHelper.openSession(activity, true);
            SQLiteDatabase db = DaoSessionHelper.getDatabase();
            // Each distinct website/protocol pair becomes one dialog row, whether or not a
            // matching FieldProtocol exists.
            cursor = db.rawQuery("SELECT ID_WEBSITE, PROTOCOL_NAME FROM mb_site GROUP BY ID_WEBSITE, PROTOCOL_NAME", null);
            // Protocol rows follow the project rows, so their positions start at the current row
            // count and rank advances once per pair.
            int rank = project_ids_list.size();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ObjectMapper mapper = new ObjectMapper();
                    do {
                        String rightTitle;
                        String id_website = cursor.getString(cursor.getColumnIndex("ID_WEBSITE"));
                        String protocol_name = cursor.getString(cursor.getColumnIndex("PROTOCOL_NAME"));
                        QueryBuilder<FieldProtocol> qb = _session.getFieldProtocolDao().queryBuilder();
                        // Only the first matching FieldProtocol is used. ID_WEBSITE is read as
                        // text and parsed, so a non-numeric value aborts the remaining pairs
                        // through the outer catch.
                        qb.where(FieldProtocolDao.Properties.Id_website.eq(Integer.parseInt(id_website)), new WhereCondition[]{FieldProtocolDao.Properties.Protocol_name.eq(protocol_name)});
                        List<FieldProtocol> resultList = qb.list();
                        // exists in database
                        if (resultList.size() > 0) {
                            FieldProtocol r = resultList.get(0);
                            String json = r.getJson_data();
                            try {
                                // Button label
                                rightTitle = protocol_name;
                                JsonNode fileNode = mapper.readTree(json);
                                JsonNode button_label_node = fileNode.get("button_label");
                                // The device language is mapped to a language id, and the second
                                // element of its LanguageCodes entry is upper-cased into a key of
                                // the form TEXT_XX. TEXT_ENGLISH is tried next; the protocol name
                                // stays when neither key exists or parsing fails.
                                if (button_label_node != null) {
                                    String locale = Locale.getDefault().getLanguage();
                                    int lang_id = Integer.parseInt(ObservationUtils.getLanguageId(locale));
                                    String[] lang_codes = (String[]) LanguageCodes.languageCodes.get(lang_id);
                                    JsonNode text_node = button_label_node.get("TEXT_" + lang_codes[1].toUpperCase());
                                    if (text_node != null) {
                                        rightTitle = text_node.textValue();
                                    } else {
                                        text_node = button_label_node.get("TEXT_ENGLISH");
                                        if (text_node != null) {
                                            rightTitle = text_node.textValue();
                                        }
                                    }
                                }
                            } catch (Exception e2) {
                                rightTitle = protocol_name;
                                AppLog.d("FieldApp", "button label error");
                                activity.crashReporter.report(e2);
                            }
                            // Taxo
                            try {
                                ArrayList<Integer> list_of_taxo = new ArrayList<>();
                                // Parsed again inside its own try, so an error in the label part
                                // does not skip this part. Up to three distinct non-zero ids come
                                // from taxo_point, taxo_transect and taxo_poly; for example,
                                // values "3", "3" and "0" give [3].
                                JsonNode taxoRoot = mapper.readTree(json).get("taxo");
                                if (taxoRoot != null) {
                                    JsonNode taxo_node = taxoRoot.get("taxo_point");
                                    // A non-text JSON value has a null textValue, so equals throws
                                    // and the catch below skips the taxo handling for this row.
                                    if (taxo_node != null && !taxo_node.textValue().equals("0")) {
                                        list_of_taxo.add(Integer.parseInt(taxo_node.textValue()));
                                    }
                                    taxo_node = taxoRoot.get("taxo_transect");
                                    if (taxo_node != null && !taxo_node.textValue().equals("0") && !(list_of_taxo.contains(Integer.parseInt(taxo_node.textValue())))) {
                                        list_of_taxo.add(Integer.parseInt(taxo_node.textValue()));
                                    }
                                    taxo_node = taxoRoot.get("taxo_poly");
                                    if (taxo_node != null && !taxo_node.textValue().equals("0") && !(list_of_taxo.contains(Integer.parseInt(taxo_node.textValue())))) {
                                        list_of_taxo.add(Integer.parseInt(taxo_node.textValue()));
                                    }
                                }
                                // Not clickable if any taxo group belongs to another site
                                boolean insert_button = true;
                                for (int i = 0; i < list_of_taxo.size(); i++) {
                                    // The stored website defaults to -1. Example: list [3],
                                    // taxo_website_3 = "12" and ID_WEBSITE "12" keep the row
                                    // clickable; an unset preference makes it unclickable.
                                    if (!Integer.valueOf(Integer.parseInt(activity.preferences.getString("taxo_website_" + list_of_taxo.get(i), "-1"))).equals(Integer.parseInt(id_website))) {
                                        insert_button = false;
                                    }
                                }
                                if (!insert_button) {
                                    unclickable_items_list.add(rank);
                                }
                                project_ids_taxo_list.add(list_of_taxo);
                            } catch (Exception e3) {
                                AppLog.d("FieldApp", "taxo protocol error");
                                activity.crashReporter.report(e3);
                            }
                        } else {
                            rightTitle = protocol_name;
                        }
                        // Appended for every pair, including those without a FieldProtocol or with
                        // label or taxo errors, so titles, icons, descriptions, actions and
                        // website ids stay aligned by position.
                        titles.add(rightTitle);
                        icons.add(R.drawable.ic_plus_protocol);
                        // The website address from getWebsiteUrl is appended in parentheses to the
                        // direct-form description.
                        String websiteName = " (" + activity.getWebsiteUrl(_session, id_website) + ")";
                        description.add(activity.getString(R.string.menu_navigation_drawer_add_direct_form_desc) + websiteName);
                        actionList.add("protocol_" + protocol_name);
                        project_ids_list.add(Integer.parseInt(id_website));
                        rank++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e4) {
            AppLog.d("FieldApp", "Error initFloatingActionButton:" + e4.getMessage());
            activity.crashReporter.report(e4);
        } finally {
            DaoSessionHelper.release();
        }

        ArrayList<HashMap<String, String>> url_list = new ArrayList<>();
        // Rows are read by index up to titles.size(), so description and icons must be at least as
        // long; the icon resource id is stored as a decimal string under the adapter's from key.
        for (int i = 0; i < titles.size(); i++) {
            HashMap<String, String> listItem = new HashMap<>();
            listItem.put("listview_title", titles.get(i));
            listItem.put("listview_description", (String) description.get(i));
            listItem.put("listview_image", Integer.toString(icons.get(i)));
            url_list.add(listItem);
        }

        String[] from = new String[]{"listview_image", "listview_title", "listview_description"};
        int[] to = new int[]{R.id.fab_item_image, R.id.fab_item_title, R.id.fab_item_description};
        // The same unclickable positions are handed both to the adapter and to the click listener.
        MultiModeListAdapter adapter = new MultiModeListAdapter(activity.getBaseContext(), url_list, from, to, unclickable_items_list);
        ListView fab_list = (ListView) dialogLayout.findViewById(R.id.fab_list);
        fab_list.setAdapter(adapter);
        // The click listener receives the action keys and website ids, which share positions with
        // the displayed rows.
        fab_list.setOnItemClickListener(new HomeItemClickListener(activity, actionList, project_ids_list, unclickable_items_list));
        activity.dialog.show();
    }
}
