/*
 * Validates the colony form when save is clicked and, if every check passes, stores the counts for
 * the activity's observation. The couples, nests and occupied-nests fields plus the minimum
 * checkbox go into a JSON object saved as the observation's "colony" module. The total field is
 * written to the observation's quantity instead. Failed checks are gathered into one message shown
 * in an error dialog, and the activity stays open; a successful save finishes it with RESULT_OK.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import listeners.ClickListenerBase;
import logging.AppLog;
import reporting.ErrorReporter;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.json.JSONObject;

public final class ColonySaveListener extends ClickListenerBase {
    private final ColonyActivity activity;

    public ColonySaveListener(ColonyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        ColonyActivity colonyActivity = this.activity;
        ErrorReporter reporter = colonyActivity.logger;
        String couplesText = colonyActivity.couplesField.getText().toString();
        String nestsText = colonyActivity.totalNestsField.getText().toString();
        boolean isMinimum = colonyActivity.minimumCheckBox.isChecked();
        String occupiedText = colonyActivity.occupiedNestsField.getText().toString();
        String totalText = colonyActivity.numberEditText.getText().toString();
        JSONObject jsonObject = new JSONObject();
        int couples = 0;
        int nests = 0;
        int occupiedNests = 0;
        int total = 0;
        boolean hasError;
        String json;
        String message;

        try {
            // Each field is parsed only if it is non-empty and all digits, so blank, negative or
            // spaced text leaves the count at 0 and its key out of the JSON. A digit string too
            // long for an int makes parseInt throw, which lands in the catch below.
            if (!couplesText.equals("") && TextUtils.isDigitsOnly(couplesText)) {
                couples = Integer.parseInt(couplesText);
                jsonObject.put("couples", String.valueOf(couples));
            }

            if (!nestsText.equals("") && TextUtils.isDigitsOnly(nestsText)) {
                nests = Integer.parseInt(nestsText);
                jsonObject.put("nests", String.valueOf(nests));
            }

            // "nests_is_min" is only written when the box is checked; an unchecked box adds no key
            // at all.
            if (isMinimum) {
                jsonObject.put("nests_is_min", "1");
            }

            if (!occupiedText.equals("") && TextUtils.isDigitsOnly(occupiedText)) {
                occupiedNests = Integer.parseInt(occupiedText);
                jsonObject.put("occupied_nests", String.valueOf(occupiedNests));
            }

            // The total is parsed but not put into the JSON; it is saved later as the
            // observation's quantity.
            if (!totalText.equals("") && TextUtils.isDigitsOnly(totalText)) {
                total = Integer.parseInt(totalText);
            }

            json = jsonObject.toString();
            hasError = false;
            message = "";
        } catch (Exception e) {
            // A parse or JSON failure sets hasError, so the checks below are skipped and the
            // dialog shows only the general error message.
            AppLog.d("Drareren", "Error ColonyActivity:" + e.getMessage());
            reporter.report(e);
            message = colonyActivity.getString(R.string.login_dialog_general_error_message);
            hasError = true;
            json = "";
        }

        // Each failed check appends its message to the previous ones, separated by a blank line,
        // and every failed check is reported at once rather than only the first.
        if (!hasError) {
            // If couples, nests and occupied nests are all 0, nothing worth saving was entered,
            // and the empty-form message is shown.
            if (couples + occupiedNests + nests == 0) {
                message = new StringBuilder(message).append(colonyActivity.getString(R.string.plus_colony_ignore_if_empty)).toString();
                hasError = true;
            }

            // Example: 5 occupied nests with 3 total nests fails here.
            if (occupiedNests > nests) {
                message = new StringBuilder(message).append(hasError ? "\n\n" : "")
                        .append(colonyActivity.getString(R.string.plus_colony_error_occupied_bigger_total_nest)).toString();
                hasError = true;
            }

            // The checks against the total only apply when estimationCode is not "NO_VALUE".
            if (!colonyActivity.estimationCode.equals("NO_VALUE") && occupiedNests > total) {
                message = new StringBuilder(message).append(hasError ? "\n\n" : "")
                        .append(colonyActivity.getString(R.string.plus_colony_error_occupied_bigger_total_effectif)).toString();
                hasError = true;
            }

            // Example: 4 couples and a total of 7 fails because 2 * 4 = 8 > 7; a total of 8
            // passes.
            if (!colonyActivity.estimationCode.equals("NO_VALUE") && 2 * couples > total) {
                message = new StringBuilder(message).append(hasError ? "\n\n" : "")
                        .append(colonyActivity.getString(R.string.plus_colony_error_total_effectif_smaller_than_two_times_couple)).toString();
                hasError = true;
            }

            // Occupied nests are only accepted when the activity's atlasCode is at least 7.
            if (occupiedNests > 0 && 7 > colonyActivity.atlasCode.intValue()) {
                message = new StringBuilder(message).append(hasError ? "\n\n" : "")
                        .append(colonyActivity.getString(R.string.plus_colony_error_atlas_code_is_smaller_than_7)).toString();
                hasError = true;
            }

            // The total may not be below the activity's totalQuantity.
            if (!colonyActivity.estimationCode.equals("NO_VALUE") && total < colonyActivity.totalQuantity) {
                message = new StringBuilder(message).append(hasError ? "\n\n" : "")
                        .append(colonyActivity.getString(R.string.plus_colony_error_total_smaller_than_sum_detail)).toString();
                hasError = true;
            }
        }

        if (!hasError) {
            try {
                DaoSession daoSession = DaoSessionHelper.openSession(colonyActivity, true);
                ModuleDao moduleDao = daoSession.getModuleDao();
                // The total is saved on the observation before the module, so a failure after this
                // step leaves the quantity already updated.
                Observation observation = daoSession.getObservationDao().load(colonyActivity.observationId);
                observation.setQuantity(total);
                observation.update();
                Module module = new Module();
                // An existing "colony" module for this observation is reused so insertOrReplace
                // overwrites it; otherwise the fresh Module is inserted as a new row.
                QueryBuilder queryBuilder = moduleDao.queryBuilder();
                queryBuilder.where(ModuleDao.Properties.Module_name.eq("colony"),
                        ModuleDao.Properties.Id_observation.eq(colonyActivity.observationId));
                List listModule = queryBuilder.list();
                if (!listModule.isEmpty()) {
                    module = (Module) listModule.get(0);
                }

                module.setId_observation(colonyActivity.observationId);
                module.setModule_name("colony");
                module.setJson(json.equals("") ? "[]" : json);
                // On this path json comes from the successful try block, so an empty form with
                // only valid values would store "{}".
                moduleDao.insertOrReplace(module);
                // -1 is Activity.RESULT_OK; finish only runs when the whole save succeeded.
                colonyActivity.setResult(-1);
                colonyActivity.finish();
            } catch (Exception e) {
                // A database failure is only logged and reported: no dialog is shown and the
                // activity stays open.
                AppLog.d("Drareren", "Error ColonyActivity observationId (" + colonyActivity.observationId + ") findViewById:" + e.getMessage());
                reporter.report(e);
                colonyActivity.getString(R.string.login_dialog_general_error_message);
            } finally {
                DaoSessionHelper.release();
            }
        } else {
            // The dialog shows the accumulated message, and the activity stays open so the user
            // can correct the fields.
            new AlertDialog.Builder(colonyActivity)
                    .setTitle(R.string.login_dialog_general_error_title)
                    .setMessage(message)
                    .create()
                    .show();
        }
    }
}
