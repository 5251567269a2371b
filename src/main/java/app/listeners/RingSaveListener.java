/*
 * Saves the ring choices of the current observation as a single module row. It copies each
 * selected detail's inscription text into the activity's inscriptions map. It then builds JSON
 * from the detail ids, the ring types per detail and those inscriptions. With no "ring" module for
 * the observation a new row is inserted, and otherwise the first match gets the new JSON. Success
 * closes the activity, a failure is logged and reported, and the session is released either way.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;

import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.ui.addobservation.plus.RingActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import listeners.ClickListenerBase;
import logging.AppLog;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

public final class RingSaveListener extends ClickListenerBase {

    public final RingActivity activity;

    public RingSaveListener(RingActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onSingleClick(View view) {
        AbstractDao dao;
        List modules;
        String json;
        EditText e;
        java.util.Iterator iterator = this.activity.detailIds.iterator();

        // Collect the inscription typed for each selected detail
        while (iterator.hasNext()) {
            String detail = (String) iterator.next();
            // Every id in detailIds needs an entry in commentViewIds, because the stored Integer
            // is unboxed for findViewById and this loop runs outside the try.
            e = (EditText) this.activity.findViewById((Integer) this.activity.commentViewIds.get(detail));
            // A view id that finds no EditText stores "", so every selected detail gets an
            // inscription entry.
            this.activity.inscriptions.put(detail, e != null ? e.getText().toString() : "");
        }

        try {
            dao = DaoSessionHelper.openSession(this.activity, true).getModuleDao();
            de.greenrobot.dao.query.QueryBuilder qb = dao.queryBuilder();
            // Both conditions are passed together to where, so a row must match the module name
            // and the observation id.
            qb.where(
                    ModuleDao.Properties.Module_name.eq("ring"),
                    ModuleDao.Properties.Id_observation.eq(this.activity.observationId)
            );
            modules = qb.list();
            // The JSON is built before the lookup result is checked, so insert and update write
            // the same text. detailIds is copied into a new list for the builder.
            json = RingActivity.buildJson(this.activity, new java.util.ArrayList(this.activity.detailIds), this.activity.typesByDetail, this.activity.inscriptions);

            if (modules.size() == 0) {
                Module m = new Module();
                m.setId_observation(this.activity.observationId);
                m.setModule_name("ring");
                m.setJson(json);
                dao.insert(m);
                AppLog.info("FieldNotes", "Insert new ring module.");
            } else {
                // More than one match is reported but not fatal, and only the first row is
                // updated.
                if (modules.size() > 1) {
                    AppLog.error("FieldNotes", "RingActivity modules.size > 1 ring module.");
                    this.activity.errorReporter.setCustomKey("modules_size", "RingActivity modules.size > 1 ring module.");
                    this.activity.errorReporter.recordException(new Exception());
                }

                Module m = (Module) modules.get(0);
                m.setJson(json);
                dao.update(m);
            }

            this.activity.finish();
        } catch (Exception ex) {
            AppLog.error("FieldNotes", "Error plus_ring_save:" + ex.getMessage());
            this.activity.errorReporter.recordException(ex);
        } finally {
            DaoSessionHelper.release();
        }

    }
}
