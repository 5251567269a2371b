/*
 * Holds a complete set of map-save arguments fixed at construction and, when its dialog button is
 * clicked, passes them unchanged to MapPositionUtils.savePosition. It overrides onOneClick from
 * OneClickListener as its only entry point. Because every field is final, the save uses exactly
 * the values captured when the listener was built, whenever the click arrives.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

public final class MapPinClickListener extends listeners.OneClickListener {
	
	/**
	 * Selects a branch in onOneClick, but both branches make the same savePosition call with the
	 * same arguments, so any value produces the same save.
	 */
	public final int centerOnLocation;
	public final boolean isFormSave;
	public final boolean isUpdate;
	public final boolean isDelayed;
	public final int restrictedArea;
	public final Long formId;
	public final Long observationId;
	public final Bundle extras;
	public final Activity activity;
	public final double initialLongitude;
	public final double initialLatitude;
	public final int zoom;
	public final double screenLat;
	public final double screenLon;
	public final String observationIdStr;	
	public final float radius;
	
	/**
	 * The arguments come in a different order from the field declarations. restrictedArea is later
	 * passed in the position where savePosition expects tileOnPin.
	 */
	public MapPinClickListener(Activity activity, double initialLongitude, double initialLatitude, int zoom, double screenLat, double screenLon, int restrictedArea, boolean isFormSave, boolean isUpdate, boolean isDelayed, Long formId, Long observationId, Bundle extras, String observationIdStr, float radius, int centerOnLocation) {
		super();
		this.centerOnLocation = centerOnLocation;
		this.activity = activity;
		this.initialLongitude = initialLongitude;
		this.initialLatitude = initialLatitude;
		this.zoom = zoom;
		this.screenLat = screenLat;
		this.screenLon = screenLon;
		this.restrictedArea = restrictedArea;
		this.isFormSave = isFormSave;
		this.isUpdate = isUpdate;
		this.isDelayed = isDelayed;
		this.formId = formId;
		this.observationId = observationId;
		this.extras = extras;
		this.observationIdStr = observationIdStr;
		this.radius = radius;
	}

	@Override
	public void onOneClick(DialogInterface dialog, int which) {
		switch (centerOnLocation) {
		case 0: 
			MapPositionUtils.savePosition(activity, initialLongitude, initialLatitude, zoom, screenLat, screenLon, restrictedArea, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius);
			return;
		default: 
			MapPositionUtils.savePosition(activity, initialLongitude, initialLatitude, zoom, screenLat, screenLon, restrictedArea, isFormSave, isUpdate, isDelayed, formId, observationId, extras, observationIdStr, radius);
			return;
		}
	}
}
