/*
 * Reads the two number fields and the minimum checkbox of the nest screen. It writes the total to
 * the observation and a small JSON object to the observation's colony module, then finishes with
 * result -1. All of this runs in one writable session that is released in finally. An exception is
 * logged and reported and leaves the screen open, while anything already written before it stays
 * written.
 */
package listeners;

import android.text.TextUtils;
import android.view.View;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.NestActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import java.util.List;

import org.json.JSONObject;

import logging.AppLog;

/**
 * Next button of the nest screen: stores the nest count (and its minimum flag) as the
 * observation's "colony" module, as the colony screen does, and the total as its quantity; then
 * closes the screen with RESULT_OK.
 */
public final class NextButtonClickListener extends ClickListenerBase {
    public final NestActivity activity;

    public NextButtonClickListener(NestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleClick(View view) {
        // Both values are raw text taken before the session opens; either one may be empty or hold
        // non-digits.
        String nests = activity.totalNestsEdit.getText().toString();
        String total = activity.numberEdit.getText().toString();
        try {
            DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
            JSONObject json = new JSONObject();
            // The empty check is needed because TextUtils.isDigitsOnly is true for an empty
            // string. Parsing and turning the value back to a string drops leading zeros, so "007"
            // is stored as "7". A digit string too large for an int makes parseInt throw, and the
            // run ends in the catch block with nothing after this point written.
            if (!nests.equals("") && TextUtils.isDigitsOnly(nests)) {
                json.put("nests", String.valueOf(Integer.parseInt(nests)));
            }
            // The flag key is added only when the box is checked; an unchecked box leaves the key
            // out rather than storing 0.
            if (activity.isMinimumCheck.isChecked()) {
                json.put("nests_is_min", "1");
            }
            Observation observation = daoSession.getObservationDao().load(activity.observationId);
            // An empty or non-digit total leaves the stored quantity as it was. Only a valid
            // number is written back with update.
            if (!total.equals("") && TextUtils.isDigitsOnly(total)) {
                observation.setQuantity(Integer.parseInt(total));
                observation.update();
            }
            ModuleDao moduleDao = daoSession.getModuleDao();
            List<Module> modules = moduleDao.queryBuilder().where(ModuleDao.Properties.Module_name.eq("colony"),
                    ModuleDao.Properties.Id_observation.eq(activity.observationId)).list();
            // If a colony module already exists, the first one is reused, so saving again
            // overwrites its JSON instead of adding a row. Any further colony modules are left as
            // they are.
            Module module = modules.isEmpty() ? new Module() : modules.get(0);
            module.setId_observation(activity.observationId);
            module.setModule_name("colony");
            // The JSON replaces the old one whole, so a nest count cleared on screen disappears
            // from the module. With nothing entered and the box unchecked, the stored text is {}.
            module.setJson(json.toString());
            moduleDao.insertOrReplace(module);
            activity.setResult(-1);
            activity.finish();
        } catch (Exception e) {
            AppLog.d("Drareren", "Error NestActivity save observationId (" + activity.observationId + "):" + e.getMessage());
            activity.logger.report(e);
        } finally {
            DaoSessionHelper.release();
        }
    }
}
