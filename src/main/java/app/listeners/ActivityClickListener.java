/*
 * Handles taps on the detail screen in one of two ways, chosen by the mode given at construction.
 * Mode 0 fills the quantity field with the quantity that no detail accounts for yet. Any other
 * mode stores an atlas code on the current observation, then closes the screen if the details were
 * saved.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.DaoSessionHelper;
import de.greenrobot.dao.AbstractDao;
import logging.AppLog;

public final class ActivityClickListener implements View.OnClickListener {

    public final int mode;
    public final DetailAddActivityV2 activity;

    public ActivityClickListener(DetailAddActivityV2 activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                // The remaining quantity is recomputed on every tap from the activity's current
                // detail list.
                this.activity.quantityEditText.setText(String.valueOf(this.activity.computeRemainingQuantity(this.activity.details)), TextView.BufferType.EDITABLE);
                break;

            default:
                String tag = v.getTag().toString();
                // The tapped view's tag selects an entry in the activity's icon map, and the key
                // of that entry is the code stored on the observation.
                int discovery = this.activity.orderedIconMap.get(tag).getKey();
                // Details are saved before the database session opens. The result only decides
                // whether the screen finishes, because the atlas code is written either way.
                boolean save = DetailAddActivityV2.saveDetails(this.activity);
                try {
                    DaoSession session = DaoSessionHelper.openSession(this.activity.activity, true);
                    AbstractDao observationDao = session.getObservationDao();
                    Observation observation = (Observation) observationDao.load(this.activity.observationId);
                    observation.setAtlas_code(discovery);
                    observation.update();
                    if (save) {
                        this.activity.setResult(Activity.RESULT_OK);
                        this.activity.finish();
                    }
                } catch (Exception e) {
                    // Any failure while loading or updating the observation sets the result to
                    // cancelled and leaves the screen open.
                    this.activity.setResult(Activity.RESULT_CANCELED);
                    AppLog.d("FieldNotes", "Error DetailAddActivityV2 onClick :" + e.getMessage());
                    this.activity.exceptionLogger.recordException(e);
                } finally {
                    // The helper's session is released on every path, including after an
                    // exception.
                    DaoSessionHelper.release();
                }
                break;
        }
    }
}
