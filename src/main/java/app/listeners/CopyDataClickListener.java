/*
 * Handles clicks for three screens chosen by kind, with target being the screen itself. Kinds 0
 * and 1 take the total's button, text and edit field from ColonyActivity or NestActivity and flip
 * their visibility together. Kind 2 parses the activity's protocolJson with Jackson and writes
 * each matching value into a custom field.
 */
package app.listeners;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.drareren.naturalist.ui.addobservation.plus.ColonyActivity;
import ch.drareren.naturalist.ui.addobservation.plus.NestActivity;
import ch.drareren.naturalist.ui.addobservation.plus.ProjectInfoActivity;
import ch.drareren.naturalist.util.FormField;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import listeners.ClickListenerBase;

/**
 * Kind 0 (colony screen) and kind 1 (nest screen) swap the shown total for its edit field, so the
 * total can be changed; a second click swaps back. Kind 2 fills the project fields with the values
 * of the previous observation of the project.
 */
public final class CopyDataClickListener extends ClickListenerBase {
    public final Object target;
    public final int kind;

    public CopyDataClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onSingleClick(View view) {
        if (kind == 2) {
            ProjectInfoActivity activity = (ProjectInfoActivity) target;
            try {
                // protocolJson must parse to a JSON object. Only keys matching a field's key are
                // copied, and this code leaves fields without a stored value untouched.
                JsonNode previous = new ObjectMapper().readTree(activity.protocolJson);
                for (FormField field : activity.customFields) {
                    if (previous.get(field.key) != null) {
                        // textValue returns null for a non-text node such as a number, so
                        // writeValue then receives null.
                        field.writeValue(activity.fieldsLayout, previous.get(field.key).textValue());
                    }
                }
            } catch (Exception e) {
                // On any failure, such as unreadable JSON, the error is reported and the fields
                // already written keep their new values.
                activity.reporter.report(e);
            }
            return;
        }
        View button = kind == 0 ? ((ColonyActivity) target).numberButton : ((NestActivity) target).numberButton;
        TextView text = kind == 0 ? ((ColonyActivity) target).numberTextView : ((NestActivity) target).numberText;
        EditText edit = kind == 0 ? ((ColonyActivity) target).numberEditText : ((NestActivity) target).numberEdit;
        // A visible button marks read mode: the click hides the button and the text and focuses
        // the edit field, and the next click reverses this.
        boolean editing = button.getVisibility() == View.VISIBLE;
        button.setVisibility(editing ? View.GONE : View.VISIBLE);
        text.setVisibility(editing ? View.GONE : View.VISIBLE);
        edit.setVisibility(editing ? View.VISIBLE : View.GONE);
        if (editing) {
            edit.requestFocus();
        }
    }
}
