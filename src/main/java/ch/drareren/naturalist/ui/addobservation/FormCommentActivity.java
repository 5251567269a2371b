/*
 * Shows the comment step of an observation form and, in protocol mode, a list of protocol fields,
 * then packs the entered values into JSON. onCreate reads the intent extras, and loadFormProtocol
 * decides protocol mode either from a stored Form's protocol JSON (update) or from site extras
 * (new form); loadProjectInfo then fills the project header. The layout is built from those
 * fields. buildProtocolJson collects the field values into a {"comments", "protocol"} object and
 * stores it in protocolJson. addPlaybackData then reads and extends that string. Location updates
 * start in onStart and stop in onStop, and leaving through back or home deletes the current
 * observation.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.CancelDialogClickListener;
import app.actions.IndexedValueListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.FormLoadResult;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.LocationUpdater;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.PermissionRequester;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import reporting.ErrorReporter;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import location.LocationClient;

import logging.AppLog;

import org.json.JSONObject;

import views.ViewIdGenerator;

public class FormCommentActivity extends AppCompatActivity
{
	public static final int DEFAULT_VALUE = 0;
	public ObjectMapper jsonMapper;
	public String protocolJson;
	public LocationUpdater locationUpdater;
	/**
	 * Zero or less means no stored form, so loadFormProtocol takes the new-form branch even when
	 * IS_UPDATE is set.
	 */
	public long formId;
	public PermissionRequester permissionRequester;
	/**
	 * Set only by loadFormProtocol; it chooses the layout and gates every protocol-specific step
	 * in onCreate.
	 */
	public boolean isProtocolMode = false;
	public SharedPreferences prefs;
	public String siteId = "";
	public String placeId = "";
	public String protocolName;
	public Integer websiteId;
	/**
	 * Shown in the place label and written to "site_code" by buildProtocolJson for
	 * non-simultaneous forms.
	 */
	public String siteCode = "";
	public String localSiteCode;
	public List<FormField> formFields = new ArrayList<>();
	/**
	 * Maps each protocol comment key to its label text; each key also tags one EditText so
	 * buildProtocolJson can find it with findViewWithTag.
	 */
	public Hashtable<Object, Object> protocolComments = new Hashtable<>();
	public String placeType = "";
	public boolean isUpdate = false;
	/**
	 * Raw stored protocol JSON on update, used to prefill each field and comment box with its
	 * saved value.
	 */
	public String originalProtocolData = "";
	public String formComment = "";
	/**
	 * Replaced from the stored protocol on update; buildProtocolJson writes it back only on update
	 * and writes "-" for new forms.
	 */
	public String listType = "-";
	public boolean showPlaybacks = false;
	public boolean hasCountValue = false;
	public boolean censusNotDoneEnabled = false;
	public boolean hasProject = false;
	public String projectDescription = "";
	public String projectId = "";
	public long observationId;
	public EditText remarkEdit;
	public final ArrayList<FormField> selectedPlaybacks = new ArrayList<>();
	public boolean isSimultaneous = false;
	public final ErrorReporter errorReporter = ErrorReporter.getInstance();
	public Bundle intentExtras;
	/**
	 * Playback keys whose stored value was "1", passed to addPlaybackItems so those items start
	 * selected on update.
	 */
	public ArrayList<String> selectedPlaybackKeys = new ArrayList<>();
	public boolean hideAllChecked = false;
	public boolean popupNoValue = false;
	/**
	 * Stays 1 unless PROTOCOL_VISIT_NUMBER is given for a new protocol form; written as a string
	 * to "visit_number".
	 */
	public int visitNumber = 1;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With no extras only errors are logged; every field keeps its default, so the plain
		// comment layout is shown.
		intentExtras = getIntent().getExtras();
		if (intentExtras != null)
		{
			observationId = intentExtras.getLong("OBSERVATION_ID");
			formId = intentExtras.getLong("FORM_ID", 0);
			isUpdate = intentExtras.getBoolean("IS_UPDATE", false);
			isSimultaneous = intentExtras.getBoolean("PROTOCOL_IS_SIMULTANEOUS_FORM", false);
			try
			{
				// One session serves both loads, and the finally block releases it even when a
				// load throws. loadFormProtocol must run before the layout is chosen because it
				// sets isProtocolMode.
				DaoSession daoSession = DaoSessionHelper.openSession(this, false);
				loadFormProtocol(daoSession);
				loadProjectInfo(daoSession);
			}
			catch (Exception e)
			{
				AppLog.error("FieldNotes", "Error FormCommentActivity formId(" + formId + ") onCreate:" + e.getMessage());
				errorReporter.report(e);
			}
			finally
			{
				DaoSessionHelper.release();
			}
		}
		else
		{
			AppLog.error("FieldNotes", "FormCommentActivity onCreate extras is null");
			errorReporter.log("FormCommentActivity onCreate", "extras is null");
			errorReporter.report(new Exception());
		}
		if (isProtocolMode)
		{
			setContentView(R.layout.activity_form_protocol_fields);
		}
		else
		{
			// Both branches use the same layout; with a project the header is replaced only when
			// the description is not empty.
			if (hasProject)
			{
				setContentView(R.layout.activity_form_comment);
				TextView msgHeader = findViewById(R.id.form_comment_msg);
				if (!projectDescription.equals("")) msgHeader.setText(projectDescription);
			}
			else
			{
				setContentView(R.layout.activity_form_comment);
			}
		}
		// The preference is stored as a string, and only "1" turns trace recording on by default.
		boolean recordTrackDefault = (prefs.getString("preference_key_record_trace", "0").equals("1"));
		CheckBox cbRecordTraceForm = findViewById(R.id.plus_comment_ck_trace);
		cbRecordTraceForm.setChecked(recordTrackDefault);
		cbRecordTraceForm.setOnCheckedChangeListener(new RecordTraceCheckListener(this, recordTrackDefault, 2));
		Toolbar toolBar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolBar);
		getSupportActionBar().setTitle(R.string.comment_form_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		jsonMapper = new ObjectMapper();

		// The same requester is handed to LocationUpdater so it can ask for fine or coarse
		// location before starting updates.
		permissionRequester = new PermissionRequester(
				this,
				R.string.home_permission_ask_position_title,
				R.string.map_permission_ask_position_message,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				"display_permission_dialog_location"
		);

		IndexedValueListener positionUpdateListener = new IndexedValueListener(this, 1);
		locationUpdater = new LocationUpdater(this, positionUpdateListener, permissionRequester);

		if (isProtocolMode)
		{
			// Field definitions and option flags come from the "form_start" configuration for this
			// website, protocol and place type; the casts require those flags to be Booleans.
			FormLoadResult formLoadResult = ObservationUtils.getFieldProtocolConfig(this, websiteId, protocolName, placeType, "form_start");
			showPlaybacks = (Boolean) formLoadResult.playback;
			hasCountValue = (Boolean) formLoadResult.countNull;
			censusNotDoneEnabled = (Boolean) formLoadResult.censusNotDone;
			hideAllChecked = (Boolean) formLoadResult.hideAll;
			popupNoValue = (Boolean) formLoadResult.popupNoValue;
			formFields = (List<FormField>) formLoadResult.fields;
			// On update the "form_end" fields are appended too, skipping "form_both" fields, which
			// the start list already has, so each field appears once.
			if (isUpdate)
			{
				FormLoadResult formLoadResultEnd = ObservationUtils.getFieldProtocolConfig(this, websiteId, protocolName, placeType, "form_end");
				for (FormField field : (List<FormField>) formLoadResultEnd.fields)
				{
					if (!field.name.equals("form_both"))
					{
						formFields.add(field);
					}
				}
			}
			protocolComments = (Hashtable<Object, Object>) formLoadResult.comments;
			LinearLayout protocolFieldsLayout = findViewById(R.id.plus_protocol_fields);
			// restart the generated view ids for this layout
			if (ViewIdGenerator.generatedIds != null)
			{
				ViewIdGenerator.lastIndex = 0;
			}
			// Shared by every comment EditText added below; each gets full width and a 50 px
			// bottom margin.
			LinearLayout.LayoutParams readonlyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			readonlyParams.setMargins(0, 0, 0 ,50);

			TextView titleTV = new TextView(this);
			titleTV.setId(ViewIdGenerator.generateViewId(this));
			titleTV.setText(R.string.form_comment_title);
			protocolFieldsLayout.addView(titleTV);
			// The general comment box gets the fixed remark id so remarkEdit finds it after this
			// block, and its tag lets it be told apart from protocol comments.
			EditText commentEditText = new EditText(this);
			commentEditText.setId(R.id.plus_comment_edittext_remark);
			commentEditText.setTag("general_comment");
			if (isUpdate) commentEditText.setText(formComment);
			protocolFieldsLayout.addView(commentEditText, readonlyParams);
			// Each protocol comment gets a label and an EditText tagged with its key. On update
			// the box is prefilled from "comment_" plus the key, the name buildProtocolJson
			// writes.
			for (Map.Entry<Object, Object> comment : protocolComments.entrySet())
			{
				titleTV = new TextView(this);
				titleTV.setId(ViewIdGenerator.generateViewId(this));
				titleTV.setText(comment.getValue().toString());
				protocolFieldsLayout.addView(titleTV);
				commentEditText = new EditText(this);
				commentEditText.setTag(comment.getKey());
				commentEditText.setId(ViewIdGenerator.generateViewId(this));
				if (isUpdate)
				{
					commentEditText.setText(ObservationUtils.getProtocolValue("comment_" + comment.getKey(), originalProtocolData));
				}
				protocolFieldsLayout.addView(commentEditText, readonlyParams);
			}
			for (FormField formField : formFields)
			{
				// "form_both" fields are flagged once only on a new form. On update the saved
				// value is looked up under the name buildProtocolJson uses: "comment_" plus the
				// key for comment fields, else the lowercased key, e.g. key "TEMP" is read from
				// "temp".
				boolean once = formField.name.equals("form_both");
				String value = "";
				if (isUpdate)
				{
					value = ObservationUtils.getProtocolValue((formField.type.equals("comment") ? "comment_" + formField.key : formField.key.toLowerCase()), originalProtocolData);
					once = false;
				}
				formField.addView(protocolFieldsLayout, this, this, placeType, value, once);
			}

			if (showPlaybacks)
			{
				// On update the stored field protocols of this form become playback items; the
				// list is empty-checked first so no session is opened for nothing.
				if (isUpdate)
				{
					List fieldProtocolList = ObservationSaver.listFieldProtocols(this, formId);
					LinearLayout playbackContainter = findViewById(R.id.form_end_protocol_playbacks);
					if (!fieldProtocolList.isEmpty())
					{
						try {
							DaoSession daoSession = DaoSessionHelper.openSession(this, false);
							ObservationUtils.addPlaybackItems(fieldProtocolList, selectedPlaybacks, daoSession, prefs, playbackContainter, FormCommentActivity.this, selectedPlaybackKeys);
						}
						catch (Exception e)
						{
							AppLog.error("FieldNotes", "Error FormCommentActivity Playbacks formId(" + formId + ") onCreate:" + e.getMessage());
							errorReporter.report(e);
						}
						finally
						{
							DaoSessionHelper.release();
						}
					}
				}
				else
				{
					// For a new form, the first FieldProtocol matching website and protocol name
					// decides the playback checkbox: it is shown only when its JSON has a
					// non-empty "playback" node. Parsing errors there are reported without
					// stopping the outer query.
					try
					{
						DaoSession daoSession = DaoSessionHelper.openSession(this, false);
						QueryBuilder<FieldProtocol> queryBuilder = daoSession.getFieldProtocolDao().queryBuilder();
						queryBuilder.where(
								FieldProtocolDao.Properties.Id_website.eq(websiteId),
								FieldProtocolDao.Properties.Protocol_name.eq(protocolName)
						);
						List<FieldProtocol> fieldProtocolList = queryBuilder.list();
						if (!fieldProtocolList.isEmpty())
						{
							try
							{
								String jsonString = fieldProtocolList.get(0).getJson_data();
								JsonNode jsonNodeData = jsonMapper.readTree(jsonString);
								JsonNode playbackNode = jsonNodeData.get("playback");
								if (playbackNode.size() > 0)
								{
									((CheckBox) findViewById(R.id.plus_comment_ck_playback)).setVisibility(View.VISIBLE);
								}
							}
							catch (Exception e)
							{
								AppLog.error("FieldNotes", "Error FormCommentActivity Playbacks show checkbox formId(" + formId + ") onCreate:" + e.getMessage());
								errorReporter.report(e);
							}
						}
					}
					catch (Exception e)
					{
						AppLog.error("FieldNotes", "Error FormCommentActivity displayProtocolFields:" + e.getMessage());
						errorReporter.report(e);
					}
					finally
					{
						DaoSessionHelper.release();
					}
				}
			}
			// For this protocol the two count buttons replace the Next button. Each passes its own
			// index, 0 or 1, to the same listener type.
			if (protocolName.equals("BVM"))
			{
				((LinearLayout)findViewById(R.id.species_with_number_buttons_container)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.next_bt_container)).setVisibility(View.GONE);
				View startButton = findViewById(R.id.start_exact_count_bt);
				startButton.setOnClickListener(new CommentNextClickListener(FormCommentActivity.this, 0));
				startButton = findViewById(R.id.start_simple_count_bt);
				startButton.setOnClickListener(new CommentNextClickListener(FormCommentActivity.this, 1));
			}
		}
		// In protocol mode this finds the box created above; otherwise the layout's own view with
		// that id.
		remarkEdit = findViewById(R.id.plus_comment_edittext_remark);
		if (isProtocolMode)
		{
			TextView tvSite = (TextView) findViewById(R.id.protocol_place);
			if (tvSite != null)
			{
				String site;
				// Simultaneous forms show the name passed in the extras. Otherwise e.g. site "A12"
				// with local code "north" shows "A12 | north", and a null or empty local code
				// shows "A12".
				if (isSimultaneous)
				{
					site = intentExtras.getString("EXTRA_PROTOCOL_IS_SIMULTANEOUS_NAME", "");
				}
				else
				{
					site = siteCode + (localSiteCode != null && !localSiteCode.equals("") ? " | " + localSiteCode : "");
				}
				tvSite.setText(site);
			}
		}
		// Trace recording can only be chosen when starting a form, so the checkbox is hidden on
		// update.
		if (isUpdate)
		{
			CheckBox recordTrailCheckBox = findViewById(R.id.plus_comment_ck_trace);
			recordTrailCheckBox.setVisibility(View.GONE);
		}
		// The count-null checkbox stays only for a new protocol form whose configuration sets that
		// flag.
		if (isProtocolMode && (isUpdate || !hasCountValue))
		{
			((CheckBox) findViewById(R.id.plus_comment_ck_count_null)).setVisibility(View.GONE);
		}
		if (isProtocolMode && censusNotDoneEnabled)
		{
			((CheckBox) findViewById(R.id.plus_comment_census_not_done)).setVisibility(View.VISIBLE);
		}
		CheckBox cbHideAll = findViewById(R.id.plus_comment_ck_hide_all);
		// Hide-all is hidden on update, and only checked beforehand when the protocol
		// configuration asks for it.
		if (isUpdate)
		{
			cbHideAll.setVisibility(View.GONE);
		}
		if (isProtocolMode && hideAllChecked)
		{
			cbHideAll.setChecked(true);
		}
		View nextButton = findViewById(R.id.plus_comment_button_next);
		nextButton.setOnClickListener(new NextButtonListener(FormCommentActivity.this));
	}

	@Override
	public final void onBackPressed()
	{
		boolean displayWarning = true;
		// && binds tighter than ||, so each containsKey pairs with its own getBoolean. If either
		// the site or the place flag is true the observation is kept; otherwise it is deleted
		// before finishing.
		if (intentExtras != null && (intentExtras.containsKey("PROTOCOL_SITE_SHOWN") && intentExtras.getBoolean("PROTOCOL_SITE_SHOWN") || intentExtras.containsKey("PROTOCOL_PLACE_SHOWN") && intentExtras.getBoolean("PROTOCOL_PLACE_SHOWN")))
		{
			displayWarning = false;
		}
		if (displayWarning) FormNavigator.deleteCurrentObservation(this, observationId);
		finish();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar home button always deletes the current observation before finishing, with no
		// extras check, then still passes the item to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			FormNavigator.deleteCurrentObservation(this, observationId);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onStop()
	{
		AppLog.info("FieldNotes", "FormCommentActivity onStop");
		if (locationUpdater != null)
		{
			// Updates are removed only when a client exists and they were started. Clearing
			// started lets onStart begin them again when the activity returns.
			LocationClient locationClient = locationUpdater.fusedClient;
			if (locationClient != null && locationUpdater.started)
			{
				locationClient.removeLocationUpdates(locationUpdater.locationCallback);
				locationUpdater.started = false;
			}
		}
		super.onStop();
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		AppLog.info("FieldNotes", "FormCommentActivity onStart");
		// Guarded because onCreate may not have reached the updater's creation if it threw
		// earlier.
		if (locationUpdater != null) locationUpdater.startUpdates();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int grantResult : grantResults)
		{
		}
	}

	/**
	 * Builds a non-cancelable dialog whose message reflects the chosen trace setting and whose
	 * embedded checkbox reports its state with code 1. The caller must show the returned builder,
	 * and OK is the only way out.
	 */
	public final AlertDialog.Builder buildTraceDialog(boolean isChecked)
	{
		View view = View.inflate(this, R.layout.save_trace_checkbox_popup, null);
		final CheckBox dontShowAgain = view.findViewById(R.id.save_ask_trace);
		dontShowAgain.setOnCheckedChangeListener(new RecordTraceCheckListener(this, isChecked, 1));

		return new AlertDialog.Builder(this).setTitle("").
				setMessage(isChecked ? getString(R.string.ck_record_trace) : getString(R.string.ck_not_record_trace)).
				setView(view).
				setCancelable(false).
				setPositiveButton(android.R.string.ok, new CancelDialogClickListener(2));
	}

	/**
	 * Returns the protocol JSON string and stores it in protocolJson, or returns "-1" after a
	 * toast for missing fields or a dialog for any exception. The finally block releases the
	 * session on every path, including the early "-1" return.
	 */
	public final String buildProtocolJson(long simultaneousObservationId)
	{
		String protocolData = "";
		boolean hasError;
		try
		{
			DaoSession daoSession = DaoSessionHelper.openSession(this, false);
			LinearLayout protocolFieldsLayout = findViewById(R.id.plus_protocol_fields);
			StringBuilder missingBuilder = new StringBuilder();
			for (FormField formField : formFields)
			{
				// A field counts as missing when it is required for the current place type, is not
				// shared or hidden, and reads null. Two such fields labelled Weather and Wind give
				// "-Weather\n-Wind\n".
				if (formField.isRequired(placeType) && !formField.name.equals("form_both") && !formField.type.equals("hidden") && formField.readValue(protocolFieldsLayout) == null)
				{
					missingBuilder.append("-");
					missingBuilder.append(formField.label);
					missingBuilder.append("\n");
				}
			}
			String missingFields = missingBuilder.toString();
			if (!missingFields.equals(""))
			{
				ObservationUtils.showToast(this, getString(R.string.missing_fields) + "\n" + missingFields);
				return "-1";
			}
			JSONObject commentsJson = new JSONObject();
			JSONObject protocolData_ = new JSONObject();
			// Simultaneous forms take the site whose mapped observation id matches the given one;
			// if several match, the last one wins. Its place id is the first entry of the site's
			// "places" array, and its codes come from the first matching Site row.
			if (isSimultaneous)
			{
				// find the site linked to this observation
				String simultaneousSiteId = "";
				for (Object item : ObservationUtils.getSimultaneousForms(simultaneousObservationId, this).entrySet())
				{
					Map.Entry entry = (Map.Entry) item;
					if (((Long) entry.getValue()).toString().equals(String.valueOf(simultaneousObservationId)))
					{
						simultaneousSiteId = (String) entry.getKey();
					}
				}
				protocolData_.put("id_universal_protocol_site", simultaneousSiteId);
				QueryBuilder<Site> siteQueryBuilder = daoSession.getSiteDao().queryBuilder();
				siteQueryBuilder.where(SiteDao.Properties.Id_universal.eq(simultaneousSiteId));
				List<Site> siteList = siteQueryBuilder.list();
				String siteJson = siteList.get(0).getJson_data();
				protocolData_.put("id_universal_protocol_place", jsonMapper.readTree(siteJson).get("places").get(0).get("id_universal").textValue());
				protocolData_.put("site_code", siteList.get(0).getSquare_number());
				protocolData_.put("local_site_code", siteList.get(0).getLocal_site_code());
			}
			else
			{
				protocolData_.put("id_universal_protocol_site", siteId);
				protocolData_.put("id_universal_protocol_place", placeId);
				protocolData_.put("site_code", siteCode);
				protocolData_.put("local_site_code", localSiteCode);
			}
			protocolData_.put("place_type", placeType);
			protocolData_.put("protocol_name", protocolName);
			protocolData_.put("id_website", String.valueOf(websiteId));
			protocolData_.put("popup_no_value", popupNoValue ? "1" : "0");
			protocolData_.put("visit_number", String.valueOf(visitNumber));
			if (isUpdate)
			{
				protocolData_.put("list_type", listType);
			}
			else
			{
				protocolData_.put("list_type", "-");
			}
			for (FormField formField : formFields)
			{
				// Hidden fields never take a view value. Only CENSUS_NOT_DONE is written, as "1",
				// and only when its checkbox is enabled and checked; otherwise the key is left
				// out.
				if (formField.type.equals("hidden"))
				{
					if (formField.key.equals("CENSUS_NOT_DONE") && censusNotDoneEnabled && ((CheckBox) findViewById(R.id.plus_comment_census_not_done)).isChecked())
					{
						protocolData_.put(formField.key.toLowerCase(), "1");
					}
					continue;
				}
				String value = formField.readValue(protocolFieldsLayout);
				if (value != null)
				{
					// Comment-type values go to the comments object under "comment_" plus the key.
					// The rest go under the lowercased key, the names onCreate reads back on
					// update.
					if (formField.type.equals("comment"))
					{
						commentsJson.put("comment_" + formField.key, value);
						continue;
					}
					protocolData_.put(formField.key.toLowerCase(), value);
				}
			}
			for (Map.Entry<Object, Object> comment : protocolComments.entrySet())
			{
				// Every comment key has a tagged EditText from onCreate, so the lookup finds a
				// view as long as the layout was built in protocol mode.
				EditText commentEditText = (EditText) protocolFieldsLayout.findViewWithTag(comment.getKey());
				commentsJson.put("comment_" + comment.getKey(), commentEditText.getText());
			}
			JSONObject rootJson = new JSONObject();
			rootJson.put("comments", commentsJson);
			rootJson.put("protocol", protocolData_);
			protocolData = rootJson.toString();
			protocolJson = protocolData;
			hasError = false;
		}
		catch (Exception e)
		{
			AppLog.error("FieldNotes", "Error FormCommentActivity in protocol formId(" + formId + "):" + e.getMessage());
			errorReporter.report(e);
			hasError = true;
		}
		finally
		{
			DaoSessionHelper.release();
		}
		if (hasError)
		{
			new AlertDialog.Builder(this).setTitle(R.string.login_dialog_general_error_title).
					setMessage(R.string.login_dialog_general_error_message).create().show();
			return "-1";
		}
		return protocolData;
	}

	/**
	 * Runs the same required-field check on formFields, then parses protocolJson, which must
	 * already hold "protocol" and "comments" objects. It puts a fresh "playback" object under
	 * protocol, replacing any earlier one, and fills it from playbackFields. Returns the updated
	 * JSON, which is also stored back, or "-1" on missing fields or any exception.
	 */
	public final String addPlaybackData(LinearLayout protocolFieldsLayout, List playbackFields, String formStep)
	{
		boolean hasError;
		try
		{
			StringBuilder missingBuilder = new StringBuilder();
			for (FormField formField : formFields)
			{
				if (formField.isRequired(placeType) && !formField.name.equals("form_both") && !formField.type.equals("hidden") && formField.readValue(protocolFieldsLayout) == null)
				{
					missingBuilder.append("-");
					missingBuilder.append(formField.label);
					missingBuilder.append("\n");
				}
			}
			String missingFields = missingBuilder.toString();
			if (!missingFields.equals(""))
			{
				ObservationUtils.showToast(this, getString(R.string.missing_fields) + "\n" + missingFields);
				return "-1";
			}
			ObjectNode rootNode = (ObjectNode) new ObjectMapper().readTree(protocolJson);
			((ObjectNode) rootNode.get("protocol")).putObject("playback");
			for (FormField formField : (ArrayList<FormField>) playbackFields)
			{
				String value = formField.readValue(protocolFieldsLayout);
				if (value != null)
				{
					// Playback comments join the shared comments object; other values go into
					// "playback" under the lowercased key.
					if (formField.type.equals("comment"))
					{
						((ObjectNode) rootNode.get("comments")).put("comment_" + formField.key, value);
						continue;
					}
					((ObjectNode) rootNode.get("protocol").get("playback")).put(formField.key.toLowerCase(), value);
				}
			}
			protocolJson = rootNode.toString();
			hasError = false;
		}
		catch (Exception e)
		{
			AppLog.error("FieldNotes", "Error FormEndActivity in protocol formId(" + formId + "):" + e.getMessage());
			errorReporter.report(e);
			hasError = true;
		}
		if (hasError)
		{
			new AlertDialog.Builder(this).setTitle(R.string.login_dialog_general_error_title).
					setMessage(R.string.login_dialog_general_error_message).create().show();
			return "-1";
		}
		return protocolJson;
	}

	/**
	 * Only runs when a project id is passed. hasProject becomes true only if exactly one Project
	 * matches both the universal id and the website id; unique() throws if several match.
	 */
	public final void loadProjectInfo(DaoSession daoSession)
	{
		if (intentExtras.containsKey("EXTRA_PROJECT_ID"))
		{
			hasProject = false;
			projectId = intentExtras.getString("EXTRA_PROJECT_ID");
			int websiteProjectId = intentExtras.getInt("PROJECT_ID_WEBSITE");
			QueryBuilder<Project> queryBuilderP = daoSession.getProjectDao().queryBuilder();
			queryBuilderP.where(
					ProjectDao.Properties.Id_universal.eq(projectId),
					ProjectDao.Properties.Id_website.eq(websiteProjectId)
			);
			Project project = queryBuilderP.unique();
			if (project != null)
			{
				hasProject = true;
				projectDescription = project.getProject_description();
			}
		}
	}

	public final void loadFormProtocol(DaoSession daoSession)
	{
		// The update branch needs a stored form id. Protocol mode starts only if that form has
		// non-empty protocol data; otherwise only the comment is loaded.
		if (isUpdate && formId > 0)
		{
			QueryBuilder<Form> queryBuilder = daoSession.getFormDao().queryBuilder();
			queryBuilder.where(
					FormDao.Properties.Id.eq(formId)
			);
			Form form = queryBuilder.unique();
			if (null != form)
			{
				formComment = form.getComment();
				protocolJson = form.getProtocol_data();
				if (protocolJson != null && !protocolJson.isEmpty())
				{
					isProtocolMode = true;
					originalProtocolData = protocolJson;
					ObjectMapper jsonMapper = new ObjectMapper();
					try
					{
						// Fields are assigned in order, so a missing key throws partway and keeps
						// the values already set; the error is only logged and reported.
						JsonNode jsonNodeData = jsonMapper.readTree(protocolJson);
						JsonNode jsonNode;
						jsonNode = jsonNodeData.get("protocol");
						siteId = jsonNode.get("id_universal_protocol_site").textValue();
						placeId = jsonNode.get("id_universal_protocol_place").textValue();
						protocolName = jsonNode.get("protocol_name").textValue();
						siteCode = jsonNode.get("site_code").textValue();
						localSiteCode = jsonNode.get("local_site_code").textValue();
						placeType = jsonNode.get("place_type").textValue();
						// The website id is stored as a string in the JSON, the way
						// buildProtocolJson writes it, so it is parsed back to an int here.
						websiteId = Integer.parseInt(jsonNode.get("id_website").textValue());
						listType = jsonNode.get("list_type").textValue();
						showPlaybacks = false;
						JsonNode playbackNode = jsonNode.get("playback");
						// Only playback entries whose value is exactly "1" count as selected.
						if (playbackNode != null && playbackNode.size() > 0)
						{
							Iterator<String> fieldsIterator = playbackNode.fieldNames();
							selectedPlaybackKeys = new ArrayList<>();
							while (fieldsIterator.hasNext())
							{
								String key = fieldsIterator.next();
								if (playbackNode.get(key).textValue().equals("1")) selectedPlaybackKeys.add(key);
							}
						}

					}
					catch (Exception e)
					{
						AppLog.error("FieldNotes", "Error FormCommentActivity loading protocol data formId(" + formId + "):" + e.getMessage());
						errorReporter.report(e);
					}
				}
			}
		}
		else
		{
			// A new form enters protocol mode only when a site id is passed, and every other
			// protocol value is then read from the extras.
			if (intentExtras.containsKey("SITE_ID"))
			{
				isProtocolMode = true;
				siteId = intentExtras.getString("SITE_ID");
				placeId = intentExtras.getString("PLACE_ID");
				protocolName = intentExtras.getString("PROTOCOL_NAME");
				websiteId = intentExtras.getInt("PROTOCOL_ID_WEBSITE");
				siteCode = intentExtras.getString("PROTOCOL_SITE_CODE");
				localSiteCode = intentExtras.getString("PROTOCOL_LOCAL_SITE_CODE");
				placeType = intentExtras.getString("PROTOCOL_PLACE_TYPE");
				visitNumber = intentExtras.getInt("PROTOCOL_VISIT_NUMBER", 1);
			}
		}
	}
}
