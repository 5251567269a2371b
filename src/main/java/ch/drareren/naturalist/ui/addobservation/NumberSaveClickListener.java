/*
 * Saves the count typed into the number screen when its save view is clicked. It writes the count
 * as the observation's exact quantity and onto the detail row whose contact matches the clicked
 * view's tag, creating that row if none matches, then moves to the next form. A database session
 * is opened at the start and released in the finally block on every path, including the early
 * return for invalid input.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import listeners.ClickListenerBase;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Iterator;

public final class NumberSaveClickListener extends ClickListenerBase {
    public final NumberActivity activity;

    public NumberSaveClickListener(NumberActivity numberActivity) {
        super(100L);
        this.activity = numberActivity;
    }

    @Override // listener.ClickListenerBase
    public void onSingleClick(View view) {
        Observation load;
        NumberActivity numberActivity = this.activity;
        try {
            // The keyboard is hidden first, so it is dismissed even when the input later proves
            // invalid.
            InputMethodManager inputMethodManager = (InputMethodManager) numberActivity.getSystemService("input_method");
            IBinder windowToken = numberActivity.numberEditText.getWindowToken();
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
            // The session is opened before parsing, so the early return below still passes through
            // the finally release.
            DaoSessionHelper.openSession(numberActivity, true);
            String obj = numberActivity.numberEditText.getText().toString();
            int i;
            try {
                // An empty field counts as zero. Text that isn't a whole number in int range, such
                // as "12a" or "3000000000", shows the invalid-value toast and returns without
                // touching the database.
                if (obj.length() == 0) {
                    i = 0;
                } else {
                    i = Integer.parseInt(obj);
                }
            } catch (Exception e) {
                ObservationUtils.showToast(numberActivity, numberActivity.getString(R.string.invalid_value));
                return;
            }
            DaoSession daoSession = DaoSessionHelper.daoSession;
            ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
            load = daoSession.getObservationDao().load(numberActivity.observationId);
            load.setQuantity(i);
            // The parent observation is marked EXACT_VALUE and saved before any detail row is read
            // or written.
            load.setEstimation_code("EXACT_VALUE");
            load.update();
            QueryBuilder<ObservationDetail> queryBuilder = observationDetailDao.queryBuilder();
            queryBuilder.where(ObservationDetailDao.Properties.Id_observation.eq(load.getId()));
            Iterator<ObservationDetail> it = queryBuilder.list().iterator();
            boolean z = false;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ObservationDetail next = it.next();
                // The clicked view's tag, uppercased, selects the contact. Only the first detail
                // with that contact gets the new quantity, so any later duplicates keep their old
                // counts.
                if (next.getContact().equals(view.getTag().toString().toUpperCase())) {
                    next.setQuantity(i);
                    next.update();
                    z = true;
                    break;
                }
            }
            // With no matching detail, a new one is inserted with "U" in every descriptive field,
            // the same quantity and contact, and an id built from the preferences.
            if (!z) {
                ObservationDetail observationDetail = new ObservationDetail();
                observationDetail.setId_observation(numberActivity.observationId);
                observationDetail.setSection("U");
                observationDetail.setDistance("U");
                observationDetail.setGender("U");
                observationDetail.setAge("U");
                observationDetail.setFlowermaturity("U");
                observationDetail.setCondition("U");
                observationDetail.setQuantity(i);
                observationDetail.setContact(view.getTag().toString().toUpperCase());
                observationDetail.setId_detail(ObservationUtils.buildUniqueId(numberActivity.preferences));
                observationDetailDao.insert(observationDetail);
            }
            // This is reached only when every write succeeded. Any exception above is logged by
            // the catch, and the user stays on this form.
            FormNavigator.startNextFormActivity(numberActivity, numberActivity.observationId, numberActivity.extras);
        } catch (Exception e2) {
            numberActivity.logger.logException(e2);
        } finally {
            DaoSessionHelper.release();
        }
    }
}
