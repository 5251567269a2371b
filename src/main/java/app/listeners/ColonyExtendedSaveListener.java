/*
 * Runs when the save button of the extended colony form is pressed, in three passes. First it
 * reads every field from the activity, parses the filled numeric ones into ints and builds the
 * JSON. Then it checks the counts against each other, the total, the atlas code and the activity's
 * totalQuantity. Last it writes to the database through a DaoSessionHelper session. A parse
 * failure or any failed check shows an error dialog and writes nothing, and only a successful
 * write closes the activity.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.json.JSONObject;

import listeners.ClickListenerBase;
import reporting.ErrorReporter;
import logging.AppLog;

/**
 * Validates the colony form, then stores the counts as JSON in a "colony_extended" module row and
 * the total as the observation quantity.
 */
public final class ColonyExtendedSaveListener extends ClickListenerBase {
	/**
	 * The activity is the only state, and every value is read from it again on each click, so no
	 * input is kept between clicks.
	 */
	public ColonyExtendedSaveListener(ColonyExtendedActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSingleClick(View view) {
		ColonyExtendedActivity activity = this.activity;
		
		EditText couplesEdit = activity.couples;
		
		ErrorReporter logger = activity.logger;
		
		String couplesText = couplesEdit.getText().toString();
		String naturalNestsText = activity.naturalNests.getText().toString();
		boolean naturalNestsIsMin = activity.naturalNestsIsMin.isChecked();
		String naturalOccupText = activity.naturalOccupNests.getText().toString();
		String naturalOtherSpeciesText = activity.naturalOtherSpeciesNests.getText().toString();
		String naturalDestructedText = activity.naturalDestructedNests.getText().toString();
		String constructionText = activity.constructionNests.getText().toString();
		String artificialNestsText = activity.artificialNests.getText().toString();
		boolean artificialNestsIsMin = activity.artificialNestsIsMin.isChecked();
		String artificialOccupText = activity.artificialOccupNests.getText().toString();
		String artificialOtherSpeciesText = activity.artificialOtherSpeciesNests.getText().toString();
		String artificialDestructedText = activity.artificialDestructedNests.getText().toString();
		String totalText = activity.colonyNumberEdit.getText().toString();
		// Values go into the JSON as strings, for example 12 couples become "couples":"12", so
		// readers must parse them.
		JSONObject json = new JSONObject();
		// Each count defaults to 0, so a blank field counts as zero in every check below.
		int couples = 0;
		int naturalNests = 0;
		int naturalOccup = 0;
		int naturalOtherSpecies = 0;
		int naturalDestructed = 0;
		int construction = 0;
		int artificialNests = 0;
		int artificialOccup = 0;
		int artificialOtherSpecies = 0;
		int artificialDestructed = 0;
		int total = 0;
		boolean hasError;
		String message;
		String jsonText;
		
		try {
			// TextUtils.isDigitsOnly returns true for an empty string, so the empty check is what
			// keeps parseInt from throwing. Blank or non-digit fields stay 0 and are left out of
			// the JSON.
			if (!couplesText.equals("") && TextUtils.isDigitsOnly(couplesText)) {
				// A digit string too long for an int, such as "99999999999", makes parseInt throw.
				// That lands in the catch below and blocks the save.
				couples = Integer.parseInt(couplesText);
				// Storing the parsed value normalises the text, for example "007" is stored as
				// "7".
				json.put("couples", String.valueOf(couples));
			}
			if (!naturalNestsText.equals("") && TextUtils.isDigitsOnly(naturalNestsText)) {
				naturalNests = Integer.parseInt(naturalNestsText);
				json.put("nb_natural_nests", String.valueOf(naturalNests));
			}
			// The is_min flags are written as "1" only when checked and are absent otherwise.
			if (naturalNestsIsMin) {
				json.put("nb_natural_nests_is_min", "1");
			}
			if (!naturalOccupText.equals("") && TextUtils.isDigitsOnly(naturalOccupText)) {
				naturalOccup = Integer.parseInt(naturalOccupText);
				json.put("nb_natural_occup_nests", String.valueOf(naturalOccup));
			}
			if (!naturalOtherSpeciesText.equals("") && TextUtils.isDigitsOnly(naturalOtherSpeciesText)) {
				naturalOtherSpecies = Integer.parseInt(naturalOtherSpeciesText);
				json.put("nb_natural_other_species_nests", String.valueOf(naturalOtherSpecies));
			}
			if (!naturalDestructedText.equals("") && TextUtils.isDigitsOnly(naturalDestructedText)) {
				naturalDestructed = Integer.parseInt(naturalDestructedText);
				json.put("nb_natural_destructed_nests", String.valueOf(naturalDestructed));
			}
			if (!constructionText.equals("") && TextUtils.isDigitsOnly(constructionText)) {
				construction = Integer.parseInt(constructionText);
				json.put("nb_construction_nests", String.valueOf(construction));
			}
			if (!artificialNestsText.equals("") && TextUtils.isDigitsOnly(artificialNestsText)) {
				artificialNests = Integer.parseInt(artificialNestsText);
				json.put("nb_artificial_nests", String.valueOf(artificialNests));
			}
			// Both is_min flags are stored whether or not their nest count is filled.
			if (artificialNestsIsMin) {
				json.put("nb_artificial_nests_is_min", "1");
			}
			if (!artificialOccupText.equals("") && TextUtils.isDigitsOnly(artificialOccupText)) {
				artificialOccup = Integer.parseInt(artificialOccupText);
				json.put("nb_artificial_occup_nests", String.valueOf(artificialOccup));
			}
			if (!artificialOtherSpeciesText.equals("") && TextUtils.isDigitsOnly(artificialOtherSpeciesText)) {
				artificialOtherSpecies = Integer.parseInt(artificialOtherSpeciesText);
				json.put("nb_artificial_other_species_nests", String.valueOf(artificialOtherSpecies));
			}
			if (!artificialDestructedText.equals("") && TextUtils.isDigitsOnly(artificialDestructedText)) {
				artificialDestructed = Integer.parseInt(artificialDestructedText);
				json.put("nb_artificial_destructed_nests", String.valueOf(artificialDestructed));
			}
			// total is not put in the JSON; it is saved as the observation quantity instead.
			if (!totalText.equals("") && TextUtils.isDigitsOnly(totalText)) {
				// A blank or non-digit total stays 0. That fails the total checks below whenever
				// estimationCode is not NO_VALUE and any couple, any occupied nest or a positive
				// totalQuantity is present.
				total = Integer.parseInt(totalText);
			}
			jsonText = json.toString();
			hasError = false;
			message = "";
		} catch (Exception e) {
			AppLog.d("Drareren", "Error ColonyExtendedActivity:" + e.getMessage());
			logger.report(e);
			// The general error message stands alone, because the checks below run only when
			// parsing succeeded.
			message = activity.getString(R.string.login_dialog_general_error_message);
			hasError = true;
			jsonText = "";
		}
		
		// Every failed check appends its message, separated by a blank line. Any failure shows
		// them all in a dialog instead of saving.
		if (!hasError) {
			// Rejects the form when all ten counts are zero; message is still empty here, so no
			// separator is needed.
			if (couples + naturalNests + artificialNests + naturalOccup + artificialOccup + naturalOtherSpecies
					+ artificialOtherSpecies + naturalDestructed + artificialDestructed + construction == 0) {
				message = new StringBuilder().append(message)
						.append(activity.getString(R.string.plus_colony_ignore_if_empty)).toString();
				hasError = true;
			}
			// Occupied natural nests cannot exceed natural nests, for example 5 occupied out of 4
			// fails.
			if (naturalOccup > naturalNests) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_occupied_bigger_total_nest)).toString();
				hasError = true;
			}
			// The same rule applies to artificial nests, for example 3 occupied out of 2 fails.
			if (artificialOccup > artificialNests) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_occupied_bigger_total_nest_artificial))
						.toString();
				hasError = true;
			}
			// Checks against total are skipped when estimationCode is "NO_VALUE".
			if (!activity.estimationCode.equals("NO_VALUE") && naturalOccup + artificialOccup > total) {
				// For example, 4 natural and 3 artificial occupied nests against a total of 6
				// fail, because 7 > 6.
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_occupied_bigger_total_effectif)).toString();
				hasError = true;
			}
			// Each couple is two individuals, so 5 couples need a total of at least 10.
			if (!activity.estimationCode.equals("NO_VALUE") && 2 * couples > total) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_total_effectif_smaller_than_two_times_couple))
						.toString();
				hasError = true;
			}
			// Natural nests must cover the other four natural counts. For example, 10 nests with 6
			// occupied, 2 other species, 1 destroyed and 2 construction sum to 11 and fail.
			if (naturalNests < naturalOtherSpecies + naturalOccup + naturalDestructed + construction) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_nb_natural_nest_is_smaller_sum_natural_nests))
						.toString();
				hasError = true;
			}
			// Construction nests count only on the natural side, so artificial nests must cover
			// their own occupied, other-species and destroyed counts; 5 artificial nests against 3
			// + 2 + 1 fail.
			if (artificialNests < artificialOtherSpecies + artificialOccup + artificialDestructed) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_nb_artificial_nest_is_smaller_sum_artificial_nests)).toString();
				hasError = true;
			}
			// Any occupied nest, natural or artificial, needs an atlas code of at least 7, for
			// example code 6 with one occupied nest fails.
			if (naturalOccup + artificialOccup > 0 && 7 > activity.atlasCode.intValue()) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_atlas_code_is_smaller_than_7)).toString();
				hasError = true;
			}
			// The total may not fall below the activity's totalQuantity, for example a total of 8
			// with totalQuantity 10 fails.
			if (!activity.estimationCode.equals("NO_VALUE") && total < activity.totalQuantity) {
				message = new StringBuilder().append(message).append(hasError ? "\n\n" : "")
						.append(activity.getString(R.string.plus_colony_error_total_smaller_than_sum_detail)).toString();
				hasError = true;
			}
		}

		if (!hasError) {
			try {
				// The session is opened with true and always released in the finally, whether the
				// write succeeds or throws.
				DaoSession session = DaoSessionHelper.openSession(activity, true);
				ModuleDao moduleDao = session.getModuleDao();
				// A missing observation throws here; the catch logs and reports it.
				Observation observation = session.getObservationDao().load(activity.observationId);
				// The observation quantity is written first, so if a later step throws, that
				// update is already stored while the module row is not.
				observation.setQuantity(total);
				observation.update();
				ch.drareren.naturalist.dao.Module module = new ch.drareren.naturalist.dao.Module();
				QueryBuilder builder = moduleDao.queryBuilder();
				// The lookup matches both the module name and the observation id, so the reused
				// row belongs to this observation.
				builder.where(ModuleDao.Properties.Module_name.eq("colony_extended"),
						ModuleDao.Properties.Id_observation.eq(activity.observationId));
				// An empty list means the observation has no colony_extended row yet, and the new
				// Module is inserted.
				List list = builder.list();
				// Reusing the first existing row makes insertOrReplace overwrite it rather than
				// add a second one.
				if (!list.isEmpty()) {
					module = (ch.drareren.naturalist.dao.Module) list.get(0);
				}
				// The keys are set on a reused row as well, so a new row and an old one end in the
				// same state.
				module.setId_observation(activity.observationId);
				module.setModule_name("colony_extended");
				module.setJson(jsonText.equals("") ? "[]" : jsonText);
				moduleDao.insertOrReplace(module);
				// The activity closes with result -1 only after a successful write; on failure it
				// stays open.
				activity.setResult(-1);
				activity.finish();
			} catch (Exception e) {
				// The log line carries the observation id, so a failed save can be traced to its
				// row.
				AppLog.d("Drareren", "Error ColonyExtendedActivity observationId (" + activity.observationId
						+ ") findViewById:" + e.getMessage());
				logger.report(e);
				activity.getString(R.string.login_dialog_general_error_message);
			} finally {
				DaoSessionHelper.release();
			}
		} else {
			// The dialog only shows the collected messages, and the form stays as it is so it can
			// be corrected.
			new AlertDialog.Builder(activity).setTitle(R.string.login_dialog_general_error_title).setMessage(message)
					.create().show();
		}
	}
	
	// fields
	public final ColonyExtendedActivity activity;
}
