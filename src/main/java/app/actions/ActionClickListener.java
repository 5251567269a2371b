/*
 * Handles clicks for many unrelated screens through one listener: the constructor stores a target
 * object and an action id, and onSingleClick switches on the id and casts the target to the type
 * that branch expects. The branches save a form's time and comment and then start a trace service
 * or move to the next step, finish or save an observation, collect dead-cause inputs, build and
 * store protocol JSON, pause a form, clear the map cache, start a tile download in a web view, and
 * start a website task. The branches that write to the database open a DAO session and release it
 * in a finally block. The id and the target must be created as a matching pair, because a mismatch
 * only fails with a ClassCastException at click time.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.service.TraceServiceLMTimer;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationLastChoices;
import ch.drareren.naturalist.ui.addobservation.placeObjects.PlaceCreationOrientation;
import ch.drareren.naturalist.ui.addobservation.plus.DeadStep3Activity;
import ch.drareren.naturalist.ui.addobservation.plus.PhotoActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProtocolActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceMapDownloadMapActivity;
import ch.drareren.naturalist.ui.preferences.PreferenceSpeciesSiteSummaryActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DeadCauseType;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.FormNavigator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import listeners.ClickListenerBase;
import logging.AppLog;
import menus.FormMenuBuilder;
import reporting.ErrorReporter;

/**
 *  Click handlers for several screens, selected by the action id.
 */
public final class ActionClickListener extends ClickListenerBase {

    /**
     * Selects the branch in onSingleClick: ids 0 to 10 have their own cases and every other value
     * falls to the default branch.
     */
    public final int actionId;
    /**
     * Screen object the chosen branch acts on; each case casts it to one specific type.
     */
    public final Object target;

