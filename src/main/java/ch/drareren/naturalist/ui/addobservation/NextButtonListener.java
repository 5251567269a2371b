/*
 * Works in three passes. It builds one protocol payload per form id, then writes every form in a
 * single DAO session that is always released. Only after all writes succeed does it either finish
 * with RESULT_OK or put the start-screen choices into intentExtras and open the next screen. The
 * ids come from getSimultaneousForms for a simultaneous form; otherwise the list holds only
 * act.formId.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import listeners.ClickListenerBase;
import logging.AppLog;

/**
 * Next of the form start screen. It writes the comment, the start time and the protocol data (with
 * the playback switches of an update) on the form and on each of its simultaneous forms. An update
 * then returns to the caller; a new form notes the hide-all, trace, playback and null-count choices
 * and goes on. A mandatory protocol field left empty keeps the screen open.
 */
public final class NextButtonListener extends ClickListenerBase {
    public final FormCommentActivity activity;

    public NextButtonListener(FormCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        FormCommentActivity act = activity;
        List<Long> formIds = new ArrayList<>();
        formIds.add(act.formId);
        LinkedHashMap<String, Long> siteForms = act.isSimultaneous ? ObservationUtils.getSimultaneousForms(act.formId, act) : null;
        // When the map is returned, its values alone become the ids to write, in the map's
        // iteration order.
        if (siteForms != null) formIds = new ArrayList<>(siteForms.values());
        // Built before the session below, since both methods open and release their own.
        List<String> protocolData = new ArrayList<>();
        for (Long id : formIds) {
            String data = null;
            if (act.isProtocolMode) {
                data = act.buildProtocolJson(id);
                // "-1" from buildProtocolJson means a mandatory field is empty. Playback data is
                // added only to a valid payload, and any "-1" returns before the database is
                // touched.
                if (!data.equals("-1") && !act.selectedPlaybacks.isEmpty())
                    data = act.addPlaybackData((LinearLayout) act.findViewById(R.id.form_end_protocol_playbacks), act.selectedPlaybacks, "form_start");
                if (data.equals("-1")) return;
            }
            // data stays null outside protocol mode, which keeps protocolData as long as formIds
            // so that index i pairs them.
            protocolData.add(data);
        }
        String comment = act.remarkEdit.getText().toString();
        try {
            FormDao formDao = DaoSessionHelper.openSession(act, true).getFormDao();
            for (int i = 0; i < formIds.size(); i++) {
                Form form = formDao.load(formIds.get(i));
                // An empty remark is stored as null; every form gets the same text.
                form.setComment(comment.equals("") ? null : comment);
                if (act.isProtocolMode) form.setProtocol_data(protocolData.get(i));
                // An update keeps the stored start time, while a new form takes the current time
                // in milliseconds.
                if (!act.isUpdate) form.setTime_start(new Date().getTime());
                // 0: a form open to every species group until its first species sets one.
                if (form.getId_taxo_group() == null) form.setId_taxo_group(0L);
                formDao.update(form);
            }
        } catch (Exception e) {
            // A failure is logged and reported, then the method returns, so neither the result nor
            // the next screen is reached.
            AppLog.error("FieldNotes", "Error FormCommentActivity formId(" + act.formId + ") next:" + e.getMessage());
            act.errorReporter.report(e);
            return;
        } finally {
            // release runs after success, failure and the early return alike, pairing with
            // openSession above.
            DaoSessionHelper.release();
        }
        if (act.isUpdate) {
            act.setResult(FormCommentActivity.RESULT_OK);
            act.finish();
            return;
        }
        if (((CheckBox) act.findViewById(R.id.plus_comment_ck_hide_all)).isChecked()) {
            SharedPreferences.Editor editor = act.prefs.edit();
            // Only act.formId is hidden, not the other simultaneous forms.
            ObservationUtils.addHiddenForm(act.prefs, editor, String.valueOf(act.formId));
            editor.apply();
        }
        act.intentExtras.putBoolean("EXTRA_FORM_RECORD_TRACE", ((CheckBox) act.findViewById(R.id.plus_comment_ck_trace)).isChecked());
        act.intentExtras.putBoolean("EXTRA_FORM_RECORD_PLAYBACK_POSITION", ((CheckBox) act.findViewById(R.id.plus_comment_ck_playback)).isChecked());
        act.intentExtras.putBoolean("EXTRA_NULL_COUNT", ((CheckBox) act.findViewById(R.id.plus_comment_ck_count_null)).isChecked());
        if (act.isProtocolMode)
            act.intentExtras.putBoolean("EXTRA_FORM_TWO_PANEL_MAP", ObservationUtils.getFieldProtocolConfig(act, act.websiteId, act.protocolName, act.placeType, "form_start").twoPanels);
        FormNavigator.startNextFormActivity(act, act.observationId, act.intentExtras);
    }
}
