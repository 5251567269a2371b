/*
 * Handles a choice in the project spinner that FormSpinnerListener builds on a FormEndActivity.
 * The chosen position is turned into a project id through the activity's projectIdByPosition, and
 * the project with that id is found in the list given at construction. If that project's JSON data
 * has a non-empty custom_fields node, ProjectInfoActivity is started for a result.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import logging.AppLog;

public final class ProjectSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final FormSpinnerListener listener;
    public final List projects;

    public ProjectSpinnerListener(FormSpinnerListener formSpinnerListener, List list) {
        this.listener = formSpinnerListener;
        this.projects = list;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        FormSpinnerListener formSpinnerListener = this.listener;
        AppCompatActivity appCompatActivity = formSpinnerListener.activity;
        try {
            FormEndActivity formEndActivity = (FormEndActivity) formSpinnerListener.activity;
            // While skipProjectSelection is set, one selection event is ignored and the flag is
            // cleared, so the next event is handled.
            if (formEndActivity.skipProjectSelection) {
                formEndActivity.skipProjectSelection = false;
            } else {
                // The empty first entry yields the id "", and the loop opens nothing unless some
                // project also has that id.
                String str = (String) formEndActivity.projectIdByPosition.get(i);
                for (Project project : (List<Project>) this.projects) {
                    if (project.getId_universal().equals(str)) {
                        // Only the first project with a matching id is examined; a project without
                        // custom_fields, or with an empty one, returns without starting anything.
                        JsonNode jsonNode = new ObjectMapper().readTree(project.getJson_data()).get("custom_fields");
                        if (jsonNode != null && jsonNode.size() > 0) {
                            Intent intent = new Intent(appCompatActivity, ProjectInfoActivity.class);
                            // The extras mark a new observation (id 0, IS_UPDATE false) and pass
                            // the project and form ids; 309 is the request code the result comes
                            // back under.
                            intent.putExtra("OBSERVATION_ID", 0);
                            intent.putExtra("EXTRA_PROJECT_ID", str);
                            intent.putExtra("FORM_ID", ((FormEndActivity) appCompatActivity).formId);
                            intent.putExtra("IS_UPDATE", false);
                            ((FormEndActivity) appCompatActivity).startActivityForResult(intent, 309);
                            return;
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // JSON parsing errors from readTree land here and are logged with the form id instead
            // of being thrown.
            AppLog.d("Drareren", "Error FormEndActivity project formId empty(" + ((FormEndActivity) appCompatActivity).formId + ") selection:" + e.getMessage());
            ((FormEndActivity) appCompatActivity).crashReporter.logException(e);
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
