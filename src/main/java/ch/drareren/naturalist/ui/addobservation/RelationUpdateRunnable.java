/*
 * Applies one of three relation-panel updates to a TwoPanelsDetailFragment, chosen by the mode
 * given at construction. Mode 0 removes the observation id in value from the selection. Mode 1
 * makes value the other observation and highlights the stored relation between the selected and
 * other observations. Any other mode makes value the selected observation. Each branch adjusts the
 * fragment's selectedObsRelation and otherObsRelation, where "0" marks an empty slot, and then
 * refreshes, loads or resets panels depending on the activity's edit mode.
 */
package ch.drareren.naturalist.ui.addobservation;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelationUpdateRunnable implements Runnable {
    public final TwoPanelsDetailFragment fragment;
    /**
     * 0 removes a selection, 1 sets the other observation, and any other value sets the selected
     * one.
     */
    public final int mode;
    public final String value;

    public RelationUpdateRunnable(TwoPanelsDetailFragment fragment, String value, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int from = TwoPanelsDetailFragment.DEFAULT_STATE;
                TwoPanelsDetailFragment fragment = this.fragment;
                String selectedId = this.value;

                // Backgrounds are cleared first, even when value is in neither slot.
                fragment.clearRelationBackgrounds();

                // Example: with selected "12" and other "34", removing "12" promotes "34" to
                // selected and empties other. Removing "34" only empties other. Removing any other
                // id changes neither slot.
                if (fragment.selectedObsRelation.equals(selectedId)) {
                    if (!fragment.otherObsRelation.equals("0")) {
                        fragment.selectedObsRelation = fragment.otherObsRelation;
                        fragment.otherObsRelation = "0";
                    } else {
                        fragment.selectedObsRelation = "0";
                    }
                }

                else if (fragment.otherObsRelation.equals(selectedId)) {
                    fragment.otherObsRelation = "0";
                }

                // In update mode the remaining selection is reloaded; if both slots are empty,
                // nothing is loaded. In insert mode the panels are redrawn instead, and an edit
                // mode that is neither does nothing more.
                if (!fragment.selectedObsRelation.equals("0") && fragment.activity.editMode.equals("update")) {
                    fragment.loadObservation(fragment.selectedObsRelation);
                }

                if (fragment.activity.editMode.equals("insert")) {
                    fragment.refreshRelationPanel();
                    fragment.refreshPanels();
                }
                return;
            }
            case 1: {
                TwoPanelsDetailFragment fragment = this.fragment;
                fragment.otherObsRelation = this.value;

                fragment.resetEditPanels();
                fragment.showRelationBox();

                ch.drareren.naturalist.dao.Module module;

                try {
                    ModuleDao moduleDao = DaoSessionHelper.openSession(fragment.activity, true).getModuleDao();
                    QueryBuilder qb = moduleDao.queryBuilder();
                    // The relations module is found by the selected observation's id, and only the
                    // first match is read. Its json must be an array of objects carrying "to" and
                    // "rel".
                    qb.where(ModuleDao.Properties.Module_name.eq("relations"), ModuleDao.Properties.Id_observation.eq(fragment.selectedObsRelation));
                    List moduleList = qb.list();

                    if (!moduleList.isEmpty()) {
                        module = (ch.drareren.naturalist.dao.Module) moduleList.get(0);
                        String jsonString = module.getJson();
                        JSONArray relations = new JSONArray(jsonString);

                        // Only the first entry whose "to" equals the other id sets a highlight,
                        // and the loop then stops. If no entry matches, no relation button is
                        // highlighted.
                        for (int idx = 0; idx < relations.length(); idx++) {
                            JSONObject jsonObject = relations.getJSONObject(idx);
                            String to = jsonObject.getString("to");
                            String otherId = fragment.otherObsRelation;
                            if (to.equals(String.valueOf(otherId))) {
                                String relation = jsonObject.getString("rel");
                                byte val = -1;
                                int hash = relation.hashCode();

                                // Each hash test is confirmed by equals, so a string that only
                                // shares a hash keeps val at -1.
                                if (hash != -1006205393) {
                                    if (hash != 3083269) {
                                        if (hash == 3522662 && relation.equals("same")) {
                                            val = 2;
                                        }
                                    } else if (relation.equals("diff")) {
                                        val = 0;
                                    }
                                } else if (relation.equals("probable")) {
                                    val = 1;
                                }

                                // Any relation other than "same" or "probable" is shown as "diff"
                                switch (val) {
                                    case 2:
                                        fragment.rootView.findViewById(R.id.relation_same).setBackgroundResource(R.color.foreground1);
                                        break;
                                    case 1:
                                        fragment.rootView.findViewById(R.id.relation_probable).setBackgroundResource(R.color.foreground1);
                                        break;
                                    default:
                                        fragment.rootView.findViewById(R.id.relation_diff).setBackgroundResource(R.color.foreground1);
                                }
                                break;
                            }
                        }
                    }

                    // The pane closes only when the lookup and parsing succeed; after an error it
                    // stays open.
                    fragment.activity.slidingPanel.closePane();
                } catch (Exception e) {
                    AppLog.logError("Drareren", "Error updateRelationTo:" + e.getMessage());
                    fragment.logger.reportException(e);
                } finally {
                    DaoSessionHelper.release();
                }
                return;
            }
            default:
                // Sets the selected observation without touching otherObsRelation. Update mode
                // loads that observation. Otherwise the edit panels reset, the relation box shows
                // and the pane closes.
                TwoPanelsDetailFragment fragment = this.fragment;
                fragment.selectedObsRelation = this.value;

                if (fragment.activity.editMode.equals("update")) {
                    fragment.loadObservation(value);
                } else {
                    fragment.resetEditPanels();
                    fragment.showRelationBox();
                    fragment.activity.slidingPanel.closePane();
                }
        }
    }
}
