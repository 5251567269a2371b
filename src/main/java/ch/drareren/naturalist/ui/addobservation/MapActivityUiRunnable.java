/*
 * Performs one UI-thread action on the map activity, chosen by the mode given at construction. The
 * actions are dismissing dialogs, toggling the pin circle or delete button, centring the map,
 * drawing or hiding the form's observations, greying out GPS accuracy, or showing a loading
 * dialog. The default branch stores the new progress dialog on the activity, and modes 0, 3, 5 and
 * 9 later dismiss it from there. Modes 3 and 8 open a database session and release it in a finally
 * block. Map changes are made by loading JavaScript calls into the activity's web view.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import geo.Checks;
import logging.AppLog;

/**
 * @see MapActivity
 */
public final class MapActivityUiRunnable implements Runnable {
    public final MapActivity activity;
    /**
     * Values 0 to 11 select a specific action; any other value shows the loading dialog.
     */
    public final int mode;

    @Override
    public void run()
    {
        MapActivity activity = this.activity;
        switch (mode)
        {
            case 0:
                // Failures while dismissing are logged and reported rather than thrown, so the UI
                // thread keeps running.
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "startAgain Exception");
                    activity.logger.report(e);
                }
                break;
            case 1:
                // Mode 6 hides the circle again with the same call, passing 'hidden'.
                activity.webView.loadUrl("javascript: setPinCircleVisibility('visible');");
                break;
            case 2:
                activity.webView.loadUrl("javascript: activateTileName();");
                break;
            case 3:
                AppLog.info("FieldNotes", "MapActivity centerMap on UI thread");
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "centerMap Exception");
                    activity.logger.report(e);
                }

                String defaultLongitude = "7.0";
                String defaultLatitude = "46.0";


                // Each fallback feeds the next: saved position, then last position, then user
                // position, then 7.0 and 46.0. For example, with only user_longitude set to 8.5,
                // both lastLongitude and longitude become 8.5.
                String userLongitude = activity.preferences.getString("user_longitude", defaultLongitude);
                String userLatitude = activity.preferences.getString("user_latitude", defaultLatitude);
                String lastLongitude = activity.preferences.getString("last_longitude", userLongitude);
                String lastLatitude = activity.preferences.getString("last_latitude", userLatitude);

                //in update mode, center on the object to update
                boolean returnForm = true;
                String longitude = activity.preferences.getString("last_saved_longitude", lastLongitude);
                String latitude = activity.preferences.getString("last_saved_latitude", lastLatitude);

                String zoom = activity.preferences.getString("last_saved_zoom", "4");

                if (activity.previousObservation)
                {
                    try {
                        DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
                        ObservationDao observationDao = daoSession.getObservationDao();
                        // A missing observation or invalid coordinates keeps the preference-based
                        // position, and errors are reported without stopping the centring.
                        Observation observation = observationDao.load(activity.observationId);
                        if (observation != null)
                        {
                            if (observation.checkLatLon())
                            {
                                latitude = observation.getLatitude().toString();
                                longitude = observation.getLongitude().toString();
                                // returnForm is sent to centerMapAt as 1 by default, and as 0 only
                                // when a stored observation with valid coordinates is found.
                                returnForm = false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        activity.logger.report(e);
                    }
                    finally
                    {
                        DaoSessionHelper.release();
                    }
                }

                if (!activity.previousObservation) {
                    // Outside previous-observation mode the map is moved from the last known
                    // position with accuracy 0, ignoring the last_saved values. atlasEnabled is
                    // cleared afterwards, so only this first call can pass it as true.
                    activity.webView.loadUrl("javascript: onGeolocationChange(" + lastLongitude + ", " + lastLatitude + ", 0, " + activity.atlasEnabled + ", true, " + (activity.paused ? "true" : "false") + ");");
                    activity.atlasEnabled = false;
                }
                else {
                    // Zoom comes from last_saved_zoom, defaults to 4, and is set before centring.
                    activity.webView.loadUrl("javascript: setZoom(" + zoom + ");");
                    activity.webView.loadUrl("javascript: centerMapAt(" + longitude + ", " + latitude + ", " + (returnForm ? 1 : 0) + ");");

                    // The square name is built from the same coordinates the map was centred on,
                    // and the header is shown only if the layout contains it.
                    if (activity.squareActive && activity.squareName != null) {
                        activity.squareName.setText(Checks.formatSquareName(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                        LinearLayout wrapperHeader = (LinearLayout) activity.findViewById(R.id.header_is_previous_form);
                        if (wrapperHeader != null)
                            wrapperHeader.setVisibility(View.VISIBLE);
                    }
                }

                if (activity.gpsActive && activity.previousObservation) {
                    // When a stored observation is shown, the GPS accuracy text is hidden even if
                    // GPS is active.
                    activity.gpsAccuracyText.setVisibility(View.GONE);
                }
                break;
            case 4:
                // Mode 7 shows the button again.
                activity.deleteButton.setVisibility(View.GONE);
                break;
            case 5:
                try {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing())
                        activity.progressDialog.dismiss();
                    // Mode 5 also closes the confirmation dialog, which the other dismissing modes
                    // leave open.
                    if (activity.confirmDialog != null && activity.confirmDialog.isShowing())
                        activity.confirmDialog.dismiss();
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "MapActivity onDestroy Exception");
                    activity.logger.report(e);
                }
                break;
            case 6:
                activity.webView.loadUrl("javascript: setPinCircleVisibility('hidden');");
                break;
            case 7:
                activity.deleteButton.setVisibility(View.VISIBLE);
                break;
            case 8:
                try {
                    // This colour marks the show-observations button as on; mode 11 restores the
                    // accent colour.
                    activity.showObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.canvasdrawer_frame));
                    DaoSession daoSession = DaoSessionHelper.openSession(activity, false);
                    ObservationDao observationDao = daoSession.getObservationDao();
                    FormDao formDao = daoSession.getFormDao();
                    ArrayList<Long> formIds = new ArrayList<>();
                    ArrayList<String> linkedFormIds = new ArrayList<>();
                    // formIds collects local form keys. linkedFormIds collects the id_form values
                    // of other forms of the same protocol visit, which are passed to the map.
                    if (activity.isSimultaneousForm) {
                        formIds.addAll(ObservationUtils.getSimultaneousForms(Long.valueOf(activity.formId), activity).values());
                    } else {
                        formIds.add(Long.valueOf(activity.formId));
                        // Other forms are linked only at extended data level 1 and only when this
                        // form has protocol data.
                        if (activity.extendedDataLevel == 1) {
                            QueryBuilder<Form> formBuilder = formDao.queryBuilder();
                            formBuilder.where(FormDao.Properties.Id.eq(activity.formId));
                            Form form = formBuilder.unique();
                            // protocol_data is JSON whose protocol object supplies the site id and
                            // the visit number; the visit number is held as text and parsed to
                            // int.
                            String protocolData = form.getProtocol_data();
                            if (protocolData != null && !protocolData.isEmpty()) {
                                ObjectMapper mapper = new ObjectMapper();
                                JsonNode protocol = mapper.readTree(protocolData).get("protocol");
                                String siteId = protocol.get("id_universal_protocol_site").textValue();
                                int visitNumber = Integer.parseInt(protocol.get("visit_number").textValue());
                                QueryBuilder<Site> siteBuilder = daoSession.getSiteDao().queryBuilder();
                                siteBuilder.where(SiteDao.Properties.Id_universal.eq(siteId));
                                List<Site> sites = siteBuilder.list();
                                // only sites with several places can have other forms of the same visit
                                if (sites.size() > 0 && mapper.readTree(sites.get(0).getJson_data())
                                        .get("places").size() > 1) {
                                    List<Form> otherForms = formDao.queryRaw("WHERE protocol_data is not null and is_full is not null and id_form!=?",
                                            String.valueOf(form.getId_form()));
                                    // Matching forms are added in the reverse of the order the
                                    // query returned them.
                                    Collections.reverse(otherForms);
                                    for (Form otherForm : otherForms) {
                                        String otherProtocolData = otherForm.getProtocol_data();
                                        if (otherProtocolData != null && !otherProtocolData.isEmpty()) {
                                            JsonNode otherProtocol = mapper.readTree(otherProtocolData).get("protocol");
                                            String otherSiteId = otherProtocol.get("id_universal_protocol_site").textValue();
                                            int otherVisitNumber = Integer.parseInt(otherProtocol.get("visit_number").textValue());
                                            // A form is linked only when both the site id and the
                                            // visit number match this form's, so the same site
                                            // with visit 2 against visit 3 is not linked.
                                            if (siteId.equals(otherSiteId) && visitNumber == otherVisitNumber) {
                                                linkedFormIds.add(otherForm.getId_form());
                                                formIds.add(otherForm.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ArrayList<Observation> observations = new ArrayList<>();
                    // Each local key is resolved to its form's id_form for the query. Only
                    // observations marked ready, with a species id that is not 0 and not within
                    // 10000 to 10099, are drawn.
                    for (Long id : formIds) {
                        QueryBuilder<Form> formBuilder = formDao.queryBuilder();
                        formBuilder.where(FormDao.Properties.Id.eq(id));
                        observations.addAll(observationDao.queryRaw(" where id_form=?"
                                + " AND form_ready=1 AND id_specie!=0 AND (id_specie NOT BETWEEN 10000 AND 10099) ",
                                String.valueOf(formBuilder.unique().getId_form())));
                    }
                    // With matches, the observations are pushed to the map, and in update mode the
                    // current observation is selected. With none, the map is given an empty
                    // string.
                    if (observations.size() > 0) {
                        activity.pushObservationsToMap(observations, linkedFormIds);
                        if (activity.isUpdate) {
                            activity.webView.loadUrl("javascript: selectObsOnMap(" + activity.observationId + ");");
                        }
                    } else {
                        activity.webView.loadUrl("javascript: displayFormObservationsOnMap(\"\")");
                    }
                } catch (Exception e) {
                    AppLog.error("FieldNotes", "Error display Species on Map:" + e.getMessage());
                    activity.logger.report(e);
                } finally {
                    DaoSessionHelper.release();
                }
                break;
            case 9:
                if (activity.progressDialog != null && activity.progressDialog.isShowing())
                    activity.progressDialog.dismiss();
                break;
            case 10:
                // Acts only while location updates are off. The accuracy text turns gray with the
                // disabled message, and the last known position and accuracy are resent to the
                // map.
                if (!activity.locationUpdating)
                {
                    activity.gpsAccuracyText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                    activity.gpsAccuracyText.setText(activity.getText(R.string.distance_gps_disabled));
                    activity.webView.loadUrl("javascript: onGeolocationChange(" + activity.lastLongitude + ", " + activity.lastLatitude + ", " + activity.lastAccuracy + ", false, false, true);");
                }
                break;
            case 11:
                // Reverses mode 8 by restoring the button colour and hiding the form's
                // observations.
                activity.showObsButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
                activity.webView.loadUrl("javascript: hideFormObservationsOnMap()");
                break;
            default:
                // Reached for any mode outside 0 to 11. The dialog cannot be cancelled, so it
                // stays until one of the dismissing modes runs.
                ProgressDialog loadingDialog = new ProgressDialog(activity);
                activity.progressDialog = loadingDialog;
                loadingDialog.setMessage(activity.getString(R.string.map_progressdialog_loading));
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
        }
    }

    public MapActivityUiRunnable(MapActivity activity, int mode)
    {
        this.activity = activity;
        this.mode = mode;
    }
}
