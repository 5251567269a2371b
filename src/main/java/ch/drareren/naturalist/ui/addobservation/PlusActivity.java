/*
 * Hosts the screen of optional extras for one observation: a grid of buttons that each open an
 * editing screen or act directly on the stored record, plus a summary of species, count and date.
 * onCreate reads form, protocol and project state from the intent and the database into the public
 * fields, then calls computeColonyState, hasColonyInfo, buildButtons, updateButtonStates and
 * refreshGrid in that order, because buildButtons reads colonyState, updateButtonStates reads the
 * arrays buildButtons produces and hasColony, and refreshGrid reads the labels and
 * currentButtonIcons. onButtonClick maps the tapped grid position to buttonActivities and launches
 * that screen, mostly with putObservationExtras. onActivityResult re-runs the same state checks
 * and grid rebuild before handling the request code that came back. Each openSession call here is
 * paired with DaoSessionHelper.release in a finally block, and failures are logged through AppLog
 * and passed to errorReporter rather than thrown.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.ActionClickListener;
import app.adapters.MultiModeArrayAdapter;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.ui.addobservation.plus.AdditionalInformation;
import ch.drareren.naturalist.ui.addobservation.plus.AtlasActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ColonyExtendedActivity;
import ch.drareren.naturalist.ui.addobservation.plus.CommentActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DeadActivity;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.ui.addobservation.plus.DetailShortcutActivity;
import ch.drareren.naturalist.ui.addobservation.plus.FormChangeDataActivity;
import ch.drareren.naturalist.ui.addobservation.plus.PhotoActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProtocolActivity;
import ch.drareren.naturalist.ui.addobservation.plus.RingActivity;
import ch.drareren.naturalist.ui.addobservation.plus.TraceActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.ProgressCounter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import app.sync.DrarerenSync;
import app.listeners.HiddenToggleActivity;
import logging.AppLog;
import menus.FormMenuBuilder;
import reporting.ErrorReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlusActivity extends AppCompatActivity {

	public static final int DEFAULT_REQUEST_CODE = 0;
	/**
	 * When true, onButtonClick returns before reading the tapped view, so every grid tap is
	 * ignored.
	 */
	public boolean buttonsDisabled = false;
	public boolean isUpdate = false;
	public boolean hasTrace = false;
	public String protocolName = "";
	public Integer protocolWebsiteId = 0;
	public boolean hasProtocolExtended = false;
	/**
	 * Nonzero only when the launching intent carried ORIGINAL_OBSERVATION_ID; putObservationExtras
	 * forwards it only in that case, so 0 doubles as the marker for no original.
	 */
	public long originalObservationId = 0;
	/**
	 * Set in onCreate when an update arrives with ORIGINAL_OBSERVATION_ID; buildButtons then
	 * leaves out the map button and the form-only time, data, protocol and trace buttons.
	 */
	public boolean isOriginalCopy = false;
	public boolean hasPhotos = false;
	public boolean isFormObservation = false;
	public long formId = 0;
	/**
	 * Copied from the intent; when true, onCreateOptionsMenu inflates no form menu, and
	 * putObservationExtras forwards the value.
	 */
	public boolean hasFormTimeStop = false;
	public boolean isPreviousObservation = false;
	public boolean hasProtocol = false;
	/**
	 * Observation timestamp in milliseconds, read from the stored record in onCreate; it drives
	 * the atlas period check and the project lookups in buildButtons.
	 */
	public long observedAt = 0;
	public final ErrorReporter errorReporter = ErrorReporter.getInstance();
	public boolean hasProject = false;
	public String projectIdUniversal = "";
	public boolean hasProjectButtons = false;
	public boolean hasButtons = false;
	public int projectWebsiteId = 0;
	public boolean hasColony = false;
	/**
	 * Taken from the first field protocol's conflicting_with_colony value; when true, buildButtons
	 * adds no colony button, and the result for request 310 opens no colony screen and erases
	 * nothing.
	 */
	public boolean conflictsWithColony = false;
	/**
	 * Holds the id reached through the observation's specie, family and taxo group in onCreate;
	 * button requirements, preference keys and the detail and custom field lookups are all keyed
	 * on it.
	 */
	public long taxonomicId;
	/**
	 * Set only in onCreate's form branch from the form's id_taxo_group, falling back to
	 * taxonomicId when that is 0, so outside a form it stays 0 for the project button condition.
	 */
	public long taxoGroupId;
	public boolean isSimultaneousForm = false;
	public boolean isSpeciesWithNumber = false;
	public long observationId;
	public String siteId = "";
	public String placeId = "";
	public boolean editFromMap = false;
	public boolean nullCount = false;
	/**
	 * Colony mode from ObservationUtils.getColonyMode: 2 adds ColonyActivity, 3 adds
	 * ColonyExtendedActivity and 1 adds neither; 1 is also the value kept when the lookup fails.
	 */
	public int colonyState = 1;
	/**
	 * True when no form id was passed or the stored observation has no id_form; it stops
	 * putObservationExtras from sending FORM_ID and skips the field protocol and extended protocol
	 * setup.
	 */
	public boolean noForm;
	public int preferredLanguageId;

	public Toolbar toolbar;
	public GridView buttonGrid;
	public TextView speciesText;
	public TextView estimationText;
	public TextView numberText;
	/**
	 * Grid position of the last tapped button, parsed from the view tag; it doubles as the request
	 * code for most launched screens and for PhotoActivity after a gallery or camera result.
	 */
	public int clickedButtonIndex;
	public TextView dateText;
	/**
	 * Target of a camera capture; the 202 result branch reads its path and passes the Uri itself
	 * to PhotoActivity, so it must be set before that result arrives.
	 */
	public Uri mPhotoUri;

	public SharedPreferences preferences;

	/**
	 * Five parallel arrays rebuilt by buildButtons: one index describes one grid button, its
	 * normal icon, its icon once data exists, the screen class it opens and its requirement list.
	 */
	public String[] buttonLabels;
	public int[] buttonIcons;
	public int[] changedButtonIcons;
	/**
	 * Icons actually shown by refreshGrid: a copy of buttonIcons made by updateButtonStates, with
	 * entries switched to changedButtonIcons where the observation already holds that kind of
	 * data.
	 */
	public int[] currentButtonIcons;
	public Class[] buttonActivities;
	/**
	 * Each entry lists values that show the button: -1 always shows it, any other value shows it
	 * only when it equals taxonomicId.
	 */
	public Integer[][] buttonRequirements;
	/**
	 * Scratch lists that addButton appends to and buildButtons clears, converts into the arrays
	 * above and then filters.
	 */
	public final ArrayList<String> buttonLabelList = new ArrayList<>();
	public final ArrayList<Integer> buttonIconList = new ArrayList<>();
	public final ArrayList<Integer> changedButtonIconList = new ArrayList<>();
	public final ArrayList<Class> buttonActivityList = new ArrayList<>();
	public final ArrayList<Integer[]> buttonRequirementList = new ArrayList<>();

	/**
	 * Unboxes the list into a new int array in iteration order; a null element would throw
	 * NullPointerException during unboxing.
	 */
	public static int[] toIntArray(ArrayList<Integer> list){
		int[] ret = new int[list.size()];
		int i = 0;
		for (Integer e : list) {
			ret[i++] = e;
		}
		return ret;
	}

	/**
	 * Writes the extras most launched screens receive from this class: observation, taxonomic
	 * group, update flag, form time stop, observation time and simultaneous form flag.
	 */
	public final void putObservationExtras(Intent intent) {
		intent.putExtra("OBSERVATION_ID", observationId);
		intent.putExtra("TAXONOMIC_ID", taxonomicId);
		intent.putExtra("IS_UPDATE", isUpdate);
		// Without a form, FORM_ID is left out entirely rather than sent as 0.
		if (!noForm) {
			intent.putExtra("FORM_ID", formId);
		}
		intent.putExtra("EXTRA_FORM_HAS_TIMESTOP", hasFormTimeStop);
		intent.putExtra("EXTRA_OBSERVED_AT", observedAt);
		intent.putExtra("PROTOCOL_IS_SIMULTANEOUS_FORM", isSimultaneousForm);
		// 0 marks no original, so in that case no key is sent at all.
		if (originalObservationId != 0) intent.putExtra("ORIGINAL_OBSERVATION_ID", originalObservationId);
	}

	/**
	 * Appends one button to all five lists at once, which keeps their indexes aligned; the order
	 * of calls is the order on screen.
	 */
	public final void addButton(String label, int icon, int changedIcon, Class activity, Integer[] requirements) {
		buttonLabelList.add(label);
		buttonIconList.add(icon);
		changedButtonIconList.add(changedIcon);
		buttonActivityList.add(activity);
		buttonRequirementList.add(requirements);
	}

	/**
	 * Returns true when the observation has at least one module row named colony or
	 * colony_extended; a database error is reported and yields false.
	 */
	public final boolean hasColonyInfo() {
		// Check for a colony module of the observation
		boolean hasColonyInfo = false;

		try {
			ModuleDao moduleDao = DaoSessionHelper.openSession(this, false).getModuleDao();
			QueryBuilder <ch.drareren.naturalist.dao.Module> modulesQuery = moduleDao.queryBuilder();
			modulesQuery.where( ModuleDao.Properties.Module_name.eq("colony") , ModuleDao.Properties.Id_observation.eq(observationId));
			List <ch.drareren.naturalist.dao.Module> modulesResultList = modulesQuery.list();

			// The extended name is only queried when no plain colony row exists.
			if (!modulesResultList.isEmpty()) hasColonyInfo = true;

			else {
				QueryBuilder <ch.drareren.naturalist.dao.Module> modulesQueryExtended = moduleDao.queryBuilder();
				modulesQueryExtended.where( ModuleDao.Properties.Module_name.eq("colony_extended") , ModuleDao.Properties.Id_observation.eq(observationId));
				List <ch.drareren.naturalist.dao.Module> modulesResultListExtended = modulesQueryExtended.list();

				if (!modulesResultListExtended.isEmpty()) hasColonyInfo = true;
			}
		}
		catch (Exception e){
			AppLog.d("FieldNotes", "Error PlusActivity observationId ("+observationId+") checkHasColonyInfo:"+e.getMessage());
			errorReporter.report(e);
		}
		finally {
			DaoSessionHelper.release();
		}

		return hasColonyInfo;
	}

	/**
	 * Runs for every returning screen whatever the request or result code: trace, colony and
	 * button state are refreshed and the grid redrawn first, then the request code decides any
	 * follow-up, which happens only on RESULT_OK.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check trace
		if (isFormObservation && isUpdate && hasTrace) {
			// On update of a form observation the form row is read again and hasTrace is cleared
			// when its trace is null or empty; this check can only clear the flag, never set it.
			try{
				FormDao formDao = DaoSessionHelper.openSession(PlusActivity.this, false).getFormDao();
				QueryBuilder <Form> formQuery = formDao.queryBuilder();
				formQuery.where( FormDao.Properties.Id.eq(formId));
				Form form = formQuery.unique();
				if (form != null){
					final String oldFormTrace = form.getTrace();
					if (oldFormTrace == null || oldFormTrace.isEmpty()) {
						hasTrace = false;
					}
				}
			}
			catch (Exception e){
				AppLog.d("FieldNotes", "Error PlusActivity Check delete trace:"+e.getMessage());
				errorReporter.report(e);
			}
			finally {
				DaoSessionHelper.release();
			}
		}

		// Check if colony
		colonyState = computeColonyState();

		// Both colony values are read fresh from the database, because buildButtons reads
		// colonyState and updateButtonStates reads hasColony.
		hasColony = hasColonyInfo();

		// Check details
		try{
			ObservationDetailDao detailsDao = DaoSessionHelper.openSession(PlusActivity.this, false).getObservationDetailDao();
			QueryBuilder <ObservationDetail> observationDetailQuery = detailsDao.queryBuilder();
			observationDetailQuery.where( ObservationDetailDao.Properties.Id_observation.eq(observationId));
			observationDetailQuery.list().isEmpty();
		} catch (Exception e) {
			AppLog.d("FieldNotes", "Error PlusActivity checkDetails:" + e.getMessage());
			errorReporter.report(e);
		} finally {
			DaoSessionHelper.release();
		}

		// The three calls must stay in this order: buildButtons replaces the arrays,
		// updateButtonStates sizes currentButtonIcons from the new buttonIcons, and refreshGrid
		// hands labels and icons to a new adapter.
		buildButtons();
		updateButtonStates();
		refreshGrid();

		if (resultCode == RESULT_OK) {

			if (requestCode == 201) {
				// The selected content Uri is resolved to a file path through the MediaStore DATA
				// column. A null cursor, or one without a row or the DATA column, shows an error
				// dialog instead of opening PhotoActivity.
				Uri selectedImage = data.getData();
				String[] filePath = {MediaStore.Images.Media.DATA};
				Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
				int columnIndex = -1;
				// A cursor that is null, has no row or lacks the DATA column leaves columnIndex
				// below 0; a non-null cursor is closed on both paths, before the launch or the
				// dialog.
				if (c != null && c.moveToFirst()) columnIndex = c.getColumnIndex(filePath[0]);
				if (c != null && columnIndex < 0) c.close();
				if (c != null && columnIndex >= 0) {
					// an image has been selected
					String picturePath = c.getString(columnIndex);
					c.close();
					Intent intent = new Intent(PlusActivity.this, PhotoActivity.class);
					intent.putExtra("OBSERVATION_ID", observationId);
					intent.putExtra("PHOTO_CHOICE", 1);
					intent.putExtra("PHOTO_PATH", picturePath);
					intent.putExtra("PHOTO_URI", selectedImage);
					// The gallery path goes out as PHOTO_CHOICE 1 together with the original
					// content Uri, and PhotoActivity's result comes back under the grid position
					// as request code.
					startActivityForResult(intent, clickedButtonIndex);
				}
				// No image has been selected
				else {
					final AlertDialog alert = new AlertDialog.Builder(this)
							.setTitle(R.string.plus_photo_image_not_loaded_title)
							.setMessage(R.string.login_dialog_general_error_message)
							.create();
					alert.show();
				}
			}

			else if (requestCode == 202) {
				// Camera result: the same PhotoActivity hand-off as the gallery branch but with
				// PHOTO_CHOICE 2, and the path comes from mPhotoUri rather than from the returned
				// intent.
				Intent intent = new Intent(PlusActivity.this, PhotoActivity.class);
				intent.putExtra("OBSERVATION_ID", observationId);
				intent.putExtra("PHOTO_CHOICE", 2);
				intent.putExtra("PHOTO_PATH", mPhotoUri.getPath());
				intent.putExtra("PHOTO_URI", mPhotoUri);
				startActivityForResult(intent, clickedButtonIndex);
			}

			else if (requestCode == 308) {
				// Returned from the number screen, launched with 308: the summary labels are
				// redrawn from the stored estimation code and quantity, using the same mapping as
				// onCreate.
				try{
					ObservationDao observationDao = DaoSessionHelper.openSession(PlusActivity.this, false).getObservationDao();
					Observation loadedObservation = observationDao.load(observationId);

					// NO_VALUE shows x and leaves numberText untouched; MINIMUM and ESTIMATION
					// prefix the quantity with ≥ or ~, and any other code shows the bare quantity,
					// so MINIMUM with 12 shows ≥ and 12.
					if (loadedObservation.getEstimation_code().equals("NO_VALUE")){
						estimationText.setText("x ");
					} else if (loadedObservation.getEstimation_code().equals("MINIMUM")) {
						estimationText.setText("≥");
						numberText.setText(loadedObservation.getQuantity() + " ");
					} else if (loadedObservation.getEstimation_code().equals("ESTIMATION")){
						estimationText.setText("~");
						numberText.setText(loadedObservation.getQuantity() + " ");
					} else {
						estimationText.setText("");
						numberText.setText(loadedObservation.getQuantity() + " ");
					}
				} catch (Exception e){
					AppLog.d("FieldNotes", "Error PlusActivity onActivityResult REQUEST_CODE_PLUS_ESTIM_QUANTITY:" + e.getMessage());
					errorReporter.report(e);
				} finally {
					DaoSessionHelper.release();
				}
			}

			else if (requestCode == 310) {
				// Returned from the atlas or shortcut screen (310): colonyState and hasColony were
				// recomputed above, so this branch compares the new colony mode with what is
				// stored. A colony screen opens only when none is recorded yet, and when the mode
				// is 1 any stored colony rows are deleted.
				if (!conflictsWithColony) {
					if (colonyState == 2) {
						if (!hasColony) {
							Intent intent = new Intent(PlusActivity.this, ColonyActivity.class);
							intent.putExtra("OBSERVATION_ID", observationId);
							intent.putExtra("TAXONOMIC_ID", taxonomicId);
							intent.putExtra("FORM_ID", formId);
							startActivityForResult(intent, DEFAULT_REQUEST_CODE);
						}
					} else if (colonyState == 3) {
						if (!hasColony) {
							Intent intent = new Intent(PlusActivity.this, ColonyExtendedActivity.class);
							intent.putExtra("OBSERVATION_ID", observationId);
							intent.putExtra("TAXONOMIC_ID", taxonomicId);
							intent.putExtra("FORM_ID", formId);
							startActivityForResult(intent, DEFAULT_REQUEST_CODE);
						}
					} else if (colonyState == 1) {
						// Mode 1 adds no colony button, so colony data still on record is removed
						// here.
						if (hasColony) {
							// erase colony data
							try {
								ModuleDao moduleDao = DaoSessionHelper.openSession(this, false).getModuleDao();
								ch.drareren.naturalist.dao.Module module = new ch.drareren.naturalist.dao.Module();
								
								QueryBuilder <ch.drareren.naturalist.dao.Module> modulesQuery = moduleDao.queryBuilder();
								modulesQuery.where( ModuleDao.Properties.Module_name.eq("colony") , ModuleDao.Properties.Id_observation.eq(observationId));
								List <ch.drareren.naturalist.dao.Module> modulesResultList = modulesQuery.list();

								// Only the first matching row of each name is deleted.
								if (!modulesResultList.isEmpty()) {
									module = modulesResultList.get(0);
									moduleDao.delete(module);
								}

								QueryBuilder <ch.drareren.naturalist.dao.Module> modulesQueryExtended = moduleDao.queryBuilder();
								modulesQueryExtended.where( ModuleDao.Properties.Module_name.eq("colony_extended") , ModuleDao.Properties.Id_observation.eq(observationId));
								List <ch.drareren.naturalist.dao.Module> modulesResultListExtended = modulesQueryExtended.list();

								if (!modulesResultListExtended.isEmpty()) {
									module = modulesResultListExtended.get(0);
									moduleDao.delete(module);
								}
							}
							catch (Exception e) {
								AppLog.d("FieldNotes", "Error PlusActivity observationId ("+observationId+") emptyColonyInfo:"+e.getMessage());
								errorReporter.report(e);
							}
							finally {
								DaoSessionHelper.release();
							}
						}
					}
				}
			}

			else if (requestCode == 200) {
				// Returned from the detail screen (200): the detail quantities are summed and the
				// observation quantity is raised to that sum when it is lower, never lowered. For
				// details of 3 and 4 the total is 7, so a stored 5 becomes 7 while a stored 10
				// stays 10.
				try{
					DaoSession session = DaoSessionHelper.openSession(PlusActivity.this, true);
					ObservationDetailDao detailsDao = session.getObservationDetailDao();
					int totalCount;
					QueryBuilder <ObservationDetail> observationDetailQuery = detailsDao.queryBuilder();
					observationDetailQuery.where( ObservationDetailDao.Properties.Id_observation.eq(observationId));
					List <ObservationDetail> detailsResultList = observationDetailQuery.list();
					if (detailsResultList.size() == 0) {
						totalCount = 0;
					}
					else {
						totalCount = 0;
						for (int k = 0; k < detailsResultList.size(); k++){
							totalCount += detailsResultList.get(k).getQuantity();
						}
					}
					ObservationDao observationDao2 = session.getObservationDao();
					Observation loadedObservation = observationDao2.load(observationId);
					// Observations recorded without a count (NO_VALUE) keep their quantity
					// whatever the details add up to.
					if (!loadedObservation.getEstimation_code().equals("NO_VALUE")) {
						if (loadedObservation.getQuantity() < totalCount){
							loadedObservation.setQuantity(totalCount);
							loadedObservation.update();
							numberText.setText(totalCount + " ");
						}
					}

				} catch (Exception e) {
					AppLog.d("FieldNotes", "Error PlusActivity onActivityResult REQUEST_CODE_DETAIL_ADD:" + e.getMessage());
					errorReporter.report(e);
				} finally {
					DaoSessionHelper.release();
				}
			}
		}
	}

	/**
	 * Handle button click. Activity name for clicked button is in the array field "buttonActivities" on its position.
	 * @param v the button view object
	 */
	public void onButtonClick(View v){
		if (buttonsDisabled){
			return;
		}

		// The grid view's tag must hold the button's index as text; that index selects the screen
		// in buttonActivities and is kept in clickedButtonIndex for the request code.
		clickedButtonIndex = Integer.parseInt(v.getTag().toString());
		Class clickedActivity = buttonActivities[clickedButtonIndex];

		// This button toggles the hidden state of the observation - not an activity.
		if (clickedActivity == HiddenToggleActivity.class) {
			try{
				ObservationDao observationDao = DaoSessionHelper.openSession(this, false).getObservationDao();
				// Hidden toggles directly on the record without opening a screen: null counts as
				// not hidden, so the first tap on a null value sets it to true.
				Observation loadedObservation = observationDao.load(observationId);
				if (loadedObservation.getHidden() != null && loadedObservation.getHidden())
					loadedObservation.setHidden(false);
				else
					loadedObservation.setHidden(true);
				observationDao.update(loadedObservation);

				// Every hidden-toggle button in the grid gets the icon matching the new state, and
				// the grid is redrawn without rebuilding the button arrays.
				for (int i = 0; i < buttonActivities.length; i++) {
					if (buttonActivities[i] == HiddenToggleActivity.class) {
						if (loadedObservation.getHidden() != null && loadedObservation.getHidden())
							currentButtonIcons[i] = changedButtonIcons[i];
						else
							currentButtonIcons[i] = buttonIcons[i];
					}
				}
				refreshGrid();
				
			} catch (Exception e) {
				AppLog.d("FieldNotes", "Error PlusActivity onButtonClick:" + e.getMessage());
				errorReporter.report(e);
			} finally {
				DaoSessionHelper.release();
			}
		}

		else if (clickedActivity == PhotoActivity.class && !hasPhotos) {
			// Before any photo exists, a storage permission comes before the source dialog:
			// WRITE_EXTERNAL_STORAGE below API 33, READ_MEDIA_IMAGES from API 33. When
			// checkAndRequest returns true the dialog opens at once; otherwise the grant arrives
			// in onRequestPermissionsResult under 307. Once photos exist, the photo button falls
			// through to the last branch and opens PhotoActivity directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){ //For API < 33
				if (new PermissionRequester(this,
					R.string.plus_ask_external_storage_title,
					R.string.plus_ask_external_storage_message,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).checkAndRequest(307)) {
					showPhotoSourceDialog();
				}
			}
			else { //For API >= 33
				if (new PermissionRequester(this,
					R.string.plus_ask_external_storage_title,
					R.string.plus_ask_external_storage_message,
					new String[]{Manifest.permission.READ_MEDIA_IMAGES}).checkAndRequest(307)) {
					showPhotoSourceDialog();
				}
			}

		} else if (clickedActivity == SpecieFragmentActivity.class) {
			// Species list or taxonomic levels, depending on the display preference
			Class targetActivity;
			// The stored display preference defaults to 2, which opens the species list; any other
			// value opens the taxonomic level screen instead.
			String displayPref = preferences.getString("preference_key_species_display", "2");
			if (displayPref.equals("2"))
				targetActivity = SpecieFragmentActivity.class;
			else
				targetActivity = LevelTaxonomicActivity.class;
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			startActivityForResult(intent, clickedButtonIndex);

		}

		else if (clickedActivity == MapActivity.class) {
			Class targetActivity = buttonActivities[clickedButtonIndex];
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			// For a form observation opened as a previous one, the form, observation, current time
			// and a source value of 3 are saved to preferences, and the same time goes into the
			// intent as EXTRA_TIMESTAMP_VERIF.
			if (isFormObservation && isPreviousObservation){
				long actualTimestamp = new Date().getTime();
				intent.putExtra("DELAYED_FORM_IS_UPDATE", true);
				intent.putExtra("EXTRA_TIMESTAMP_VERIF", actualTimestamp);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("last_id_form", formId);
				editor.putLong("last_id_observation", observationId);
				editor.putLong("last_timestamp", actualTimestamp);
				editor.putInt("last_source", 3);
				editor.apply();
			}
			// Unlike the other launches, the map always receives IS_PREVIOUS_OBSERVATION as true,
			// whatever the incoming flag was.
			intent.putExtra("IS_PREVIOUS_OBSERVATION", true);
			startActivityForResult(intent, clickedButtonIndex);
		}

		else if (clickedActivity == DetailAddActivityV2.class) {
			// Detail accuracy is checked for the current group before the detail screen opens, and
			// request code 200 routes its result to the quantity sum in onActivityResult.
			ObservationUtils.checkDetailsAccuracy(this, observationId, taxonomicId);
			Class targetActivity = buttonActivities[clickedButtonIndex];
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			startActivityForResult(intent, 200);
		}

		else if (clickedActivity == NumberActivity.class) {
			Class targetActivity = buttonActivities[clickedButtonIndex];
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			// 308 routes the result to the summary label refresh.
			startActivityForResult(intent, 308);
		}

		else if (clickedActivity == AtlasActivity.class) {
			Class targetActivity = buttonActivities[clickedButtonIndex];
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			// 310 routes the result to the colony handling, the same code used when onCreate opens
			// the atlas screen on its own.
			startActivityForResult(intent, 310);
		}

		// Direction tool has its own management
		else if (clickedActivity == DirectionView.class){
			// The direction button launches nothing; the tap installs a touch listener on the
			// tapped view itself.
			v.setOnTouchListener(new ViewTouchListener(this, 1));
		}

		// For all other buttons
		else {
			// Remaining screens get the common extras and come back under their grid position;
			// positions stay far below the numbered branches in onActivityResult, so only its
			// common refresh runs.
			Class targetActivity = buttonActivities[clickedButtonIndex];
			Intent intent = new Intent(PlusActivity.this, targetActivity);
			putObservationExtras(intent);
			startActivityForResult(intent, clickedButtonIndex);
		}
	}

	/**
	 * Reads the launch extras, loads the observation to fill the summary and the form, protocol
	 * and project state, then builds the grid; during creation it may also open
	 * ProjectInfoActivity, ProtocolActivity and an atlas or shortcut screen on top of itself.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_plus);
		
		// Retrieve the "Observation ID" that has been passed.
		Bundle extras =  getIntent().getExtras();
		if (extras != null) {
			// A missing OBSERVATION_ID reads as 0, since no default is passed.
			observationId = extras.getLong("OBSERVATION_ID");
			formId = extras.getLong("FORM_ID", 0);
			siteId = extras.getString("SITE_ID", "");
			isPreviousObservation = extras.getBoolean("IS_PREVIOUS_OBSERVATION");
			boolean formPreviousHasTimeStop = extras.getBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", false);
			isUpdate = extras.getBoolean("IS_UPDATE", false);
			isSimultaneousForm = extras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
			// A form observation is one launched with a nonzero FORM_ID; noForm starts as its
			// inverse and may still be forced true once the stored record is loaded.
			isFormObservation = (formId != 0);
			noForm = !(isFormObservation);
			isSpeciesWithNumber = extras.getBoolean("EXTRA_IS_SPECIES_WITH_NUMBER", false);
			hasFormTimeStop = extras.getBoolean("EXTRA_FORM_HAS_TIMESTOP", false);
			editFromMap = extras.getBoolean("EXTRA_EDIT_FROM_MAP_OBS_LIST", false);
			placeId = extras.getString("PLACE_ID", "");
			nullCount = extras.getBoolean("EXTRA_NULL_COUNT", false);
			if (isSpeciesWithNumber){
				if (extras.containsKey("ORIGINAL_OBSERVATION_ID"))
					originalObservationId = extras.getLong("ORIGINAL_OBSERVATION_ID");
			}
			// An update carrying an original id marks this screen as editing a copy, which trims
			// the button set in buildButtons.
			if (isUpdate && extras.containsKey("ORIGINAL_OBSERVATION_ID")) {
				originalObservationId = extras.getLong("ORIGINAL_OBSERVATION_ID");
				isOriginalCopy = true;
			}

			// protocol
			if (extras.containsKey("SITE_ID")){
				// Only the presence of the SITE_ID key matters here, so even an empty site id
				// enables protocol handling; a form's stored protocol data can still override name
				// and id below.
				hasProtocol = true;
				protocolName = extras.getString("PROTOCOL_NAME");
				protocolWebsiteId = extras.getInt("PROTOCOL_ID_WEBSITE");
			}
			// project
			if (extras.containsKey("EXTRA_PROJECT_ID")) {
				hasProject = true;
				projectIdUniversal = extras.getString("EXTRA_PROJECT_ID");
				projectWebsiteId = extras.getInt("PROJECT_ID_WEBSITE");
				// projectIdUniversal and projectWebsiteId must be assigned first, since
				// hasProjectButtons looks the project up by both.
				hasProjectButtons = hasProjectButtons();
			}
		}

		// Get a reference to the action-bar
		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.plus_title);
		// On update the navigation icon becomes a validate mark, and the up affordance is turned
		// off for form observations.
		if (isUpdate) toolbar.setNavigationIcon(R.drawable.ic_action_validate);
		getSupportActionBar().setDisplayHomeAsUpEnabled(!isFormObservation);
		getSupportActionBar().setDisplayShowHomeEnabled(!isFormObservation);
		// Preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(PlusActivity.this);

		// Get access to the sum text view
		speciesText = findViewById(R.id.plus_sum_specie);
		estimationText = findViewById(R.id.plus_sum_estimation);
		numberText = findViewById(R.id.plus_sum_number);
		dateText = findViewById(R.id.plus_sum_text_date);

		// Get access to the button grid.
		buttonGrid = findViewById(R.id.plus_gridview);
		// Defaults used when loading fails: equal start and end mean no atlas period, and -1 marks
		// a missing atlas code.
		int atlasStart = 0;
		int atlasEnd = 0;
		int atlasCode = -1;
		// Any exception in this block skips the rest of it, including the form and project setup,
		// but the protocol check and button building after the finally still run.
		try{
			// Fill species
			DaoSession daoSession = DaoSessionHelper.openSession(PlusActivity.this, false);
			ObservationDao observationDao = daoSession.getObservationDao();
			ObservationDetailDao detailsDao = daoSession.getObservationDetailDao();
			Observation loadedObservation = observationDao.load(observationId);

			// A stored record without a form id counts as having no form even when FORM_ID was
			// passed; isFormObservation is not changed by this.
			if (loadedObservation.getId_form() == null){
				// no form
				noForm = true;
			}
			observedAt = loadedObservation.getObservated_at();
			// A null atlas code leaves -1, which later allows the automatic atlas screen.
			if (loadedObservation.getAtlas_code() != null) atlasCode = loadedObservation.getAtlas_code();

			QueryBuilder<ObservationDetail> observationDetailQuery = detailsDao.queryBuilder();
			observationDetailQuery.where( ObservationDetailDao.Properties.Id_observation.eq(observationId));
			List<ObservationDetail> detailsResultList = observationDetailQuery.list();

			// Get taxo group
			taxonomicId = loadedObservation.getSpecie().getFamily().getTaxoGroup().getId();

			// Get preferred language
			String languageId = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
			// The species name language comes from a per-group preference, falling back to an id
			// derived from the device language; a non-numeric stored value throws and ends this
			// block early.
			preferredLanguageId = Integer.parseInt(preferences.getString("preference_key_species_lang_" + String.valueOf(taxonomicId), languageId));

			SpecieDao specieDao = daoSession.getSpecieDao();
			Specie loadedSpecie = specieDao.load(loadedObservation.getId_specie());
			// Atlas start and end are day-of-year numbers of the species, compared with the
			// observation day near the end of onCreate.
			atlasStart = loadedSpecie.getAtlas_start();
			atlasEnd = loadedSpecie.getAtlas_end();
			if (loadedObservation.getEstimation_code().equals("NO_VALUE")){
				estimationText.setText("x ");
			} else if (loadedObservation.getEstimation_code().equals("MINIMUM")) {
				estimationText.setText("≥");
				numberText.setText(loadedObservation.getQuantity() + " ");
			} else if (loadedObservation.getEstimation_code().equals("ESTIMATION")){
				estimationText.setText("~");
				numberText.setText(loadedObservation.getQuantity() + " ");
			} else {
				estimationText.setText("");
				numberText.setText(loadedObservation.getQuantity() + " ");
			}
			speciesText.setText(loadedSpecie.getName(preferredLanguageId));

			// Set date
			long observed_at_date_val = loadedObservation.getObservated_at();
			boolean no_time = loadedObservation.getNo_time();
			DateFormat dateFormat_TimeYesSec = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
			DateFormat dateFormat_NoTime = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
			DateFormat timeFormat_TimeYesSec = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

			Date observedAtDate = new Date(observed_at_date_val);
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			final String observedAtString;
			// Date-only records show the long date alone; others add a short time, both in the
			// default locale.
			if (no_time){
				observedAtString = DateFormat.getDateInstance(SimpleDateFormat.LONG).format(observedAtDate);
			}
			else {
				observedAtString = DateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT).format(observedAtDate);
			}
			dateText.setText(observedAtString);

			if (isFormObservation) {
				FormDao formDao = daoSession.getFormDao();
				QueryBuilder <Form> formFormQuery = formDao.queryBuilder();
				formFormQuery.where(FormDao.Properties.Id.eq(formId));
				Form form = formFormQuery.unique();
				if (form != null) {
					LinearLayout timeLayout = findViewById(R.id.time_notification_viewer);
					ProgressBar progressBar = findViewById(R.id.progressBar);
					TextView counterText = findViewById(R.id.progressBarText);
					TextView goalText = findViewById(R.id.progressBarGoalText);
					ImageView pauseButton = findViewById(R.id.progressTimePause);
					String id_form = form.getId_form();
					// The form's timer display is built from the form's own id string and brought
					// back through restoreCounter.
					ProgressCounter progressCounter = new ProgressCounter(timeLayout, progressBar, 0, PlusActivity.this, counterText, goalText, pauseButton, id_form);
					progressCounter.restoreCounter();

					// Protocol
					String jsonProtocol = form.getProtocol_data();
					taxoGroupId = form.getId_taxo_group();
					// A form without its own taxonomic group uses the observation's group.
					if (taxoGroupId == 0) {
						taxoGroupId = taxonomicId;
					}
					if (jsonProtocol != null) {
						if (!jsonProtocol.isEmpty()) {
							try {
								hasProtocol = true;
								ObjectMapper formProtocolMapper = new ObjectMapper();
								// Protocol data is JSON with a protocol object holding
								// protocol_name and id_website; id_website must be a string of
								// digits because its text value is parsed. hasProtocol is set
								// before parsing, so it stays true even when parsing throws.
								JsonNode formProtocolJsonTree = formProtocolMapper.readTree(jsonProtocol).get("protocol");
								protocolName = formProtocolJsonTree.get("protocol_name").textValue();
								protocolWebsiteId = Integer.parseInt(formProtocolJsonTree.get("id_website").textValue());
							} catch (Exception e) {
								AppLog.d("FieldNotes", "Error ProtocolActivity loading protocol data formId(" + formId + "):" + e.getMessage());
								errorReporter.report(e);
							}
						}
					}

					// trace
					String formTrace = form.getTrace();
					// Any non-empty stored trace turns on the trace button for updates of form
					// observations.
					if (formTrace != null){
						if (!formTrace.isEmpty()){
							hasTrace = true;
						}
					}
				}
			}

			// Project without form
			if (!(isFormObservation) && hasProject && !isUpdate) {
				// New observations outside a form that belong to a project go straight to
				// ProjectInfoActivity when the project's JSON has a non-empty custom_fields node;
				// result code 309 has no branch in onActivityResult, so only the common refresh
				// runs on return.
				ProjectDao projectDao = daoSession.getProjectDao();
				QueryBuilder<Project> projectQuery = projectDao.queryBuilder();
				projectQuery.where( ProjectDao.Properties.Id_universal.eq(projectIdUniversal), ProjectDao.Properties.Id_website.eq(projectWebsiteId));
				Project project = projectQuery.unique();
				if (project != null){
					ObjectMapper projectMapper = new ObjectMapper();
					JsonNode projectJsonTree = projectMapper.readTree(project.getJson_data()).get("custom_fields");
					if (projectJsonTree != null && projectJsonTree.size() > 0){
						// there are specific custom fields in the project, we engage the user to fill them
						Intent intent = new Intent(this, ProjectInfoActivity.class);
						intent.putExtra("OBSERVATION_ID", observationId);
						intent.putExtra("EXTRA_PROJECT_ID", projectIdUniversal);
						intent.putExtra("FORM_ID", 0);
						intent.putExtra("IS_UPDATE", false);
						startActivityForResult(intent, 309);
					}
				}
			}
		}
		catch (Exception e) {
			AppLog.d("FieldNotes", "Error PlusActivity onCreate:" + e.getMessage());
			errorReporter.report(e);
		}
		finally {
			DaoSessionHelper.release();
		}

		// Protocol
		if (formId != 0 && !noForm) {
			// For a form with a protocol, only the first field protocol is read: a non-empty
			// buttons node makes the automatic atlas launch use the shortcut screen, and
			// conflicting_with_colony equal to the text 1 suppresses colony buttons.
			if (ObservationSaver.isProtocol(this, formId)) {
				List<FieldProtocol> fieldProtocolsList = ObservationSaver.listFieldProtocols(this, formId);
				if (fieldProtocolsList.size() > 0) {
					ObjectMapper fieldProtocolMapper;
					JsonNode fieldProtocolJsonTree;
					try {
						fieldProtocolMapper = new ObjectMapper();
						fieldProtocolJsonTree = fieldProtocolMapper.readTree(fieldProtocolsList.get(0).getJson_data()).get("buttons");
						if (fieldProtocolJsonTree != null) {
							if (fieldProtocolJsonTree.size() > 0) {
								hasButtons = true;
							}
						}
						fieldProtocolJsonTree = fieldProtocolMapper.readTree(fieldProtocolsList.get(0).getJson_data()).get("conflicting_with_colony");
						if (fieldProtocolJsonTree != null) {
							conflictsWithColony = fieldProtocolJsonTree.textValue().equals("1");
						}
					} catch (Exception e) {
						errorReporter.report(e);
					}
				}
			}
		}

		// The extended protocol button needs a protocol, a form and at least one protocol field
		// shown on this screen. For a new observation the protocol screen also opens by itself,
		// once; the stored PLUS_LAST_ID_OBSERVATION stops it from opening again when this screen
		// is created again for the same observation.
		if (hasProtocol && !noForm && hasProtocolFields()) {
			if (!isUpdate && observationId != preferences.getLong("PLUS_LAST_ID_OBSERVATION", 0)){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("PLUS_LAST_ID_OBSERVATION", observationId);
				editor.apply();
				Intent intent = new Intent(PlusActivity.this, ProtocolActivity.class);
				intent.putExtra("OBSERVATION_ID", observationId);
				intent.putExtra("TAXONOMIC_ID", taxonomicId);
				intent.putExtra("FORM_ID", formId);
				startActivityForResult(intent, DEFAULT_REQUEST_CODE);
			}
			// Set whether or not the protocol screen was opened, so the button stays available.
			hasProtocolExtended = true;
		}

		// Check if colony
		colonyState = computeColonyState();

		// Same colony refresh as in onActivityResult; conflictsWithColony and hasProtocolExtended
		// are already settled here, so buildButtons sees the full state.
		hasColony = hasColonyInfo();

		buildButtons();
		updateButtonStates();
		refreshGrid();
		
		// Button
		Button saveButton = findViewById(R.id.plus_button_save);
		if (isUpdate)
			saveButton.setText(R.string.plus_detail_valid);
		else
			saveButton.setText(R.string.plus_save);
		saveButton.setOnClickListener(new ActionClickListener(this, 2));

		// Open the atlas screen when the observation date is in the species' atlas period
		if (taxonomicId == 1 && atlasCode == -1) {
			// The check only runs for taxonomicId 1 with no stored atlas code.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(observedAt);
			int day = cal.get(Calendar.DAY_OF_YEAR);
			int year = cal.get(Calendar.YEAR);
			boolean leapYear = (((year % 4 == 0)
					&& (year % 100 != 0))
					|| (year % 400 == 0));

			// Day numbers are put on a leap-year scale so the atlas bounds mean the same date
			// every year: in a common year 1 March is day 60 and becomes 61, as in a leap year,
			// while 28 February stays 59.
			if (day > 59 && ! leapYear) {
				day = day + 1;
			}

			boolean isInAtlasPeriodOfTime;
			// Equal bounds mean no period; start below end is a plain range, and start above end
			// wraps over the new year. With start 300 and end 50, days 320 and 30 are inside and
			// day 100 is not.
			if (atlasStart == atlasEnd) {
				isInAtlasPeriodOfTime = false;
			} else if (atlasStart < atlasEnd) {
				isInAtlasPeriodOfTime = (day >= atlasStart) && (day <= atlasEnd);
			} else {
				isInAtlasPeriodOfTime = (day >= atlasStart) || (day <= atlasEnd);
			}

			if (isInAtlasPeriodOfTime) {
				Class targetActivity;
				// When the project or the field protocol defines buttons, the shortcut screen
				// opens instead of the atlas screen; either way request 310 leads to the colony
				// handling on return.
				if (hasProjectButtons || hasButtons)
					targetActivity = DetailShortcutActivity.class;
				else
					targetActivity = AtlasActivity.class;
				Intent intent = new Intent(PlusActivity.this, targetActivity);
				intent.putExtra("OBSERVATION_ID", observationId);
				intent.putExtra("TAXONOMIC_ID", taxonomicId);
				intent.putExtra("FORM_ID", formId);
				extras.putLong("FORM_ID", formId);
				extras.putBoolean("EXTRA_FORM_HAS_TIMESTOP", hasFormTimeStop);
				if (hasProjectButtons){
					intent.putExtra("EXTRA_PROJECT_ID", projectIdUniversal);
					intent.putExtra("PROJECT_ID_WEBSITE", projectWebsiteId);
				}
				startActivityForResult(intent, 310);
			}
		}

	}

	/**
	 * The form menu appears only for a form observation without a time stop; returning true shows
	 * whatever the menu holds, even when it is empty.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		if (isFormObservation) {
			if (!hasFormTimeStop) {
				getMenuInflater().inflate(R.menu.activity_using_form, menu);
				FormMenuBuilder formMenuBuilder = new FormMenuBuilder(formId, this, observationId, isUpdate, Boolean.valueOf(isSimultaneousForm));
				formMenuBuilder.populate(menu);
			}
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up on an update raises the obs_is_updated flag in preferences before going home;
			// otherwise FormNavigator decides how to leave, given the form and update state.
			if (isUpdate) {
				// Notification to update ObservationList
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("obs_is_updated", "1");
				editor.apply();
				FormNavigator.goToHome(this);
			}
			else {
				FormNavigator.confirmExitForm(this, observationId, formId, isFormObservation, isUpdate, isPreviousObservation);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Every result must be granted, and only request 307, the storage permission asked for
		// photos, reopens the source dialog.
		boolean granted = true;
		for (int result : grantResults)
			granted = granted && result == PackageManager.PERMISSION_GRANTED;

		if (requestCode == 307 && granted)
			showPhotoSourceDialog();
	}

	/**
	 * Asks ObservationUtils.getColonyMode for the mode of the stored species and atlas code, under
	 * the group's website id read from the preference taxo_website_ plus the group id, with -1 as
	 * default. preferences must already be set, so onCreate assigns it before the first call. Any
	 * failure returns 1.
	 */
	public final int computeColonyState() {
		int hasColony = 1;
		try {
			DaoSession daoSession = DaoSessionHelper.openSession(this, false);
			Observation loadedObservation;
			ObservationDao observationDao = daoSession.getObservationDao();
			loadedObservation = observationDao.load(observationId);

			// Get the current taxoweb id
			Integer websiteId = Integer.parseInt(preferences.getString("taxo_website_" + taxonomicId, "-1"));

			hasColony = ObservationUtils.getColonyMode(
				daoSession,
				taxonomicId,
				loadedObservation.getId_specie(),
				loadedObservation.getAtlas_code(),
				websiteId);
		}
		catch (Exception e) {
			AppLog.d("FieldNotes", "Error PlusActivity checkNeedColonyInfo:"+e.getMessage());
			errorReporter.report(e);
		}
		finally {
			DaoSessionHelper.release();
		}
		return hasColony;
	}

	/**
	 * The project's JSON holds buttons as a string that itself contains JSON, so it is parsed
	 * twice: a string holding an array with one element gives true, while an empty string or an
	 * empty array gives false. A missing project or any parse error also gives false.
	 */
	public final boolean hasProjectButtons(){
		boolean hasProjectButtons = false;
		try{
			DaoSession daoSession = DaoSessionHelper.openSession(this, false);
			ProjectDao formDao = daoSession.getProjectDao();
			QueryBuilder <Project> projectsQuery = formDao.queryBuilder();
			projectsQuery.where( ProjectDao.Properties.Id_universal.eq(projectIdUniversal), ProjectDao.Properties.Id_website.eq(projectWebsiteId));
			Project project = projectsQuery.unique();
			if (project != null) {
				try {
					JsonNode projectJsonTree;
					ObjectMapper projectMapper = new ObjectMapper();
					projectJsonTree = projectMapper.readTree(project.getJson_data()).get("buttons");
					if (projectJsonTree != null) {
						if (!projectJsonTree.textValue().equals("")){
							projectJsonTree = projectMapper.readTree(projectJsonTree.textValue());
							if (projectJsonTree != null) {
								if (projectJsonTree.size() > 0) {
									hasProjectButtons = true;
								}
							}
						}
					}
				} catch (Exception e) {
					errorReporter.report(e);
				}
			}
		}
		catch (Exception e) {
			AppLog.d("FieldNotes", "Error checkProjectButtonsExist:"+e.getMessage());
			errorReporter.report(e);
		}
		finally {
			DaoSessionHelper.release();
		}
		return hasProjectButtons;
	}

	/**
	 * True when the field protocol matching protocolWebsiteId and protocolName has, in its
	 * field_list object, at least one field whose display_type is observation_plus.
	 */
	public final boolean hasProtocolFields(){
		boolean hasProtocolFields = false;
		// A zero website id or empty name returns false before any query; a missing row or missing
		// key later ends in the catch and also returns false.
		if (protocolWebsiteId == 0 ||protocolName.equals("")){
			return(false);
		}
		try{
			ObjectMapper fieldProtocolMapper;
			fieldProtocolMapper = new ObjectMapper();
			JsonNode fieldProtocolJsonTree;
			DaoSession daoSession = DaoSessionHelper.openSession(this, false);
			FieldProtocolDao fieldProtocolsDao = daoSession.getFieldProtocolDao();
			QueryBuilder <FieldProtocol> fieldProtocolQuery = fieldProtocolsDao.queryBuilder();
			fieldProtocolQuery.where( FieldProtocolDao.Properties.Id_website.eq(protocolWebsiteId), FieldProtocolDao.Properties.Protocol_name.eq(protocolName));
			fieldProtocolQuery.build();
			FieldProtocol fieldProtocol = fieldProtocolQuery.unique();

			fieldProtocolJsonTree = fieldProtocolMapper.readTree(fieldProtocol.getJson_data()).get("field_list");
			if (fieldProtocolJsonTree != null) {
				Iterator<String> fieldProtocolKString = fieldProtocolJsonTree.fieldNames();
				while (fieldProtocolKString.hasNext()) {
					String fieldProtField = fieldProtocolKString.next();
					if (fieldProtocolJsonTree.get(fieldProtField).get("display_type").textValue().equals("observation_plus")) {
						hasProtocolFields = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			errorReporter.report(e);
		} finally {
			DaoSessionHelper.release();
		}
		return hasProtocolFields;
	}

	/**
	 * Starts from a copy of buttonIcons, so an exception midway still leaves an array matching the
	 * grid, then switches a button to its changed icon when the stored record already holds its
	 * kind of data. It also sets hasPhotos, which onButtonClick uses to choose between the
	 * permission and source dialog and opening PhotoActivity directly.
	 */
	public final void updateButtonStates() {
		currentButtonIcons = buttonIcons.clone();

		try {
			DaoSession daoSession = DaoSessionHelper.openSession(PlusActivity.this, false);
			ObservationDao observationDao = daoSession.getObservationDao();
			Observation loadedObservation = observationDao.load(observationId);

			for (int i = 0; i < buttonActivities.length; i++) {
				// This check is a separate if, so a ProtocolActivity entry also runs through the
				// chain below, where no other branch matches it.
				if (buttonActivities[i] == ProtocolActivity.class) {
					Collection<ch.drareren.naturalist.dao.Module> diffModules = loadedObservation.getModule();
					for (ch.drareren.naturalist.dao.Module m : diffModules) {
						if (m.getModule_name().equals("protocol")) {
							currentButtonIcons[i] = changedButtonIcons[i];
						}
					}
				}

				// An atlas code of 0 counts as unset, like null.
				if (buttonActivities[i] == AtlasActivity.class) {
					if ((loadedObservation.getAtlas_code() != null) && (loadedObservation.getAtlas_code() != 0))
					{
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == CommentActivity.class) {
					// Either a remark or a protected remark marks the comment button.
					if (loadedObservation.getRemark() != null || loadedObservation.getProtected_remark() != null){
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == DetailAddActivityV2.class) {
					if (loadedObservation.getObservationDetail().size() > 0) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == DeadActivity.class) {
					Collection<ch.drareren.naturalist.dao.Module> diffModules = loadedObservation.getModule();
					for (ch.drareren.naturalist.dao.Module m : diffModules) {
						if (m.getModule_name().equals("mortality")) {
							currentButtonIcons[i] = changedButtonIcons[i];
						}
					}
				}

				else if (buttonActivities[i] == RingActivity.class) {
					Collection<ch.drareren.naturalist.dao.Module> diffModules = loadedObservation.getModule();
					for (ch.drareren.naturalist.dao.Module m : diffModules) {
						if (m.getModule_name().equals("ring")) {
							currentButtonIcons[i] = changedButtonIcons[i];
						}
					}
				}

				else if (buttonActivities[i] == HiddenToggleActivity.class) {
					if (loadedObservation.getHidden() != null  && loadedObservation.getHidden()) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == PhotoActivity.class) {
					// hasPhotos is recomputed from the media count on each call.
					if ((loadedObservation.getMedia().size()) > 0 ) {
						currentButtonIcons[i] = changedButtonIcons[i];
						hasPhotos = true;
					}
					else {
						hasPhotos = false;
					}
				}

				else if (buttonActivities[i] == ProjectActivity.class) {
					if (loadedObservation.getId_project() != null) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == AdditionalInformation.class) {
					Collection<ch.drareren.naturalist.dao.Module> diffModules = loadedObservation.getModule();
					for (ch.drareren.naturalist.dao.Module m : diffModules) {
						if (m.getModule_name().equals("custom_fields")) {
							currentButtonIcons[i] = changedButtonIcons[i];
						}
					}
				}

				else if (buttonActivities[i] == MapActivity.class) {
					// Map, species, number and date buttons use the changed icon as their normal
					// icon too, so they always show it.
					currentButtonIcons[i] = changedButtonIcons[i];
				}

				else if (buttonActivities[i] == SpecieFragmentActivity.class) {
					currentButtonIcons[i] = changedButtonIcons[i];
				}

				else if (buttonActivities[i] == NumberActivity.class) {
					currentButtonIcons[i] = changedButtonIcons[i];
				}

				else if (buttonActivities[i] == DateTimeActivity.class) {
					currentButtonIcons[i] = changedButtonIcons[i];
				}

				else if (buttonActivities[i] == TraceActivity.class) {
					// Trace and colony states come from the fields set in onCreate and
					// onActivityResult, not from the record loaded here.
					if (hasTrace) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == ColonyActivity.class) {
					if (hasColony) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}

				else if (buttonActivities[i] == ColonyExtendedActivity.class) {
					if (hasColony) {
						currentButtonIcons[i] = changedButtonIcons[i];
					}
				}
			}
		}
		catch (Exception e) {
			AppLog.d("FieldNotes", "Error PlusActivity observationId("+observationId+"):" + e.getMessage());
			errorReporter.report(e);
		}
		finally {
			DaoSessionHelper.release();
		}
	}

	/**
	 * A new adapter is set on each call so the grid picks up the current labels and icons;
	 * buttonLabels and currentButtonIcons must have the same length.
	 */
	public final void refreshGrid() {
		buttonGrid.setAdapter(new MultiModeArrayAdapter(PlusActivity.this, R.layout.gridview_plus_layout, buttonLabels, currentButtonIcons, 0));
	}

	/**
	 * Rebuilds the five button arrays from scratch: the lists are cleared, buttons are appended in
	 * screen order, the lists become arrays, and entries whose requirements do not match
	 * taxonomicId are dropped. It reads isUpdate, isOriginalCopy, isFormObservation,
	 * isPreviousObservation, taxoGroupId, hasProtocol, hasTrace, hasProtocolExtended, colonyState
	 * and conflictsWithColony, so those must be set before it runs.
	 */
	public final void buildButtons() {
		// There is a lot of logic in this method. Goal is to display
		// buttons conditionally, depending on several properties of the
		// observation.

		buttonLabelList.clear();
		buttonIconList.clear();
		changedButtonIconList.clear();
		buttonActivityList.clear();
		buttonRequirementList.clear();

		// Buttons are added sequentially - add them in the same order as their placement on screen is wished.
		addButton(getString(R.string.plus_comment_title), R.drawable.ic_plus_comment, R.drawable.ic_plus_comment_changed, CommentActivity.class, new Integer[]{-1});
		// Define the condition when taxo group's species can have details
		String taxoWebId;
		// The group's website id comes from the preference taxo_website_ plus the group id,
		// default -1, and selects the detail configuration.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		taxoWebId = preferences.getString("taxo_website_" + taxonomicId, "-1");
		HashMap<?, ?> detailOptions = new DrarerenSync(this).getDetailConfig(Integer.valueOf(taxoWebId), taxonomicId, "", "");
		// Details are offered only when the configuration has a sex or flowermaturity entry;
		// otherwise requirement 0 drops the button for any nonzero group.
		int detailRequirement = (detailOptions.get("sex") != null || detailOptions.get("flowermaturity") != null) ? (int)taxonomicId: 0;
		addButton(getString(R.string.plus_detail_title), R.drawable.ic_plus_detail, R.drawable.ic_plus_detail_changed, DetailAddActivityV2.class, new Integer[]{detailRequirement});
		// The atlas button carries the fixed requirement 1, so it survives the filter only when
		// taxonomicId is 1.
		addButton(getString(R.string.plus_atlas_title), R.drawable.ic_plus_atlas, R.drawable.ic_plus_atlas_changed, AtlasActivity.class, new Integer[]{1});
		addButton(getString(R.string.plus_hidden_title), R.drawable.ic_plus_hidden, R.drawable.ic_plus_hidden_changed, HiddenToggleActivity.class, new Integer[]{-1});
		addButton(getString(R.string.plus_photo_title), R.drawable.ic_plus_photo, R.drawable.ic_plus_photo_changed, PhotoActivity.class, new Integer[]{-1});
		String customFieldTitle = getString(R.string.plus_info_title);
		// Define the condition when taxo group's species can have custom fields
		List<?> customFields = ObservationUtils.getCustomFields(this, taxonomicId);
		// Custom fields work the same way: at least one field for the group keeps the button.
		addButton(customFieldTitle, R.drawable.ic_plus_info, R.drawable.ic_plus_info_changed, AdditionalInformation.class, new Integer[]{customFields.size() > 0 ? (int) taxonomicId : 0});
		// The map button appears when editing a record that is not a copy, or for a new form
		// observation opened as a previous one.
		if ((isUpdate && !isOriginalCopy)||(!isUpdate && isPreviousObservation && isFormObservation)) addButton(getString(R.string.plus_map_title), R.drawable.ic_plus_map_changed, R.drawable.ic_plus_map_changed, MapActivity.class, new Integer[]{-1});
		if (isUpdate) {
			addButton(getString(R.string.plus_specie_title), R.drawable.ic_plus_species_changed, R.drawable.ic_plus_species_changed, SpecieFragmentActivity.class, new Integer[]{-1});
			addButton(getString(R.string.plus_number_title), R.drawable.ic_plus_number_changed, R.drawable.ic_plus_number_changed, NumberActivity.class, new Integer[]{-1});
		}

		// Define the condition when taxo group's species can have projects
		if ((isUpdate && ( (!isOriginalCopy && isFormObservation) || (taxoGroupId != taxonomicId) )
				&& !ObservationUtils.getProjectList(this, observedAt, taxoGroupId, true, false).isEmpty())
				|| ((!isFormObservation || (taxoGroupId != taxonomicId)) && !ObservationUtils.getProjectList(this, observedAt, taxonomicId, false, true).isEmpty())) {
			// Added in two cases: on update, when the record is a non-copy form observation or its
			// form group differs from its own group, and the project list for taxoGroupId is not
			// empty; or, for a record outside a form or with differing groups, when the list for
			// taxonomicId is not empty. A new observation can only qualify through the second
			// case.
			addButton(getString(R.string.plus_project_title), R.drawable.ic_plus_project, R.drawable.ic_plus_project_changed, ProjectActivity.class, new Integer[]{-1});
		}

		// Plain observations edit their date and time here; form observations get the form time
		// button instead.
		if (isUpdate && !isFormObservation) addButton(getString(R.string.plus_number_time), R.drawable.ic_plus_time_changed, R.drawable.ic_plus_time_changed, DateTimeActivity.class, new Integer[]{-1});

		// Specific case of a form observation - add specific buttons.
		if (isUpdate && !isOriginalCopy && isFormObservation) {
			// Form time, form data, protocol comment and trace buttons are offered only when
			// editing a form observation that is not a copy; the protocol one also needs
			// hasProtocol and the trace one hasTrace.
			addButton(getString(R.string.formtime_title), R.drawable.ic_plus_time_changed, R.drawable.ic_plus_time_changed, FormTimeActivity.class, new Integer[]{-1});
			addButton(getString(R.string.plus_form_data), R.drawable.ic_action_add_direct_form, R.drawable.ic_action_add_direct_form, FormChangeDataActivity.class, new Integer[]{-1});
		}

		if (isUpdate && !isOriginalCopy && isFormObservation) {
			if (hasProtocol) addButton(getString(R.string.plus_protocol), R.drawable.ic_plus_protocol, R.drawable.ic_plus_protocol, FormCommentActivity.class, new Integer[]{-1});
		}

		if (isUpdate && !isOriginalCopy && isFormObservation) {
			if (hasTrace) addButton(getString(R.string.plus_trace), R.drawable.ic_plus_trace, R.drawable.ic_plus_trace_changed, TraceActivity.class, new Integer[]{-1});
		}

		if (hasProtocolExtended) {
			// Appears whenever onCreate found protocol fields for this screen, regardless of
			// update state.
			addButton(getString(R.string.plus_protocol_extended), R.drawable.ic_plus_protocol_extended, R.drawable.ic_plus_protocol_extended_changed, ProtocolActivity.class, new Integer[]{-1});
		}

		// requirement = 0 hides the mortality button for some taxonomic groups
		String deadMortalityTitle = getString(R.string.plus_mortality_title);
		// The listed groups get requirement 0, which the filter drops; every other group gets its
		// own id and keeps the button.
		int requirement = (taxonomicId == 34 || taxonomicId == 14 || taxonomicId == 15) ? 0 : (int)taxonomicId;
		addButton(deadMortalityTitle, R.drawable.ic_plus_dead, R.drawable.ic_plus_dead_changed, DeadActivity.class, new Integer[]{requirement});

		if (colonyState == 2) {
			// Only one colony variant is ever added, chosen by colonyState, and none when the
			// protocol conflicts with colonies.
			if (!conflictsWithColony) addButton(getString(R.string.plus_colony_title), R.drawable.ic_plus_colony, R.drawable.ic_plus_colony_changed, ColonyActivity.class, new Integer[]{-1});
		}

		else if (colonyState == 3) {
			if (!conflictsWithColony) addButton(getString(R.string.plus_colony_title), R.drawable.ic_plus_colony, R.drawable.ic_plus_colony_changed, ColonyExtendedActivity.class, new Integer[]{-1});
		}

		// Build the arrays from the array lists.
		buttonLabels = buttonLabelList.toArray(new String[buttonLabelList.size()]);
		buttonIcons = toIntArray(buttonIconList);
		changedButtonIcons = toIntArray(changedButtonIconList);
		buttonActivities = buttonActivityList.toArray(new Class[buttonActivityList.size()]);
		buttonRequirements = buttonRequirementList.toArray(new Integer[buttonRequirementList.size()][]);

		// Check correct construction of buttons
		if (buttonLabels.length != buttonIcons.length
				|| buttonLabels.length != changedButtonIcons.length
				|| buttonLabels.length != buttonActivities.length
				|| buttonLabels.length != buttonRequirements.length){
			// addButton appends to all five lists together, so the lengths match; a mismatch would
			// only be logged, not corrected.
			AppLog.d("FieldNotes", "PlusActivity - All arrays should have the same length.");
		}

		// Hide buttons that are not needed
		boolean[] buttonIsNeeded = new boolean[buttonRequirements.length];
		// A button is kept when any of its requirements is -1 or equals taxonomicId. For
		// taxonomicId 5, the comment button (-1) is kept, the atlas button (1) is dropped, and the
		// mortality button, whose requirement is then 5, is kept.
		for (int i = 0; i < buttonRequirements.length; i++){
			buttonIsNeeded[i] = false;
			for (int j = 0; j < buttonRequirements[i].length; j++){
				if (buttonRequirements[i][j] == -1 || buttonRequirements[i][j] == taxonomicId){
					buttonIsNeeded[i] = true;
				}
			}
		} // end for i

		// The kept buttons are counted first so the new arrays can be sized exactly, then copied
		// in order, which keeps screen order and the index alignment between the arrays.
		int nbNeededButtons = 0;
		for (int i = 0; i < buttonIsNeeded.length; i++){
			if (buttonIsNeeded[i]) nbNeededButtons++;
		}

		String[] neededButtonLabels = new String[nbNeededButtons];
		int[] neededButtonIcons = new int[nbNeededButtons];
		int[] neededChangedButtonIcons =  new int[nbNeededButtons];
		Class[] neededButtonActivities = new Class[nbNeededButtons];
		Integer[][] neededButtonRequirements = new Integer[nbNeededButtons][];
		int j = 0;
		for (int i = 0; i < buttonIsNeeded.length; i++){
			if (buttonIsNeeded[i]){
				neededButtonLabels[j] = buttonLabels[i];
				neededButtonIcons[j] = buttonIcons[i];
				neededChangedButtonIcons[j] = changedButtonIcons[i];
				neededButtonActivities[j] = buttonActivities[i];
				neededButtonRequirements[j] = buttonRequirements[i];
				j++;
			}
		}

		// From here on the arrays hold only shown buttons, so grid positions index them directly.
		buttonLabels = neededButtonLabels;
		buttonIcons = neededButtonIcons;
		changedButtonIcons = neededChangedButtonIcons;
		buttonActivities = neededButtonActivities;
		buttonRequirements = neededButtonRequirements;
	}
	
	/**
	 * Offers cancel, gallery and camera in that order, and hands the choice to
	 * PhotoSourceDialogListener, which receives this activity.
	 */
	public final void showPhotoSourceDialog() {
		final CharSequence[] options = {
				getString(R.string.cancel),
				getString(R.string.plus_photo_choose_in_gallery),
				getString(R.string.plus_photo_take_photo)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.plus_photo_add_photo);
		PhotoSourceDialogListener mPhotoSourceDialogListener = new PhotoSourceDialogListener(this);
		builder.setItems(options, mPhotoSourceDialogListener);
		builder.show();
	}

}
