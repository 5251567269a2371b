/*
 * Decides whether and how a position picked on the map is stored, then writes it to either a form
 * or an observation record through a DAO session. saveMapPosition is the entry point: it can stop
 * on an error, post a confirmation runnable to the UI thread, or call savePosition directly.
 * MapPinClickListener, a dialog button listener, also calls savePosition. savePosition records the
 * last saved map centre and zoom in default shared preferences, then moves to the next form screen
 * or refreshes the two-panel detail view. checkPlayServices and findPlaceJson are separate helpers
 * for checking Play services availability and for finding a protocol place in site JSON.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.GoogleApiAvailability;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import logging.AppLog;
import reporting.ErrorReporter;

public abstract class MapPositionUtils {

	/**
	 * Returns true when Play services report status 0. It also returns true the first time a
	 * non-zero status is shown to the user; after that, or while the activity is finishing, it
	 * returns false. With a non-zero status the context is cast to Activity, so the caller must
	 * pass an Activity or a ClassCastException follows.
	 */
	public static boolean checkPlayServices(Context context) {
		GoogleApiAvailability apiInstance = GoogleApiAvailability.getInstance();
		final int playServiceStatus = apiInstance.isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE); 
		if (playServiceStatus != 0) {
			Activity activity = (Activity) context;
			if (!activity.isFinishing()) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The first_play_service_error flag defaults to true and is cleared below, so the
				// dialog or toast appears at most once until that preference is removed.
				if (prefs.getBoolean("first_play_service_error", true)) {
					// Only these four status codes get the library's recovery dialog; every other
					// non-zero status gets a plain toast.
					if (playServiceStatus == 1 || playServiceStatus == 2 || playServiceStatus == 3 || playServiceStatus == 9) {
						Dialog errorDialog = apiInstance.getErrorDialog(activity, playServiceStatus, 9000/*REQUEST_CODE_RECOVER_PLAY_SERVICES*/, null);
						errorDialog.show();
					} else {
						ObservationUtils.showToast(context, context.getString(R.string.google_play_service_error));
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("first_play_service_error", false);
					editor.apply();
					return true;
				}
			}
			return false;
		} else {
			return true;
		} 
	}


	/**
	 * Picks one of four outcomes in order. A non-empty errMsg stops the save, with a toast only
	 * for the intersect error. A tileOnPin of 0 posts a mode-0 dialog runnable. The distance check
	 * may post a mode-1 runnable. Otherwise savePosition runs on the calling thread. errMsg must
	 * be non-null, and so must observationIdStr when preventPositionRounding is false.
	 */
	public static void saveMapPosition(final Activity activity, final double longitude, final double latitude, final int zoom, final double screenLat, final double screenLon, final int tileOnPin, String errMsg, boolean preventPositionRounding, String observationIdStr, final boolean isFormSave, final boolean isUpdate, final boolean isDelayed, Long formId, Long observationId, Bundle extras, float radius) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		boolean canSavePosition = false;
		boolean distanceIsTooBig = false;

		if (!errMsg.isEmpty()) {
			if (errMsg.equals("check_intersect_polygon_error")) activity.runOnUiThread(() -> ObservationUtils.showToast(activity, activity.getString(R.string.check_intersect_polygon_error)));
		} else if (tileOnPin == 0) {
			// Posted through runOnUiThread so the dialog work happens on the UI thread even when
			// this method runs elsewhere; no save is made on this path.
			activity.runOnUiThread(new MapPinDialogRunnable(activity, longitude, latitude, zoom, screenLat, screenLon, tileOnPin, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius, 0));
		} else if (!preventPositionRounding && !observationIdStr.equals("start")) {
			String lastLongitudeStr = prefs.getString("last_longitude", "");
			String lastLatitudeStr = prefs.getString("last_latitude", "");
			LocationManager lm =(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			boolean initializationHasBeenDone = true;

			if (lastLongitudeStr.equals("") || lastLatitudeStr.equals("") || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// No last known location or GPS provider disabled: no distance check
				initializationHasBeenDone = false;
				canSavePosition = true;
			}

			if (!initializationHasBeenDone) {
				canSavePosition = true;
			} else {
				double lastLongitude = Double.parseDouble(lastLongitudeStr);

				final double deltaLon = Math.abs(longitude - lastLongitude);
				canSavePosition = true;
				// Each axis is compared on its own, in degrees. With a last longitude of 7.420 and
				// a picked 7.450, deltaLon is 0.030, which is above 0.027, so the confirmation
				// runnable is posted even if the latitudes match.
				if (deltaLon > 0.027 || Math.abs(latitude - Double.parseDouble(lastLatitudeStr)) > 0.027) {
					// Distance between the position and the last known location is too big
					distanceIsTooBig = true;
				}
			}

			// canSavePosition is true on every path that reaches this point, so distanceIsTooBig
			// alone decides between the mode-1 runnable and a direct save.
			if (canSavePosition && distanceIsTooBig) {
				activity.runOnUiThread(new MapPinDialogRunnable(activity, longitude, latitude, zoom, screenLat, screenLon, tileOnPin, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius, 1));
			} else {
				MapPositionUtils.savePosition(activity, longitude, latitude, zoom, screenLat, screenLon, tileOnPin, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius);
			}
		} else {
			MapPositionUtils.savePosition(activity, longitude, latitude, zoom, screenLat, screenLon, tileOnPin, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius);
		} 	    
	}


	// Find the place in the observation geometry corresponding to the place (universal ID)
	public static JsonNode findPlaceJson(Context context, Long observationId) {
		// Stays null when the observation, its form, the protocol ids, a matching site or a
		// matching place is absent. Any exception is logged and also leaves null.
		JsonNode result = null;
		try {
			// The finally block releases the session on every path, including when an exception is
			// thrown before any query runs.
			DaoSession daoSession = DaoSessionHelper.openSession(context, false);

			Observation observation = daoSession.getObservationDao().load(observationId);
			if (observation != null) {
				if (observation.getId_form() != null) {
					QueryBuilder<Form> formQuery = daoSession.getFormDao().queryBuilder();
					formQuery.where(FormDao.Properties.Id_form.eq(observation.getId_form()));
					Form form = formQuery.unique();

					if (form != null) {
						String formProtocolData = form.getProtocol_data();
						ObjectMapper objectMapper = new ObjectMapper();
						String universalProtocolSiteGUID = "";
						String universalProtocolPlaceGUID = "";
						try {

							// protocol_data must be JSON with a protocol object that holds both
							// universal ids. If a key is missing, get returns null and the next
							// dereference throws, which the inner catch logs.
							JsonNode protocolJsonNode = objectMapper.readTree(formProtocolData).get("protocol");
							universalProtocolSiteGUID = protocolJsonNode.get("id_universal_protocol_site").textValue();
							universalProtocolPlaceGUID = protocolJsonNode.get("id_universal_protocol_place").textValue();

							QueryBuilder<Site> siteQuery = daoSession.getSiteDao().queryBuilder();
							siteQuery.where(SiteDao.Properties.Id_universal.eq(universalProtocolSiteGUID));
							// Several sites can share the universal id. Ordering by Square_number
							// ascending makes the lowest-numbered site the one that is searched.
							siteQuery.orderAsc(SiteDao.Properties.Square_number);
							List<Site> sites = siteQuery.list();

							// The places (and the centroid) are found inside the site json
							if (sites.size() > 0) {
								String sitePropertiesAndGeometry = sites.get(0).getJson_data();
								JsonNode sitePropertiesAndGeometryJson = objectMapper.readTree(sitePropertiesAndGeometry);
								JsonNode places =  sitePropertiesAndGeometryJson.get("places");
								// Linear scan in which the first place whose id_universal equals
								// the protocol place id wins. A place without id_universal makes
								// the dereference throw, which ends the search through the catch
								// with result still null.
								for (int i=0; i<places.size(); i++) {
									if (places.get(i).get("id_universal").textValue().equals(universalProtocolPlaceGUID)) {
										// FOUND !!
										result = places.get(i);
										break;
									}
								}
							}
						} catch (Exception e) {
							AppLog.d("FieldApp", "MapActivity fetching protocol geometry ERROR : " + e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			AppLog.d("FieldApp", "Error MapActivity get place:" + e.getMessage());
		} finally {
			DaoSessionHelper.release();
		}
		return result;
	}

	/**
	 * Rejects coordinates near 0,0, then updates either the form (for a new, non-delayed form
	 * save) or the observation (in every other case), stores the map view in preferences and
	 * navigates. Example: latitude 0.03 with longitude -0.01 falls inside the ±0.05 box and is
	 * refused; latitude 0.03 with longitude 7.4 is saved.
	 */
	public static void savePosition(Activity activity, double longitude, double latitude, int zoom, double screenLat, double screenLon, int tileOnPin, boolean isFormSave, boolean isUpdate, boolean isDelayed, Long formId, Long observationId, Bundle extras, String observationIdStr, float radius) {
		boolean success = false;

		// The bounds are open, so exactly 0.05 on either axis passes the guard.
		if (latitude > -0.05 && latitude < 0.05 && longitude > -0.05 && longitude < 0.05) {
			ObservationUtils.showToast(activity, activity.getString(R.string.no_location_yet));
			ErrorReporter ei = ErrorReporter.getInstance();
			ei.setCustomKey("savePosition location near zero ", "{birdLongitude = " + longitude + ", birdLatitude = " + latitude + ", zoom = " + zoom + ", screenLat = " + screenLat + ", screenLon = " + screenLon + ", tileOnPin = " + tileOnPin + "}");
			ei.recordException(new Exception());
		} else {
			if (isFormSave && !isUpdate && !isDelayed) {
				try {
					// Inside TwoPanelsActivity no navigation happens; instead the detail panel is
					// refreshed at the end of the method.
					boolean goToNextActivity = !(activity instanceof TwoPanelsActivity);
					DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
					Form form = daoSession.getFormDao().load(formId);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					// Saves longitude and latitude when you have saved the form
					ErrorReporter ei = ErrorReporter.getInstance();
					// A missing form still sends the user home when outside the two-panel screen.
					// The finally block releases the session even on this early return.
					if (form == null) {
						ei.setCustomKey("savePosition updateForm", "form == null");
						AppLog.d("FieldApp", "savePosition updateForm, form == null");
						ei.recordException(new Exception());
						if (goToNextActivity) FormNavigator.goToHome(activity);
						return;
					}
					form.setLongitude(longitude);
					form.setLatitude(latitude);
					SharedPreferences.Editor editor = prefs.edit();
					// Prefer the screen center coordinates when they are set
					if (screenLat != 0 && screenLon != 0) {
						editor.putString("last_saved_latitude", String.valueOf(screenLat));
						editor.putString("last_saved_longitude", String.valueOf(screenLon));
					} else {
						editor.putString("last_saved_latitude", String.valueOf(latitude));
						editor.putString("last_saved_longitude", String.valueOf(longitude));
					}
					// A negative zoom is not stored, which leaves the previous last_saved_zoom in
					// place.
					if (zoom >= 0)
						editor.putString("last_saved_zoom", String.valueOf(zoom));
					editor.apply();

					// Preferences are written before the record update, so they change even if the
					// update throws. Only IllegalStateException is caught in this branch; other
					// exceptions leave the method after the session is released.
					form.update();
					success = true;
					if (goToNextActivity) FormNavigator.startNextFormActivity(activity, observationId, extras);
				} catch (IllegalStateException e1) {
					AppLog.d("FieldApp", "Error MapActivity savePosition:" + e1.getMessage());
				} finally {
					DaoSessionHelper.release();
				}
			} else {
				try {
					boolean goToNextActivity = !(activity instanceof TwoPanelsActivity);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					DaoSession daoSession = DaoSessionHelper.openSession(activity, true);
					ObservationDao observationDao = daoSession.getObservationDao();
					Observation observation = observationDao.load(observationId);

					ErrorReporter ei = ErrorReporter.getInstance();
					// The second load only tells the log whether the row appeared on retry; in
					// either case the save is abandoned and nothing is written.
					if (observation == null) {
						AppLog.d("FieldApp", "savePosition updateObservation observationId:" + observationId + ", observation == null");
						AppLog.d("FieldApp", "savePosition updateObservation Try again to get observation");
						Observation obsTest = observationDao.load(observationId);
						if (obsTest == null)
							AppLog.d("FieldApp", "savePosition updateObservation observation is still null");
						else
							AppLog.d("FieldApp", "savePosition updateObservation observation is NOT null anymore");
						ei.setCustomKey("savePosition updateObservation", "observation == null");
						ei.recordException(new Exception());
						if (goToNextActivity) FormNavigator.goToHome(activity);
						return;
					} else if (!isUpdate && !isDelayed && observation.getFinished()) {
						QueryBuilder<Observation> observations = observationDao.queryBuilder();
						observations.where(ObservationDao.Properties.Sent.eq(false));
						List<Observation> observationsList = observations.list();
						ObservationDetailDao detailDao = daoSession.getObservationDetailDao();
						String observationsStr = ObservationUtils.observationsToJson(observationsList, detailDao);

						String errMsg = "observation != null (" + observationId + ") && !is_update (" + isUpdate + ") && observation.getFinished() (" + observation.getFinished() + ") ";
						ei.setCustomKey("savePosition updateObservation", errMsg);
						AppLog.d("FieldApp", "savePosition updateObservation, " + errMsg);
						AppLog.d("FieldApp", "JSON DEBUG:" + observationsStr);
						ei.recordException(new Exception());
						if (goToNextActivity) FormNavigator.goToHome(activity);
						return;
					}
					observation.setLongitude(longitude);
					observation.setLatitude(latitude);

					// radius is stored as the accuracy of the position.
					observation.setAccuracy(radius);

					// Store the last known GPS position
					if (!observationIdStr.equals("start")) {
						final String lastLatitude = prefs.getString("last_latitude", "0.0");
						final String lastLongitude = prefs.getString("last_longitude", "0.0");
						observation.setGps_lon(Double.parseDouble(lastLongitude));
						observation.setGps_lat(Double.parseDouble(lastLatitude));
					}

					SharedPreferences.Editor editor = prefs.edit();
					// Prefer the screen center coordinates when they are set
					if (screenLat != 0 && screenLon != 0) {
						editor.putString("last_saved_latitude", String.valueOf(screenLat));
						editor.putString("last_saved_longitude", String.valueOf(screenLon));
					} else {
						editor.putString("last_saved_latitude", String.valueOf(latitude));
						editor.putString("last_saved_longitude", String.valueOf(longitude));
					}
					if (zoom >= 0)
						editor.putString("last_saved_zoom", String.valueOf(zoom));
					editor.apply();

					// getSource must be non-null here. A null source throws, the generic handler
					// below catches it, and the observation is not updated.
					if (isUpdate && observation.getSource().equals("MOBILE_FORM_DELAYED_REALTIME")) {
						// Mark delayed realtime observations as edited on the map
						observation.setSource("MOBILE_FORM_DELAYED_REALTIME_MAP_EDITED");
					}

					observation.update();
					success = true;
					if (goToNextActivity) FormNavigator.startNextFormActivity(activity, observationId, extras);
				} catch (IllegalStateException e) {
					AppLog.d("FieldApp", "Error MapActivity savePosition:" + e.getMessage());
				} catch (Exception e1) {
					AppLog.d("FieldApp", "Error MapActivity ObservationDetailDao:" + e1.getMessage());
				} finally {
					DaoSessionHelper.release();
				}
			}
			// success is set only after the record update returns, and early returns leave the
			// method before this check.
			if (success && activity instanceof TwoPanelsActivity) {// Refresh the detail panel once the position is stored
				TwoPanelsActivity twoPanelsActivity = (TwoPanelsActivity) activity;
				twoPanelsActivity.detailFragment.onMapPositionSaved();
			}
		}
	}
}
