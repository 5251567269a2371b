/*
 * Responds to spinner selections for two screens, chosen by state. In state 0, on a
 * FormEndActivity, the chosen position is looked up in taxoIdByPosition, and the project spinner
 * is rebuilt from ObservationUtils.getProjectList for that id. Each spinner position is mapped to
 * a project's universal id in projectIdByPosition, and a ProjectSpinnerListener that reads that
 * map is installed. Any other state only shows a short toast naming the selected item on a
 * StatisticsScreenActivity.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.ui.statistics.StatisticsScreenActivity;
import ch.drareren.naturalist.util.ObservationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FormSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int state;
    public final AppCompatActivity activity;

    public FormSpinnerListener(AppCompatActivity appCompatActivity, int i) {
        this.state = i;
        this.activity = appCompatActivity;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        int i2 = this.state;
        AppCompatActivity appCompatActivity = this.activity;
        if (i2 == 0) {
            FormEndActivity formEndActivity = (FormEndActivity) appCompatActivity;
            Long l = (Long) formEndActivity.taxoIdByPosition.get(i);
            // A position with no mapped id, or with id 0, hides the project section and leaves the
            // project spinner untouched.
            if (l == null || l.equals(0L)) {
                formEndActivity.findViewById(R.id.end_form_project).setVisibility(View.GONE);
            } else {
                formEndActivity.projectSpinner = (Spinner) formEndActivity.findViewById(R.id.end_form_project_spinner);
                Integer num = 0;
                ArrayList arrayList2 = new ArrayList();
                List<Project> projectList = ObservationUtils.getProjectList(formEndActivity, formEndActivity.defaultTime, l, true, false);
                // The section also stays hidden when the id has no projects or when protocolData
                // is already set, so a form with protocol data never offers a project choice.
                if (projectList.size() <= 0 || formEndActivity.protocolData != null) {
                    formEndActivity.findViewById(R.id.end_form_project).setVisibility(View.GONE);
                } else {
                    HashMap hashMap = formEndActivity.projectIdByPosition;
                    // Position 0 is always an empty entry mapped to an empty id, so projects start
                    // at position 1. With two projects, the map becomes 0 to "", 1 to the first id
                    // and 2 to the second id, matching the order of the adapter's list.
                    hashMap.clear();
                    hashMap.put(num, "");
                    arrayList2.add("");
                    Integer valueOf = Integer.valueOf(num.intValue() + 1);
                    for (Project project : projectList) {
                        hashMap.put(valueOf, project.getId_universal());
                        arrayList2.add(project.getProject_name());
                        valueOf = Integer.valueOf(valueOf.intValue() + 1);
                    }
                    ArrayAdapter arrayAdapter = new ArrayAdapter(formEndActivity, android.R.layout.simple_spinner_item, arrayList2);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    formEndActivity.projectSpinner.setAdapter(arrayAdapter);
                    // The new listener keeps the same project list so it can find the chosen
                    // project by the id stored for its position.
                    formEndActivity.projectSpinner.setOnItemSelectedListener(new ProjectSpinnerListener(this, projectList));
                    formEndActivity.findViewById(R.id.end_form_project).setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        // The 0 passed as duration is Toast.LENGTH_SHORT.
        Toast.makeText((StatisticsScreenActivity) appCompatActivity, "S\u00e9lection : " + adapterView.getItemAtPosition(i).toString(), 0).show();
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
