/*
 * Handles taps for three views, chosen by kind: kind 0 fills a FormEndActivity's protocol fields
 * from a previous observation's JSON, kind 1 shows or hides the shortcut grid of a
 * ShortcutFragment and stores that choice in preferences, and every other kind shows or hides the
 * keyboard of a TwoPanelsDetailFragment. target and argument are untyped, so each branch casts
 * them to what its kind needs. The constructor used fixes those types, and a mismatched kind fails
 * with a ClassCastException at click time. The button's arrow icon is swapped in step with each
 * visibility change.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import logging.AppLog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.FormField;

import com.fasterxml.jackson.databind.JsonNode;

public final class AddObservationClickAction extends listeners.ClickListenerBase {
    private final int kind;
    private final Object target;
    private final Object argument;

    /**
     * Kind 0 only: the node may carry "protocol" and "comments" objects, and both are read on
     * click.
     */
    public AddObservationClickAction(final FormEndActivity activity, final JsonNode jsonNode) {
        this.kind = 0;
        this.target = activity;
        this.argument = jsonNode;
    }

    /**
     * Any kind other than 0 must use this constructor, since only it stores a Fragment and an
     * ImageButton.
     */
    public AddObservationClickAction(final Fragment fragment, final ImageButton imageButton, int kind) {
        super(100L);
        this.kind = kind;
        this.target = fragment;
        this.argument = imageButton;
    }

    @Override
    public final void onSingleClick(final View view) {
        final Object o0 = this.target;
        final int kind = this.kind;
        final Object o = this.argument;

        switch (kind) {
            default:
                // Any kind that is not 0 or 1 lands here, so target must be a
                // TwoPanelsDetailFragment.
                final TwoPanelsDetailFragment fragment = (TwoPanelsDetailFragment) o0;
                if (fragment.keyboard.getVisibility() == View.VISIBLE) {
                    fragment.keyboard.setVisibility(View.GONE);
                    ((ImageButton) o).setImageResource(R.drawable.ic_button_arrow_up);
                } else {
                    fragment.keyboard.setVisibility(View.VISIBLE);
                    ((ImageButton) o).setImageResource(R.drawable.ic_button_arrow_down);
                }
                break;
            case 1: {
                final ShortcutFragment shortcutFragment = (ShortcutFragment) o0;
                final GridView gridView = (GridView) shortcutFragment.rootView.findViewById(R.id.shortcut_gridview);
                final SharedPreferences.Editor edit = shortcutFragment.preferences.edit();
                // The stored "0" or "1" string records the grid's new state. Here the arrow points
                // down when the view is hidden and up when it is shown, the opposite of the
                // keyboard toggle above.
                if (gridView.getVisibility() == View.VISIBLE) {
                    gridView.setVisibility(View.GONE);
                    edit.putString("preference_key_shortcuts_visible", "0");
                    ((ImageButton) o).setImageResource(R.drawable.ic_button_arrow_down);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    edit.putString("preference_key_shortcuts_visible", "1");
                    ((ImageButton) o).setImageResource(R.drawable.ic_button_arrow_up);
                }
                // Without apply() neither putString call would be saved.
                edit.apply();
                break;
            }
            /**
             * Load protocol data from previous observation
             */
            case 0:
                try {
                    JsonNode protocolData = ((JsonNode) argument).get("protocol");
                    JsonNode commentData = ((JsonNode) argument).get("comments");
                    String value = null;
                    for (FormField field : ((FormEndActivity) target).protocolFields) {
                        // Comment fields are looked up in the comments node under "comment_" plus
                        // the key as written, so key Weather reads comments.comment_Weather. Other
                        // fields use the lower-cased key in protocol, so the same key would read
                        // protocol.weather.
                        if (field.type.equals("comment")) {
                            String key = field.key;
                            // A missing node or key leaves the field unchanged, so the previous
                            // observation only overwrites what it actually has.
                            if(commentData != null && commentData.get("comment_" + key) != null) {
                                value = commentData.get("comment_" + key).textValue();
                                field.writeValue((LinearLayout) ((FormEndActivity) target).findViewById(R.id.form_end_protocol_fields), value);
                            }
                        } else {
                            String key = field.key.toLowerCase();
                            if(protocolData != null && protocolData.get(key) != null) {
                                // Jackson's textValue() gives null for non-text nodes such as
                                // numbers, and that null is passed on to writeValue.
                                value = protocolData.get(key).textValue();
                                field.writeValue((LinearLayout) ((FormEndActivity) target).findViewById(R.id.form_end_protocol_fields), value);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including a wrong cast, stops filling the remaining fields; it
                    // is logged and sent to the activity's crashReporter.
                    AppLog.error("Drareren", "Error protocol previous data:" + ex.getMessage());
                    ((FormEndActivity) target).crashReporter.report(ex);
                }
                break;
        }
    }
}
