/*
 * Routes a tap on a list or grid row to one of several screens, chosen by the kind code given at
 * construction; that code fixes the type the target is cast to and how the tapped position or row
 * id is read. The family, species, taxonomic-group and single-site branches copy ids from the
 * tapped row into the target's extras and then hand the observation id and those extras to
 * FormNavigator.startNextFormActivity to advance the entry guide. The species and taxonomic-group
 * branches first write the choice to the stored observation or form through a database session,
 * released in a finally block whether the write succeeds or fails.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Family;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.ui.preferences.PreferenceSpecieSiteActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;
import ch.drareren.naturalist.util.ActionBarListActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import logging.AppLog;
import reporting.ErrorReporter;

public final class ItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Selects the branch in onItemClick: 0 family, 1 species, 2 taxonomic group, 3 protocol site,
	 * 4 shortcut grid, 5 species list, 6 preference taxon, 7 list activity.
	 */
	public final int kind;
	/**
	 * Cast according to kind, so a mismatched target and kind throw ClassCastException on the
	 * first tap.
	 */
	public final Object target;

	public ItemClickListener(final Object target, final int kind) {
		super();
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		switch (kind) {
			case 0:
				final LevelFamilyActivity familyActivity = (LevelFamilyActivity) target;
				// position indexes the activity's families list, so that list must be in the same
				// order as the rows shown.
				familyActivity.extras.putLong("FAMILY_ID", ((Family) familyActivity.families.get(position)).getId());
				// The taxonomic id chosen earlier is carried along with the family so the next
				// step receives both.
				familyActivity.extras.putLong("TAXONOMIC_ID", familyActivity.taxonomicId);

				ch.drareren.naturalist.util.FormNavigator.startNextFormActivity(familyActivity, familyActivity.observationId, familyActivity.extras);
				break;
			case 1:
				DaoSession session;

				try {
					session = DaoSessionHelper.openSession((LevelSpecieActivity) target, true);

					Observation currentObservation = session.getObservationDao().load(((LevelSpecieActivity) target).observationId);
					currentObservation.setId_specie(((Specie) ((LevelSpecieActivity) target).species.get(position)).getId());

					// Live entries that are not being edited take the moment of the species pick
					// as their observation time and clear no_time; edits keep the stored time.
					if ((currentObservation.getSource().equals("MOBILE_LIVE") || currentObservation.getSource().equals("MOBILE_FORM_LIVE")) && !((LevelSpecieActivity) target).isUpdate) {
						currentObservation.setObservated_at(new Date().getTime());
						currentObservation.setNo_time(false);
					}

					SharedPreferences localPreferences = PreferenceManager.getDefaultSharedPreferences((LevelSpecieActivity) target);
					// The display preference decides hiding: auto_hide_common hides only species
					// whose rarity is common or verycommon, auto_hide hides every observation, and
					// any other value, including the no_hide default, leaves it visible.
					String mobileDislay = localPreferences.getString("preference_key_hidden_display", "no_hide");

					// Reset first so an observation hidden before becomes visible again when the
					// current rule no longer hides it.
					currentObservation.setHidden(false);
					if (mobileDislay.equals("auto_hide_common")) {
						Specie specie = session.getSpecieDao().load(((Specie) ((LevelSpecieActivity) target).species.get(position)).getId());
						if (specie.getRarity().equals("common") || specie.getRarity().equals("verycommon")) {
							currentObservation.setHidden(true);
						}
					} else if (mobileDislay.equals("auto_hide")) {
						currentObservation.setHidden(true);
					}

					// Saved before navigating so the next form step reads the new species, time
					// and hidden flag.
					currentObservation.update();

					ch.drareren.naturalist.util.FormNavigator.startNextFormActivity((LevelSpecieActivity) target, ((LevelSpecieActivity) target).observationId, ((LevelSpecieActivity) target).extras);
				} catch (IllegalStateException e) {
					AppLog.d("Drareren", "Error level species onitemclick:" + e.getMessage());
					ErrorReporter.getInstance().recordException(e);
				} finally {
					DaoSessionHelper.release();
				}
				break;
			case 2:
				final LevelTaxonomicActivity taxonomicActivity = (LevelTaxonomicActivity) target;
				Long groupId = ((TaxoGroup) taxonomicActivity.taxoGroups.get(position)).getId();
				// Stored before branching so every path below passes the chosen group on to the
				// next step.
				taxonomicActivity.extras.putLong("TAXONOMIC_ID", groupId);
				if (taxonomicActivity.hasForm) {
					try {
						session = DaoSessionHelper.openSession((LevelTaxonomicActivity) target, false);
						Form form = session.getFormDao().load(((LevelTaxonomicActivity) target).formId);
						// With a nonzero taxoGroupId on the activity, picking any other group
						// means the choice does not match the form; a zero id skips this check.
						if (((LevelTaxonomicActivity) target).taxoGroupId != 0 && !((LevelTaxonomicActivity) target).taxoGroupId.equals(((TaxoGroup) taxonomicActivity.taxoGroups.get(position)).getId())) {
							//On ne change pas l'observation_id, mais on redémarre le guide de saisie en prenant soin de mettre le champ id_form à null
							String protocolMsg = taxonomicActivity.getString(R.string.specie_taxo_different_form);
							Observation currentObservation = session.getObservationDao().load(((LevelTaxonomicActivity) target).observationId);
							currentObservation.setId_form(null);
							// Besides leaving the form, the observation is turned back into a live
							// entry, so the guide restarts without form steps.
							currentObservation.setSource("MOBILE_LIVE");
							currentObservation.update();
							// Forms carrying protocol data get the forced-protocol message instead
							// of the plain mismatch message.
							if (form.getProtocol_data() != null) {
								protocolMsg = taxonomicActivity.getString(R.string.force_taxo_protocol);
							}
							ObservationUtils.showToast((LevelTaxonomicActivity) target, protocolMsg);
							ch.drareren.naturalist.util.FormNavigator.startNextFormActivity((LevelTaxonomicActivity) target, ((LevelTaxonomicActivity) target).observationId, ((LevelTaxonomicActivity) target).extras);
						} else {
							// A form whose group is 0 adopts the picked group and is saved before
							// moving on.
							if (form.getId_taxo_group() == 0) {
								form.setId_taxo_group(groupId);
								form.update();
							}
							ch.drareren.naturalist.util.FormNavigator.startNextFormActivity((LevelTaxonomicActivity) target, ((LevelTaxonomicActivity) target).observationId, ((LevelTaxonomicActivity) target).extras);
						}
					} catch (Exception e) {
						AppLog.d("Drareren", "Error taxonomic loadList:" + e.getMessage());
					} finally {
						DaoSessionHelper.release();
					}
				} else {
					ch.drareren.naturalist.util.FormNavigator.startNextFormActivity(taxonomicActivity, taxonomicActivity.observationId, taxonomicActivity.extras);
				}
				break;
			case 3:
				final ProtocolSiteActivity psa = (ProtocolSiteActivity) target;
				if (psa.showCheckbox) {
					LinearLayout next_site_simultaneous = (LinearLayout) psa.findViewById(R.id.next_group);
					// Toggles the tapped site's selected flag; the loop below then rebuilds the
					// button state and names from all rows.
					final boolean currentStatus = (boolean) ((HashMap) psa.siteItems.get(position)).get("selected");
					((HashMap) psa.siteItems.get(position)).put("selected", !currentStatus);
					psa.adapter.notifyDataSetChanged();
					boolean ok = false;
					StringBuilder actualSelection = new StringBuilder();
					// Any selected row enables the next button, even one without a site_name;
					// named ones are joined in list order, e.g. selecting A and C gives "A / C".
					for (HashMap node : psa.siteItems) {
						if ((boolean) node.get("selected")) {
							ok = true;
							String site_name = (String) node.get("site_name");
							if (site_name != null) {
								if (actualSelection.length() > 0) {
									actualSelection.append(" / ");
								}
								actualSelection.append(site_name);
							}
						}
					}
					psa.findViewById(R.id.next_site_simultaneous).setEnabled(ok);
					psa.extras.putString("EXTRA_PROTOCOL_IS_SIMULTANEOUS_NAME", actualSelection.toString());
				} else {
					// Without checkboxes a tap proceeds only when no site is preselected (empty
					// selectedSiteId) or the tapped site's universal id equals it; other rows
					// ignore the tap.
					if (psa.selectedSiteId.equals("") || ((Site) psa.sites.get(position)).getId_universal().equals(psa.selectedSiteId)) {
						psa.extras.putString("SITE_ID", ((Site) psa.sites.get(position)).getId_universal());
						psa.extras.putBoolean("PROTOCOL_SITE_SHOWN", true);
						psa.extras.putString("PROTOCOL_LOCAL_SITE_CODE", ((Site) psa.sites.get(position)).getLocal_site_code());
						psa.extras.putString("PROTOCOL_SITE_CODE", ((Site) psa.sites.get(position)).getSquare_number());
						// on passe directement à la suite (donc au niveau suivant)
						ch.drareren.naturalist.util.FormNavigator.startNextFormActivity(psa, psa.observationId, psa.extras);
					}
				}
				break;

			case 4:
				final ShortcutFragment fS = (ShortcutFragment) target;
				// speciesIds is filled in the same order as the names in the grid, so position
				// maps to the matching species.
				Long speciesId = (Long) fS.speciesIds.get(position);

				fS.speciesListener.onShortcutSelected(speciesId);
				break;
			case 5:
				((SpecieListFragment) target).listener.onSpeciesSelected(id, "selector");
				break;
			case 6:
				AppLog.t("Drareren", "PreferenceSpecieSiteActivity PreferenceSpecieSiteActivity click taxo " + id);

				PreferenceSpecieSiteActivity activity = (PreferenceSpecieSiteActivity) target;
				Intent intent = new Intent(activity, PreferenceSpeciesSiteSummaryActivity.class);
				// The row id goes out as a long extra, and the result comes back to the activity
				// under its requestCode.
				intent.putExtra("TAXONOMIC_ID", id);
				activity.startActivityForResult(intent, activity.requestCode);
				break;
			case 7: {
				ActionBarListActivity act = (ActionBarListActivity) target;
				ListView lst = (ListView) parent;
			}
			break;
		}
	}
}