    public ActionClickListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    /**
     * Runs exactly one branch per click, chosen by actionId.
     */
    @Override
    public final void onSingleClick(View v) {
        switch (actionId) {
            case 0:
                // Switches the drawer to the MINE section, then refreshes the fragment at index 1
                // of the activity's fragment list, cast to HomeFragment.
                HomeFragmentActivity activity = (HomeFragmentActivity) ((HomeFragment)target).getActivity();
                activity.displayFragment(DrawerSection.MINE);
                ((HomeFragment)activity.fragments.get(1)).refresh();
                break;
            case 1: {
                DateTimeFormIsPreviousActivity activity_1 = (DateTimeFormIsPreviousActivity) target;
                Calendar calendar = activity_1.currentTime;
                // Both timestamps read the same currentTime calendar, so start and stop are stored
                // as the same instant.
                long timeStart = calendar.getTimeInMillis();
                Calendar calendar_1 = activity_1.currentTime;
                long timeEnd = calendar_1.getTimeInMillis();
                // The editor is applied only in the finally block below, so the realtime flag and
                // any hidden-form entry are written together even when the save throws; on the
                // permission-wait path this editor is never applied.
                SharedPreferences.Editor prefEditor = activity_1.preferences.edit();
                prefEditor.putBoolean("last_previous_form_is_realtime", activity_1.initialized);
                CheckBox button = (CheckBox) activity_1.findViewById(R.id.plus_comment_ck_trace);
                // check if the recording trace checkbox is checked and if the permission have been authorized
                boolean isCheckRecordingTrace = false;
                // set when the permission has not been granted yet
                boolean isRequestPermissionError = false;
                // Only a realtime (initialized) form checks permission request 306 and honours the
                // trace checkbox; otherwise both flags stay false and the save runs directly.
                if (activity_1.initialized)
                {
                    // check permissions before starting the form
                    if (!activity_1.permissionHelper.checkAndRequest(306)) {
                        isRequestPermissionError = true;
                    }
                    else {
                        isCheckRecordingTrace = button.isChecked();
                    }
                }

                // When the permission check returns false, nothing is saved and a non-cancelable
                // dialog asks the user to wait, so the user has to click again afterwards.
                if (isRequestPermissionError) {
                    new AlertDialog.Builder(activity_1).setTitle("")
                            .setMessage(activity_1.getString(R.string.ck_record_trace_wait_permission))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new CancelDialogClickListener(1))
                            .show();
                } else {
                    try {
                        String comment = activity_1.remarkEdit.getText().toString();

                        // Paired with DaoSessionHelper.release() in the finally block, which runs
                        // even when the save throws.
                        FormDao formDao = DaoSessionHelper.openSession(activity_1, true).getFormDao();
                        Form form = formDao.load(activity_1.formId);
                        form.setTime_start(timeStart);
                        form.setTime_stop(timeEnd);
                        // An empty remark is stored as null rather than as an empty string.
                        if (comment.equals(""))
                            comment = null;
                        form.setComment(comment);
                        form.update();
                        View hideAllCheckBox = activity_1.findViewById(R.id.plus_comment_ck_hide_all);
                        if (((CheckBox)hideAllCheckBox).isChecked()) {
                            // The hidden form is recorded in preferences by its id string, through
                            // the same editor that is applied in finally.
                            ObservationUtils.addHiddenForm(activity_1.preferences, prefEditor, String.valueOf(activity_1.formId));
                        }

                        activity_1.setResult(Activity.RESULT_OK);
                        // The extras carry the realtime flag to whichever step comes next: the
                        // trace service intent or FormNavigator.
                        activity_1.extras.putBoolean("EXTRA_PREVIOUS_FORM_IS_REALTIME", activity_1.initialized);

                        if (isCheckRecordingTrace && activity_1.initialized) {
                            activity_1.extras.putBoolean("EXTRA_FORM_RECORD_TRACE", true);

                            // The service is both started and bound with formHelper as the
                            // connection, and the form id is sent as a one-element array.
                            Intent intent = new Intent(activity_1.getApplicationContext(), TraceServiceLMTimer.class);
                            intent.putExtras(activity_1.extras);
                            intent.putExtra("EXTRA_SERVICE_ID_FORM", new long[] {activity_1.formId});
                            activity_1.startService(intent);
                            activity_1.bindService(intent, activity_1.formHelper, Context.BIND_AUTO_CREATE);

                            // Disable next button.
                            View createObsNext = activity_1.findViewById(R.id.datetime_button_next);
                            createObsNext.setEnabled(false);

                            activity_1.pending = true;

                            Toast toast = Toast.makeText(activity_1, activity_1.getText(R.string.home_dialog_location_loading),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // The non-trace path moves on at once with 0L and the same extras.
                            FormNavigator.startNextFormActivity(activity_1, 0L, activity_1.extras);
                        }
                    } catch (IllegalStateException e) {
                        // Only IllegalStateException is caught here; any other exception still
                        // runs the finally block and then propagates.
                        AppLog.d("Drareren", "Error formChangeDataActivity save value:" + e.getMessage());
                        activity_1.logger.report(e);
                    } finally {
                        prefEditor.apply();
                        DaoSessionHelper.release();
                    }
                }
                break;
            }
            case 2:
                PlusActivity activity_2 = (PlusActivity)target;
                // Buttons are disabled before any branch runs, and this listener never re-enables
                // them.
                activity_2.buttonsDisabled = true;

                // Three exclusive outcomes, in order of precedence: an edit opened from the map
                // returns OK to the caller, a species-with-number observation hands off to its own
                // screen, and otherwise the observation is saved directly.
                if (activity_2.editFromMap) {
                    activity_2.setResult(Activity.RESULT_OK, new Intent());
                    activity_2.finish();
                } else if (activity_2.isSpeciesWithNumber) {
                    // Forwards the observation context without saving anything and without
                    // finishing this activity.
                    Intent intent = new Intent(activity_2, SpeciesWithNumberActivity.class);
                    intent.putExtra("OBSERVATION_ID", activity_2.originalObservationId);
                    intent.putExtra("FORM_ID", activity_2.formId);
                    intent.putExtra("EXTRA_FORM_HAS_TIMESTOP", activity_2.hasFormTimeStop);
                    intent.putExtra("IS_UPDATE", activity_2.isUpdate);
                    intent.putExtra("SITE_ID", activity_2.siteId);
                    intent.putExtra("PLACE_ID", activity_2.placeId);
                    intent.putExtra("EXTRA_NULL_COUNT", activity_2.nullCount);
                    activity_2.startActivity(intent);
                } else {
                    // All observation, form and project ids and flags are forwarded unchanged,
                    // with true as the second argument.
                    ObservationUtils.saveObservationFromPlus(activity_2, true, activity_2.observationId, activity_2.taxonomicId,
                            activity_2.isUpdate, activity_2.hasFormTimeStop, activity_2.formId,
                            activity_2.isFormObservation, activity_2.isPreviousObservation,
                            activity_2.originalObservationId, activity_2.projectIdUniversal, activity_2.projectWebsiteId,
                            activity_2.isSimultaneousForm);
                }

                break;
            case 3:
                ((PlaceCreationLastChoices) target).savePlace(v);
                break;
            case 4:
                ((PlaceCreationOrientation) target).goToNext(v);
                break;
            case 5:
                DeadStep3Activity activity_5 = (DeadStep3Activity)target;
                // Each cause describes one input. Level 1 stores a Spinner's selected position as
                // an int, level 2 stores an EditText's text as a string, and other levels are
                // ignored. For example, a level 1 cause whose spinner has its third item selected
                // stores 2 under its extra key.
                DeadCauseType[] causes = activity_5.category.causes;
                for (DeadCauseType deadCause: causes) {
                    int i = deadCause.level;
                    int j = deadCause.viewId;
                    String extraKey = deadCause.extra;

                    if (i == 1) {
                        Spinner spinner = activity_5.findViewById(j);
                        activity_5.extras.putInt(extraKey, spinner.getSelectedItemPosition());
                    } else if (i == 2) {
                        EditText ediText = activity_5.findViewById(j);
                        activity_5.extras.putString(extraKey, ediText.getText().toString());
                    }
                }

                // The collected values, together with whatever activity_5.extras already held, go
                // back to the caller with RESULT_OK.
                Intent data = new Intent();
                data.putExtras(activity_5.extras);
                activity_5.setResult(Activity.RESULT_OK, data);
                activity_5.finish();
                break;
            case 6: {
                PhotoActivity activity_6 = (PhotoActivity) target;
                // Confirms the photo step with RESULT_OK and no data intent.
                activity_6.setResult(Activity.RESULT_OK);
                activity_6.finish();
                break;
            }
            case 7: {
                ProtocolActivity activity_7 = (ProtocolActivity) target;
                // protocolJson is both the result and a sentinel: "-1" means validation or
                // building failed, and it blocks the save below.
                String protocolJson = "";
                ErrorReporter errorReporter = activity_7.reporter;
                try {
                    LinearLayout extraLayout = activity_7.findViewById(R.id.plus_protocol_fields_extra);

                    String missingFields = "";
                    // First pass lists the required fields, which depend on placeType, whose value
                    // reads as null; for example, missing fields A and B give "-A\n-B\n".
                    for (FormField field : activity_7.fields) {
                        if (field.isRequired(activity_7.placeType) && field.readValue(extraLayout) == null)
                            missingFields += "-" + field.label + "\n";
                    }
                    if (missingFields.equals("")) {
                        ObjectNode json;
                        ObjectMapper mapper = new ObjectMapper();
                        // Starts from the previously saved JSON so that keys not covered by fields
                        // are kept; an empty saved string starts a new empty object.
                        if (activity_7.savedProtocolJson.equals("")) {
                            json = mapper.createObjectNode();
                        } else {
                            // The parsed tree is cast to ObjectNode; JSON that is not an object
                            // throws, and the catch below handles it.
                            json = (ObjectNode) mapper.readTree(activity_7.savedProtocolJson);
                        }

                        // Keys are lowercased. A non-null value overwrites the key and a null
                        // value removes it, so clearing a field deletes its entry.
                        for (FormField field : activity_7.fields) {
                            String key = field.key.toLowerCase();
                            String value = field.readValue(extraLayout);
                            if (value != null) {
                                json.put(field.key.toLowerCase(), value);
                            } else {
                                if (json.get(key) != null)
                                    json.remove(key);
                            }
                        }

                        protocolJson = json.toString();
                    } else {
                        // With missing fields the activity stays open and a toast lists them.
                        protocolJson = "-1";
                        ObservationUtils.showToast(activity_7, activity_7.getString(R.string.missing_fields) + "\n" + missingFields);
                    }
                } catch (Exception e) {
                    // Any exception during validation or parsing is logged and reported, a generic
                    // error dialog is shown, and the save is blocked.
                    AppLog.d("Drareren", "Error ProtocolActivity in protocol formId(" + activity_7.formId + "):"
                            + e.getMessage());
                    errorReporter.report(e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity_7);
                    AlertDialog alertDialogError = builder.setTitle(R.string.login_dialog_general_error_title)
                            .setMessage(R.string.login_dialog_general_error_message)
                            .create();
                    alertDialogError.show();

                    protocolJson = "-1";
                }
                // The activity finishes only when a save was attempted, with RESULT_OK on success
                // or RESULT_CANCELED if the save threw.
                if (!protocolJson.equals("-1")) {
                    try {
                        ModuleDao moduleDao = DaoSessionHelper.openSession(activity_7, true).getModuleDao();
                        QueryBuilder queryBuilder = moduleDao.queryBuilder();
                        // Upsert keyed on module name "protocol" and observation id: the first
                        // match is updated, otherwise a new module is inserted.
                        queryBuilder.where(ModuleDao.Properties.Module_name.eq("protocol"), ModuleDao.Properties.Id_observation.eq(activity_7.observationId));
                        List<Module> modules = queryBuilder.list();
                        if (modules.size() > 0) {
                            modules.get(0).setJson(protocolJson);
                            modules.get(0).update();
                        } else {
                            Module module = new Module();
                            module.setId_observation(activity_7.observationId);
                            module.setModule_name("protocol");
                            module.setJson(protocolJson);
                            moduleDao.insert(module);
                        }
                        activity_7.setResult(Activity.RESULT_OK);
                    } catch (Exception e) {
                        activity_7.setResult(Activity.RESULT_CANCELED);
                        AppLog.d("Drareren", "Error ProtocolActivity save:" + e.getMessage());
                        errorReporter.report(e);
                    } finally {
                        DaoSessionHelper.release();
                    }

                    activity_7.finish();
                }
                break;
            }
            case 8:
                // Pauses through the activity held by the menu builder, not through the target
                // itself.
                FormNavigator.confirmPauseForm(((FormMenuBuilder)target).activity);
                break;
            case 9: {
                PreferenceMapDownloadActivity activity_9 = (PreferenceMapDownloadActivity) target;
                // Deletes each entry of the cache directory with File.delete, which leaves
                // non-empty subdirectories in place, then refreshes the storage status even if
                // nothing was deleted.
                if ((activity_9.cacheDir.exists()) && (activity_9.cacheDir.isDirectory())) {
                    String[] files = activity_9.cacheDir.list();
                    for (String file : files) {
                        new File(activity_9.cacheDir, file).delete();
                    }
                }
                activity_9.updateStorageStatus();
                break;
            }
            case 10: {
                PreferenceMapDownloadMapActivity activity_10 = (PreferenceMapDownloadMapActivity) target;
                // The seek bar progress is used directly as the maximum zoom; progress 15 runs
                // "javascript: var nbTiles=downloadCurrentArea(15);" inside the page.
                int maxZoom = activity_10.zoomSeekBar.getProgress();
                activity_10.webView.loadUrl("javascript: var nbTiles=downloadCurrentArea(" + maxZoom + ");");
                break;
            }
            default:
                // Any id outside 0 to 10 lands here; intValue unboxes taxonomicId, so a null id
                // throws a NullPointerException.
                AppLog.t("Drareren", "PreferenceSpeciesSiteSummaryActivity displayDisableListButton click ");
                PreferenceSpeciesSiteSummaryActivity activity_11 = (PreferenceSpeciesSiteSummaryActivity)target;
                activity_11.startWebsiteTask(0, activity_11.taxonomicId.intValue());
                break;
        }
    }
}
