/*
 * Uploads locally finished field data to the server in an AsyncTask. The constructor runs on the
 * calling thread: it deletes incomplete records, snapshots what still has to be sent into the
 * public collections and sizes the progress dialog to their total. doInBackground checks the
 * network and the server data version, then sends place pictures, places, form traces, media and
 * finally observations in batches, adding each success to progressCount. onPostExecute reads the
 * flags set in the background, picks one result dialog by comparing progressCount with totalCount,
 * and refreshes the home list. Clearing keepRunning stops the upload before its next item.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import logging.AppLog;
import reporting.ErrorReporter;
import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.MediaDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LoginException;
import ch.drareren.naturalist.util.ObservationSaver;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SynchronisationTask extends AsyncTask<Void, Integer, Void> {

    public final HomeFragmentActivity homeActivity;
    /**
     * Activity used for result dialogs; when it is null or finishing, no dialog is shown but the
     * home list is still refreshed.
     */
    public final HomeFragmentActivity dialogActivity;
    /**
     * Finished observations outside running protocol visits; the constructor fills this list and
     * doInBackground sends it last.
     */
    public List finishedObservations = new ArrayList();
    /**
     * Sum of the five snapshot sizes: for example, 2 pictures, 2 places, 1 trace, 3 media and 10
     * observations give 18.
     */
    public final int totalCount;
    /**
     * Rises by one for each sent picture, place, trace or media item, and by the number of ids in
     * each sent observation batch; onPostExecute compares it with totalCount.
     */
    public int progressCount = 0;
    /**
     * Starts true and is overwritten by the network check in doInBackground; onPostExecute checks
     * it first.
     */
    public boolean connected = true;
    /**
     * Set true once the network is found, and set back to false on a LoginException, which leads
     * to the password prompt.
     */
    public boolean loggedIn;
    public boolean appCompatible = true;
    /**
     * Set when the app is exactly one version behind the server; a full success then shows the
     * update warning dialog.
     */
    public boolean updateWarning = false;
    /**
     * Checked before each item is sent; once false, the running loop appends the cancel message to
     * errorLog and stops.
     */
    public boolean keepRunning = true;
    /** True while a dialog of this run is shown. */
    public boolean dialogShowing = false;
    /**
     * Set when at least one observation was held back for being dated ahead of the server time.
     */
    public boolean hasFutureObservation;
    /**
     * Maps form id to trace, for forms that have a stop time and a non-empty trace.
     */
    public final HashMap formTraces = new HashMap();
    /**
     * Maps place id to picture URL, for unsent places whose picture is not yet marked as sent.
     */
    public final HashMap pictureUrls = new HashMap();
    /**
     * Unsent media belonging to the finished observations.
     */
    public ArrayList pendingMedia = new ArrayList();
    public List unsentPlaces = new ArrayList();
    /**
     * Collects server error responses and the cancel message, one per line, for display in the
     * result dialogs.
     */
    public final StringBuilder errorLog;

    public SynchronisationTask(HomeFragmentActivity activity, HomeFragmentActivity dialogActivity) {
        this.homeActivity = activity;
        this.dialogActivity = dialogActivity;
        this.errorLog = new StringBuilder();
        ProgressDialog progressDialog = activity.progressDialog;
        ErrorReporter reporter = activity.crashReporter;
        // Progress starts at zero; the maximum is set at the end, once totalCount is known.
        progressDialog.setProgress(0);
        this.loggedIn = false;
        // The forms of protocol visits still running: their observations wait until the visit ends.
        List runningObservations = ObservationUtils.getRunningProtocolObservations(activity, activity.getRunningProtocolPlaces());

        // Clean up incomplete records, then collect everything that still has to be sent
        try {
            DaoSession session = DaoSessionHelper.openSession(activity, true);
            ObservationDao observationDao = session.getObservationDao();
            MediaDao mediaDao = session.getMediaDao();
            FormDao formDao = session.getFormDao();
            PlaceDao placeDao = session.getPlaceDao();
            QueryBuilder builder = placeDao.queryBuilder();
            // Places not marked finished are deleted outright and never sent.
            builder.where(PlaceDao.Properties.Finished.eq(false));
            List unfinishedPlaces = builder.list();

            for (int i = 0; i < unfinishedPlaces.size(); ++i) {
                Long placeId = ((Place) unfinishedPlaces.get(i)).getId();
                session.getPlaceDao().deleteByKey(placeId);
            }

            builder = observationDao.queryBuilder();
            Property property = ObservationDao.Properties.Observated_at;
            // The raw SQL fragment selects observations with no observation time; each one is
            // deleted together with its children.
            builder.where(new WhereCondition.PropertyCondition(property, " IS NULL"));
            List undatedObservations = builder.list();

            for (int i = 0; i < undatedObservations.size(); ++i) {
                ObservationSaver.deleteObservationWithChildren(session, ((Observation) undatedObservations.get(i)).getId());
            }

            builder = observationDao.queryBuilder();
            // A zero observation time is handled the same way as a missing one.
            builder.where(ObservationDao.Properties.Observated_at.eq(0));
            List zeroDatedObservations = builder.list();

            for (int i = 0; i < zeroDatedObservations.size(); ++i) {
                ObservationSaver.deleteObservationWithChildren(session, ((Observation) zeroDatedObservations.get(i)).getId());
            }

            builder = observationDao.queryBuilder();
            // Both conditions must hold: only observations that are neither finished nor attached
            // to a ready form are treated as abandoned.
            builder.where(ObservationDao.Properties.Finished.eq(false), ObservationDao.Properties.Form_ready.eq(false));
            List abandonedObservations = builder.list();

            for (int i = 0; i < abandonedObservations.size(); ++i) {
                ObservationSaver.deleteObservationWithChildren(session, ((Observation) abandonedObservations.get(i)).getId());
            }

            // Remove forms that no longer have any observation
            for (int i = 0; i < abandonedObservations.size(); ++i) {
                String formId = ((Observation) abandonedObservations.get(i)).getId_form();
                if (formId != null) {
                    QueryBuilder formBuilder = formDao.queryBuilder();
                    formBuilder.where(FormDao.Properties.Id_form.eq(formId));
                    Form form = (Form) formBuilder.unique();
                    QueryBuilder countBuilder = observationDao.queryBuilder();
                    countBuilder.where(ObservationDao.Properties.Id_form.eq(formId));
                    long observationCount = countBuilder.count();
                    if (form != null && observationCount == 0L) {
                        formDao.delete(form);
                    }
                }
            }

            builder = placeDao.queryBuilder();
            // Finished places whose sent value differs from 1 are queued for upload.
            builder.where(PlaceDao.Properties.Finished.eq(true), PlaceDao.Properties.Sent.notEq(1));
            this.unsentPlaces = builder.list();

            for (int i = 0; i < this.unsentPlaces.size(); ++i) {
                String pictureUrl = ((Place) this.unsentPlaces.get(i)).getPicture_url();
                if (pictureUrl != null && !pictureUrl.equals("") && !((Place) this.unsentPlaces.get(i)).getPicture_sent()) {
                    this.pictureUrls.put(((Place) this.unsentPlaces.get(i)).getId(), pictureUrl);
                }
            }

            List forms = formDao.queryBuilder().list();

            for (int i = 0; i < forms.size(); ++i) {
                String trace = ((Form) forms.get(i)).getTrace();
                // Only stopped forms with a recorded trace add a trace upload; this loop scans all
                // forms, not only those of the finished observations.
                if (((Form) forms.get(i)).getTime_stop() != null && trace != null && !trace.equals("")) {
                    this.formTraces.put(((Form) forms.get(i)).getId_form(), ((Form) forms.get(i)).getTrace());
                }
            }

            builder = observationDao.queryBuilder();
            builder.where(ObservationDao.Properties.Finished.eq(true));
            property = ObservationDao.Properties.Id_form;
            // whereOr adds one condition that is ANDed with the finished filter: the observation
            // has no form, or its form is not among the running protocol forms.
            builder.whereOr(new WhereCondition.PropertyCondition(property, " IS NULL"), property.notIn(runningObservations));
            this.finishedObservations = builder.list();
            this.pendingMedia = new ArrayList();

            for (int i = 0; i < this.finishedObservations.size(); ++i) {
                QueryBuilder mediaBuilder = mediaDao.queryBuilder();
                // Only media not yet sent are queued, gathered observation by observation in list
                // order.
                mediaBuilder.where(MediaDao.Properties.Id_observation.eq(((Observation) this.finishedObservations.get(i)).getId()), MediaDao.Properties.Sent.eq(false));
                List media = mediaBuilder.list();
                if (media.size() > 0) {
                    this.pendingMedia.addAll(media);
                }
            }

            // When deleteOrphans returns true, a new exception without a message is recorded.
            if (ObservationSaver.deleteOrphans(session)) {
                reporter.recordException(new Exception());
            }
        } catch (Exception e) {
            // After a failure the collections keep whatever was filled so far, and totalCount
            // below is still computed from them.
            reporter.recordException(e);
        } finally {
            // The session is released after both success and failure.
            DaoSessionHelper.release();
        }

        int count = this.finishedObservations.size();
        count = count + this.pendingMedia.size() + this.formTraces.size() + this.unsentPlaces.size() + this.pictureUrls.size();
        this.totalCount = count;
        activity.progressDialog.setMax(count);
    }

    /**
     * Runs on the UI thread after doInBackground. The checks are ordered so that an offline run
     * shows the connection dialog, even though loggedIn is also false in that case.
     */
    @Override
    public final void onPostExecute(Void result) {
        HomeFragmentActivity activity = this.homeActivity;
        // runOnUiThread runs this immediately, because onPostExecute already runs on the UI
        // thread.
        activity.runOnUiThread(new SynchronisationRunnable(this, 0));
        HomeFragmentActivity dialogActivity = this.dialogActivity;
        if (dialogActivity != null && !dialogActivity.isFinishing()) {
            String errorTitle;
            if (!this.connected) {
                new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_connection_title)
                        .setMessage(R.string.home_dialog_connection_message)
                        .setPositiveButton(R.string.home_dialog_error_button_close, null)
                        .setNegativeButton(R.string.home_dialog_error_button_tryagain, new SynchronisationDialogListener(this, 0)).create()
                        .show();
                errorTitle = activity.getString(R.string.home_dialog_connection_title);
            } else if (!this.loggedIn) {
                // The password prompt is not treated as an error, so errorTitle stays empty.
                dialogActivity.showAskPasswordDialog();
                errorTitle = "";
            } else if (!this.appCompatible) {
                new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_update_application_title)
                        .setMessage(R.string.home_dialog_update_application_message)
                        .setPositiveButton(R.string.home_dialog_error_button_close, null)
                        .setNegativeButton(R.string.home_dialog_error_button_update, new SynchronisationDialogListener(this, 1)).create().show();
                errorTitle = activity.getString(R.string.home_dialog_update_application_title);
            } else {
                int sent = this.progressCount;
                int total = this.totalCount;
                // Any gap between the sent and snapshot counts counts as a failure. With a total
                // of 18 and 5 sent, the partial dialog reports 5 of 18; with 0 sent, the full
                // error dialog appears.
                if (total != sent) {
                    // Held-back future observations are never counted, so when one exists this
                    // dialog takes precedence over the partial and error dialogs.
                    if (this.hasFutureObservation) {
                        new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_observation_in_futur)
                                .setMessage(R.string.home_dialog_observation_in_futur_message)
                                .setPositiveButton(R.string.home_dialog_error_button_close, null).create().show();
                        errorTitle = activity.getString(R.string.home_dialog_observation_in_futur);
                    } else {
                        StringBuilder log = this.errorLog;
                        if (sent > 0) {
                            String message = String.format(activity.getString(R.string.home_dialog_partial_success_message),
                                    Integer.valueOf(this.progressCount), Integer.valueOf(total), log.toString());
                            new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_partial_success_title)
                                    .setMessage(message).setPositiveButton(R.string.home_dialog_error_button_close, null)
                                    .setNegativeButton(R.string.home_dialog_error_button_tryagain, new SynchronisationDialogListener(this, 3))
                                    .create().show();
                            errorTitle = activity.getString(R.string.home_dialog_partial_success_title);
                            AppLog.d("Drareren", message);
                        } else {
                            String message = String.format(activity.getString(R.string.home_dialog_error_message),
                                    "\n" + log.toString());
                            String versionSummary = "";
                            try {
                                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                // If the package is not found, the version text stays empty and
                                // the dialog still shows the date and time.
                                versionSummary = String.format(activity.getString(R.string.preference_about_summary),
                                        packageInfo.versionName);
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            Calendar now = Calendar.getInstance();
                            new SimpleDateFormat();
                            String dateText = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(now.getTime());
                            new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_error_title)
                                    .setMessage(message + "\n\n" + versionSummary + " (" + dateText + ")")
                                    .setPositiveButton(R.string.home_dialog_error_button_close, null)
                                    .setNegativeButton(R.string.home_dialog_error_button_tryagain, new SynchronisationDialogListener(this, 4))
                                    .create().show();
                            errorTitle = activity.getString(R.string.home_dialog_error_title);
                            AppLog.d("Drareren", message);
                        }
                    }
                } else {
                    // On full success, a second runnable follows after 2000 ms unless the activity
                    // suppresses it.
                    if (!activity.suppressDelayedPrompt) {
                        new Handler().postDelayed(new SynchronisationRunnable(this, 1), 2000L);
                    }
                    if (this.updateWarning) {
                        new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_successful_title)
                                .setMessage(R.string.home_dialog_warning_update_application_message)
                                .setPositiveButton(R.string.home_dialog_error_button_close, null)
                                .setNegativeButton(R.string.home_dialog_error_button_update, new SynchronisationDialogListener(this, 2)).create()
                                .show();
                    } else {
                        new AlertDialog.Builder(dialogActivity).setTitle(R.string.home_dialog_successful_title)
                                .setMessage(R.string.home_dialog_successful_message)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                    }
                    errorTitle = "";
                }
            }
            // Every dialog with a non-empty title is logged and recorded as a new exception;
            // success and the password prompt are not recorded.
            if (!errorTitle.equals("")) {
                AppLog.d("Drareren", errorTitle);
                Exception exception = new Exception();
                activity.crashReporter.recordException(exception);
            }
        }

        // Runs whether or not a dialog was shown: the first fragment reloads and is flagged to
        // show a sync message.
        if (activity.fragments.size() > 0 && activity.fragments.get(0) != null) {
            ((HomeFragment) activity.fragments.get(0)).refresh();
            ((HomeFragment) activity.fragments.get(0)).showSyncMessage = true;
        }

        activity.refreshUnfinishedCounts();
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        // values[0] is the running progressCount, so the bar moves toward totalCount.
        this.homeActivity.progressDialog.setProgress(values[0]);
    }

    /**
     * Sends the snapshot in a fixed order and returns early when offline, on a zero server
     * version, on incompatibility, on cancellation or on the first failed observation batch. Every
     * path returns null, and the results travel through the fields.
     */
    @Override
    public final Void doInBackground(Void... params) {
        List observations = this.finishedObservations;
        HomeFragmentActivity activity = this.homeActivity;
        try {
            DrarerenSync sync = new DrarerenSync(activity);
            boolean isConnected = ObservationUtils.isNetworkConnected(activity);
            ErrorReporter reporter = activity.crashReporter;
            this.connected = isConnected;
            if (!isConnected) {
                return null;
            }
            // Marked as logged in before any server call; a LoginException from any later call
            // resets the flag.
            this.loggedIn = true;
            int[] dataVersion = sync.fetchDataVersion();
            int serverVersion = dataVersion[0];
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // A zero server version ends the run with nothing sent, so unless the snapshot is
            // empty, the run ends in the error dialog.
            if (serverVersion == 0) {
                return null;
            }
            // The second value is the server time in seconds; below it is compared with
            // observation times divided by 1000.
            long serverTime = dataVersion[1];
            // Two or more versions behind the server: blocked; one version behind: allowed with a warning
            if (versionCode <= serverVersion - 2) {
                this.appCompatible = false;
            } else if (versionCode <= serverVersion - 1) {
                this.appCompatible = true;
                this.updateWarning = true;
            } else {
                this.appCompatible = true;
                this.updateWarning = false;
            }
            if (!this.appCompatible) {
                return null;
            }

            StringBuilder log = this.errorLog;

            for (Map.Entry entry : (Set<Map.Entry>) this.pictureUrls.entrySet()) {
                Long placeId = (Long) entry.getKey();
                String pictureUrl = (String) entry.getValue();
                if (!this.keepRunning) {
                    log.append(activity.getString(R.string.home_dialog_cancel_message));
                    return null;
                }
                String response = sync.sendPlacePicture(placeId, pictureUrl);
                if (response.equals("OK")) {
                    publishProgress(++this.progressCount);
                    continue;
                }
                // A non-OK response is logged and ends the picture loop, so the remaining pictures
                // are not tried.
                log.append(response);
                log.append("\n");
                break;
            }

            // Places are only sent once all their pictures went through
            if (this.progressCount == this.pictureUrls.size()) {
                for (Place place : (List<Place>) this.unsentPlaces) {
                    if (!this.keepRunning) {
                        log.append(activity.getString(R.string.home_dialog_cancel_message));
                        return null;
                    }
                    String response = sync.sendPlace(place.getId());
                    if (response.equals("OK")) {
                        publishProgress(++this.progressCount);
                        continue;
                    }
                    log.append(response);
                    log.append("\n");
                    break;
                }
            }

            // Traces are attempted even when pictures or places failed; a failure here stops only
            // this loop.
            for (Map.Entry entry : (Set<Map.Entry>) this.formTraces.entrySet()) {
                if (!this.keepRunning) {
                    log.append(activity.getString(R.string.home_dialog_cancel_message));
                    return null;
                }
                String response = sync.sendTrace((String) entry.getKey(), (String) entry.getValue());
                if (!response.equals("OK")) {
                    log.append(response);
                    log.append("\n");
                    break;
                }
                publishProgress(++this.progressCount);
            }

            // Media are attempted whatever happened earlier; the 1-based index is shifted back by
            // one to read the list.
            for (int index = 1; index <= this.pendingMedia.size(); index++) {
                if (!this.keepRunning) {
                    log.append(activity.getString(R.string.home_dialog_cancel_message));
                    return null;
                }
                String response = sync.sendMedia((Media) this.pendingMedia.get(index - 1));
                if (!response.equals("OK")) {
                    log.append(response);
                    log.append("\n");
                    break;
                }
                publishProgress(++this.progressCount);
            }

            // Observations are only sent once everything else went through
            if (this.progressCount == this.pendingMedia.size() + this.formTraces.size() + this.pictureUrls.size() + this.unsentPlaces.size()) {
                ArrayList observationIds = new ArrayList();
                this.hasFutureObservation = false;
                // One batch name serves the whole run: the stored user id (0 if unset), the
                // formatted local time and the observation count, joined by underscores.
                String batchName = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                        .getInt("user_id", 0) + "_" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
                        .format(Calendar.getInstance().getTime()) + "_" + observations.size();
                for (int position = 1; position <= observations.size(); position++) {
                    if (!this.keepRunning) {
                        log.append(activity.getString(R.string.home_dialog_cancel_message));
                        return null;
                    }
                    Observation observation = (Observation) observations.get(position - 1);
                    // Observations dated more than 180 s after the server time are held back
                    if (observation.getObservated_at() / 1000L < serverTime + 180L) {
                        observationIds.add(observation.getId());
                    } else {
                        this.hasFutureObservation = true;
                    }
                    // Send in batches of 16
                    if (position % 16 == 0 || position == observations.size()) {
                        String response = sync.sendObservations(batchName, observationIds);
                        if (!response.equals("OK")) {
                            log.append(response);
                            log.append("\n");
                            reporter.log(log.toString());
                            AppLog.d("Drareren", "Synchronisation error:" + log.toString());
                            AppLog.d("Drareren", observation.toString());
                            reporter.recordException(new Exception());
                            // Earlier batches stay counted, so a later failure leaves
                            // progressCount below totalCount.
                            return null;
                        }
                        // The count grows by the number of ids actually sent, not by the batch
                        // position, so held-back observations leave a gap.
                        publishProgress(this.progressCount += observationIds.size());
                        observationIds.clear();
                    }
                }
                return null;
            }
            return null;
        } catch (LoginException e) {
            // Leads onPostExecute to the password dialog, because connected is still true at this
            // point.
            this.loggedIn = false;
            return null;
        } catch (Exception e) {
            // Any other failure keeps whatever progress was made, and the flags keep their last
            // values.
            AppLog.error("Drareren", "SynchronisationTask:" + e.getMessage());
            activity.crashReporter.recordException(e);
            return null;
        }
    }
}
