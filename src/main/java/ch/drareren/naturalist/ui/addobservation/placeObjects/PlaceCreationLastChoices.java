/*
 * Runs the last step of creating a place: it loads the place named in the intent, builds nested
 * choice widgets for the natural or the artificial branch of an embedded JSON tree, and writes the
 * chosen values back into the place as JSON. buildChoiceView walks the tree recursively. It
 * registers each wrapper layout under its full tree name and each spinner or grid under its
 * upper-cased short name in viewIdsByName, while choiceSuffixes maps numeric prefixes to short
 * names. A grid tap goes through onButtonClick to showChoice, which reveals the branch for the
 * tapped position and calls hideOtherChoices to reset and hide its siblings. savePlace then reads
 * objectFieldNames against those maps and gridSelections, so it needs onCreate to have built the
 * views and loaded the place.
 */
package ch.drareren.naturalist.ui.addobservation.placeObjects;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Place;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.util.ChoiceMappings;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.ObservationUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import app.actions.ActionClickListener;
import app.addobservation.listeners.LastChoicesItemSelectedListener;
import app.adapters.GridButtonAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import reporting.ErrorReporter;

import logging.AppLog;

public class PlaceCreationLastChoices extends AppCompatActivity {
    public final ErrorReporter errorReporter = ErrorReporter.getInstance();
    /**
     * Maps the numeric prefix of each tree name to the text after its dash, e.g. "1112" to
     * "natural_object_vegetal"; showChoice uses it to rebuild a full node name from a prefix.
     * Names without a dash add nothing here.
     */
    public final HashMap choiceSuffixes = new HashMap<>();
    /**
     * Holds two kinds of keys. Full tree names such as "111-natural_object_type_site" map to the
     * id of that node's wrapper layout, and upper-cased short names such as
     * "NATURAL_OBJECT_TYPE_SITE" map to the id of its spinner or grid. The wrapper keys drive
     * showing and hiding; the upper-case keys are what resetChoiceSpinners and savePlace look up.
     */
    public final HashMap viewIdsByName = new HashMap<>();
    /**
     * Stays 1 when the extras are missing or when no ChoiceMappings.prefix(3) value converts to
     * the passed level; onCreate picks the tree branch from it and savePlace picks
     * OBJECT_STRUCTURE.
     */
    public int choiceLevel = 1;
    /**
     * Null if the query throws or finds no row; savePlace then fails when it stores the JSON and
     * shows the error toast instead of navigating.
     */
    public Place place;
    public String placeId;
    /**
     * Only the children array of the embedded root, that is the two structure containers;
     * hideOtherChoices searches it with findNodeByName.
     */
    public JsonNode choicesTree;

    /**
     * Each entry is both a key written into the place JSON and the upper-cased short name under
     * which buildChoiceView registers a widget; savePlace also lower-cases it and appends
     * "_values" to find the array of stored values.
     */
    public final String[] objectFieldNames = {
            "OBJECT_STRUCTURE",
            "NATURAL_OBJECT_TYPE_SITE",
            "NATURAL_OBJECT_CONSTRUCTION",
            "NATURAL_OBJECT_VEGETAL",
            "NATURAL_OBJECT_HYDROGRAPHIC",
            "NATURAL_OBJECT_ORIENTATION",
            "ARTIFICIAL_OBJECT_TYPE_SITE",
            "ARTIFICIAL_OBJECT_NEST_OCCUPIER",
            "ARTIFICIAL_OBJECT_NEST_MATERIAL",
            "ARTIFICIAL_OBJECT_NEST_SUPPORT",
            "ARTIFICIAL_OBJECT_NEST_HEIGHT",
            "ARTIFICIAL_OBJECT_BUILDING_ELEMENT",
            "ARTIFICIAL_OBJECT_BUILDING_TYPE",
            "ARTIFICIAL_OBJECT_INFRASTRUCTURE_TYPE",
            "ARTIFICIAL_OBJECT_ORIENTATION",
            "NATURAL_OBJECT_NEST_STRUCTURE_SUPPORT",
            "NATURAL_OBJECT_NEST_STRUCTURE_HEIGHT",
            "ARTIFICIAL_OBJECT_NESTING_PLATFORM_TARGET_GROUP",
            "ARTIFICIAL_OBJECT_NESTING_PLATFORM_MATERIALS",
            "ARTIFICIAL_OBJECT_NESTING_PLATFORM_SUPPORT",
            "ARTIFICIAL_OBJECT_NESTING_PLATFORM_HEIGHT"
    };

    /**
     * Grid view id mapped to the position last tapped in that grid; filled by onButtonClick,
     * cleared per grid by resetChoiceSpinners and read by savePlace. A grid with no entry adds
     * nothing to the JSON.
     */
    public final HashMap gridSelections = new HashMap<Integer, Integer>();

    /**
     * Sets up the toolbar, resolves choiceLevel and loads the place from the intent extras, then
     * builds the choice views for the chosen structure branch into list_place_choice.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_place_creation_last_choices);
        final Toolbar myToolbar = this.findViewById(R.id.tool_bar);
        this.setSupportActionBar(myToolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.place_creation_title);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // A missing extra reads as 0; the loop changes choiceLevel only when some prefix value
            // converts to exactly this long.
            Long placeChoiceLevel = extras.getLong("EXTRA_PLACE_CHOICE_LEVEL_1", 0);

            for (int value : ChoiceMappings.prefix(3)) {
                if (ChoiceMappings.indexToLong(value) == placeChoiceLevel) {
                    this.choiceLevel = value;
                    break;
                }
            }

            this.placeId = extras.getString("EXTRA_PLACE_ID");
            try {
                // The session is released in finally whether the query succeeds or throws, and a
                // failure leaves place null while the screen is still built.
                final PlaceDao placeDao = DaoSessionHelper.openSession(this, false).getPlaceDao();
                final QueryBuilder<Place> queryBuilder = placeDao.queryBuilder();

                queryBuilder.where(PlaceDao.Properties.Id_unique_mobile.eq(this.placeId));
                this.place = (Place) queryBuilder.unique();
            } catch (Exception e) {
                AppLog.error("Drareren", "Error on loading place:" + e.getMessage());
                this.errorReporter.reportException(e);
            } finally {
                DaoSessionHelper.release();
            }
        } else {
            // Without extras nothing is loaded, yet the views below are still built from the
            // default choiceLevel.
            AppLog.error("Drareren", "PlaceCreationLastChoices onCreate extras is null");
            this.errorReporter.reportError("PlaceCreationLastChoices onCreate", "extras is null");
            this.errorReporter.reportException(new Exception());
        }

        final Button buttonSave = this.findViewById(R.id.save);
        buttonSave.setOnClickListener(new ActionClickListener(this, 3));

        final LinearLayout ll = this.findViewById(R.id.list_place_choice);
        final ObjectMapper objectMapper = new ObjectMapper();

        try {
            // Only the root's children array is kept, so choicesTree is an array of the two
            // structure containers rather than a single node; findNodeByName handles both shapes.
            this.choicesTree = objectMapper.readTree("{\"name\": \"1-object_structure\", \"type\": \"select\", \"children\": [{\"name\": \"11-structure_natural\", \"type\": \"container\", \"children\": [{\"name\": \"111-natural_object_type_site\", \"type\": \"select\", \"children\": [{\"name\": \"1112-natural_object_vegetal\", \"type\": \"select\", \"children\": []}, {\"name\": \"1113-natural_object_hydrographic\", \"type\": \"select\", \"children\": []}, {\"name\": \"1115-natural_object_nest\", \"type\": \"container\", \"children\": [{\"name\": \"natural_object_nest_structure_support\", \"type\": \"select\", \"children\": []}, {\"name\": \"natural_object_nest_structure_height\", \"type\": \"select\", \"children\": []}]}]}, {\"name\": \"112-natural_object_orientation\", \"type\": \"select\", \"children\": []}]}, {\"name\": \"12-structure_artificial\", \"type\": \"container\", \"children\": [{\"name\": \"121-artificial_object_type_site\", \"type\": \"select\", \"children\": [{\"name\": \"1211-artificial_object_nest\", \"type\": \"container\", \"children\": [{\"name\": \"artificial_object_nest_occupier\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nest_material\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nest_support\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nest_height\", \"type\": \"select\", \"children\": []}]}, {\"name\": \"1212-artificial_object_building\", \"type\": \"container\", \"children\": [{\"name\": \"artificial_object_building_type\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_building_element\", \"type\": \"select\", \"children\": []}]}, {\"name\": \"1213-artificial_object_infrastructure\", \"type\": \"container\", \"children\": [{\"name\": \"artificial_object_infrastructure_type\", \"type\": \"select\", \"children\": []}]}, {\"name\": \"1215-artificial_object_nesting_platform\", \"type\": \"container\", \"children\": [{\"name\": \"artificial_object_nesting_platform_target_group\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nesting_platform_materials\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nesting_platform_support\", \"type\": \"select\", \"children\": []}, {\"name\": \"artificial_object_nesting_platform_height\", \"type\": \"select\", \"children\": []}]}]}, {\"name\": \"122-artificial_object_orientation\", \"type\": \"select\", \"children\": []}]}]}").get("children");

            // Container to build selected tree
            String rootName = "";
            long choice = ChoiceMappings.indexToLong(this.choiceLevel);

            // A choice of 1 selects the natural container and 2 the artificial one; any other
            // value leaves rootName empty, no container matches, and the screen shows no choices.
            if (choice == 1) {
                rootName = "11-structure_natural";
            } else if ((choice == 2)) {
                rootName = "12-structure_artificial";
            }

            if (this.choicesTree.isEmpty()) {
                return;
            }

            for (int i = 0; i < this.choicesTree.size(); i++) {
                final String name = this.choicesTree.get(i).get("name").asText();

                if (name.equals(rootName)) {

                    for (int j = 0; j < this.choicesTree.get(i).get("children").size(); j++) {
                        String childName = this.choicesTree.get(i).get("children").get(j).get("name").asText();
                        // Only the type-site select is built. The orientation siblings get no
                        // view, and savePlace fills orientation from the place instead.
                        if (childName.equals("111-natural_object_type_site") || childName.equals("121-artificial_object_type_site")) {

                            // Built visible; its own child branches come back hidden and appear
                            // only through showChoice.
                            LinearLayout llResult = buildChoiceView(
                                    this.choicesTree.get(i).get("children").get(j).get("name").asText(),
                                    this.choicesTree.get(i).get("children").get(j).get("type").asText(),
                                    this.choicesTree.get(i).get("children").get(j).get("children"),
                                    true
                            );

                            if (llResult != null) {
                                ll.addView(llResult);
                            }

                            // Stopping after the first match keeps a single type-site view, and
                            // the outer break stops after the one matching container.
                            break;
                        }
                    }

                    break;
                }
            }
        } catch (JsonProcessingException codingError) {
            AppLog.error("Drareren", "Error processing json:" + codingError.getMessage());
            this.errorReporter.reportException(codingError);
        }
    }

    /**
     * Recursively turns one tree node into a vertical LinearLayout and returns it. It returns null
     * for a container without children, a name that splits into nothing, or a type other than
     * container or select. The visible flag hides only this node's layout; descendants are hidden
     * with it by nesting.
     */
    public final LinearLayout buildChoiceView(String name, String type, JsonNode children, boolean visible) {
        // Example: "111-natural_object_type_site" gives id "111" and extractedName
        // "natural_object_type_site". A name with no dash gives an empty id and the whole name as
        // extractedName, and "-" alone splits to an empty array and yields null.
        String[] elements = name.split("-");
        if (elements.length <= 0) {
            return null;
        }

        int uniqueId = View.generateViewId();
        String extractedName = elements[elements.length - 1];
        String id = "";

        if (elements.length > 1) {
            id = elements[0];
        }

        // Only prefixed names enter choiceSuffixes, so showChoice can reach only those nodes.
        if (!id.equals("")) {
            this.choiceSuffixes.put(id, extractedName);
        }

        if (type.equals("container")) {
            // Each choice is containing data, children
            if (children.isEmpty()) {
                return null;
            }

            // Children of a container are built visible, so they show or hide together with it.
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams layoutNoMargins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(layoutNoMargins);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setId(uniqueId);
            if (!visible) {
                ll.setVisibility(View.GONE);
            }

            // Add child views recursively
            this.viewIdsByName.put(name, uniqueId);
            AppLog.debug("Adding to mapperSelect - container, name: " + name + ", uniqueId:" + uniqueId);
            AppLog.debug("Adding to mapperSelect - container, name:" + name + ", check id:" + ll.getId());
            for (int i = 0; i < children.size(); i++) {

                LinearLayout childLl = buildChoiceView(
                        children.get(i).get("name").asText(),
                        children.get(i).get("type").asText(),
                        children.get(i).get("children"),
                        true
                );

                if (childLl != null) {
                    ll.addView(childLl);
                }
            }
            return ll;
        } else if (type.equals("select")) {
            AppLog.error("Drareren", "TODO create select extractedName:" + extractedName + ", name:" + name + ", id:" + id);
            // Three resources are looked up by extractedName: the label string, the values array
            // and a <name>_drawable array. A missing one yields 0 and changes which widget is
            // built.
            int keyResourceId = this.getResources().getIdentifier(extractedName, "string", this.getPackageName());
            int valuesResourceId = this.getResources().getIdentifier(extractedName, "array", this.getPackageName());
            int gridResourceId = this.getResources().getIdentifier(extractedName + "_drawable", "array", this.getPackageName());

            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 20, 20, 20);
            ll.setLayoutParams(layoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setId(uniqueId);

            if (!visible) {
                ll.setVisibility(View.GONE);
            }

            // insert uniqueId reference into map
            this.viewIdsByName.put(name, uniqueId);
            AppLog.debug("Adding to mapperSelect - select, name: " + name + ", uniqueId:" + uniqueId);

            TextView tv = new TextView(this);
            LinearLayout.LayoutParams layoutNoMargins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutNoMargins);

            // Without a matching string resource the label stays empty but is still added.
            if (keyResourceId != 0) {
                tv.setText(this.getResources().getString(keyResourceId) + ":");
                tv.setTypeface(null, Typeface.BOLD);
            }

            ll.addView(tv);

            // Both arrays present gives an icon grid, only the values array gives a spinner, and
            // neither gives just the label.
            if (valuesResourceId != 0 && gridResourceId != 0) {

                String[] choiceValues = this.getResources().getStringArray(valuesResourceId);

                // Add grid Drawables
                TypedArray drawables = this.getResources().obtainTypedArray(gridResourceId);
                // Entries that are not resources become 0 through the default passed to
                // getResourceId.
                int[] drawableIds = new int[drawables.length()];
                for (int i = 0; i < drawables.length(); i++) {
                    drawableIds[i] = drawables.getResourceId(i, 0);
                }

                drawables.recycle(); // Recycle the typed array to free up memory

                // Inside the ScrollView the grid takes the full height of all its rows.
                GridView mGrid = new GridView(this) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // MAX_VALUE >> 2 fits the 30-bit size field of a MeasureSpec; an AT_MOST
                        // bound that large lets the grid report the height of every row instead of
                        // scrolling on its own.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
                    }
                };
                AbsListView.LayoutParams layoutFullWidth = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mGrid.setPadding(20, 20, 20, 100);
                mGrid.setLayoutParams(layoutFullWidth);

                // used to manage selection
                final int idView = View.generateViewId();
                // The grid's own id is registered under the upper-cased short name, apart from the
                // wrapper id registered under the full name, and it is also the key used in
                // gridSelections.
                mGrid.setId(idView);

                // insert uniqueId reference into map
                this.viewIdsByName.put(extractedName.toUpperCase(), idView);

                mGrid.setNumColumns(3);

                // The adapter receives the prefix id and extractedName; onButtonClick later passes
                // the adapter's titleText and hintText to showChoice as its id and extractedName.
                final GridButtonAdapter gridButtonAdapter = new GridButtonAdapter(this, choiceValues, drawableIds, id, extractedName);

                mGrid.setAdapter(gridButtonAdapter);

                ll.addView(mGrid);
            } else if (valuesResourceId != 0) {
                // case for select
                Spinner mSelect = new Spinner(this);
                LinearLayout.LayoutParams layoutFullWidth = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                mSelect.setLayoutParams(layoutFullWidth);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, valuesResourceId, android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSelect.setAdapter(adapter);

                // used to manage selection
                final int idView = View.generateViewId();
                mSelect.setId(idView);

                // insert uniqueId reference into map
                this.viewIdsByName.put(extractedName.toUpperCase(), idView);


                // Spinner changes go to LastChoicesItemSelectedListener with the same prefix id
                // and short name that a grid adapter receives.
                mSelect.setOnItemSelectedListener(new LastChoicesItemSelectedListener(this, id, extractedName));
                ll.addView(mSelect);
            }
            AppLog.debug("Adding to mapperSelect - select, name:" + name + ", check id:" + ll.getId());
            // Children of a select are built hidden: each is one branch of this choice, and only
            // showChoice makes it visible.
            if (!children.isEmpty()) {
                for (int i = 0; i < children.size(); i++) {
                    LinearLayout childLl = buildChoiceView(
                            children.get(i).get("name").asText(),
                            children.get(i).get("type").asText(),
                            children.get(i).get("children"),
                            false
                    );

                    if (childLl != null) {
                        ll.addView(childLl);
                    }
                }
            }
            return ll;
        }
        // Node types other than container and select produce no view.
        return null;
    }

    /**
     * Handles a tap on a grid cell, whose tag must hold its position as decimal text. Taps on
     * views whose parent is not a GridView change nothing.
     */
    public void onButtonClick(View v) {

        final int clickedPosition = Integer.parseInt(v.getTag().toString());
        final int color = ContextCompat.getColor(this, R.color.pressed);

        if (v.getParent() instanceof GridView) {
            final GridView parentGridView = (GridView) v.getParent();

            // Overwrites any earlier pick in the same grid, so each grid keeps one selection.
            this.gridSelections.put(parentGridView.getId(), clickedPosition);

            // Clears every cell before the tapped one is highlighted, so only one cell looks
            // pressed.
            for (int i = 0; i < parentGridView.getChildCount(); i++) {
                parentGridView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            }

            v.setBackgroundColor(color);

            GridButtonAdapter gridButtonAdapter = (GridButtonAdapter) parentGridView.getAdapter();

            // Reveals the sub-branch tied to this position and resets and hides the other branches
            // under the same select.
            this.showChoice(gridButtonAdapter.titleText, gridButtonAdapter.hintText, clickedPosition);
        }
    }

    /**
     * The up arrow abandons the form: the place is deleted by its id and the app returns home.
     * super is still called afterwards for every item.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            AppLog.info("Drareren", "PlaceCreationOrientation onOptionsItemSelected");

            FormNavigator.deleteCurrentPlace(this, this.placeId);
            FormNavigator.goToHome(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets and hides every child of the named parent except name. Children not registered in
     * viewIdsByName are skipped. Resetting comes first so a hidden branch keeps no leftover pick
     * that savePlace would store.
     */
    public final void hideOtherChoices(String parentName, String name) {

        // Trouver le nœud parent
        JsonNode parentNode = findNodeByName(parentName, this.choicesTree);

        if (parentNode != null && parentNode.has("children") && parentNode.get("children").isArray()) {
            for (JsonNode node : parentNode.get("children")) {
                final String nodeName = node.get("name").asText();

                // Ignorer le choix actuel
                if (nodeName.equals(name)) {
                    continue;
                }

                // Cacher les autres choix
                if (this.viewIdsByName.containsKey(nodeName)) {
                    this.resetChoiceSpinners(node);

                    final Integer viewId = (Integer) this.viewIdsByName.get(nodeName);
                    if (viewId != null) {
                        final View viewToHide = this.findViewById(viewId);
                        viewToHide.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Builds the full name of the branch for the tapped position and shows it. The prefix id plus
     * the entry of the <extractedName>_ids array at clickedPosition forms the child prefix: for id
     * "111", an entry "2" would give "1112", which choiceSuffixes turns into
     * "1112-natural_object_vegetal". An empty id or a missing _ids array changes nothing on
     * screen.
     */
    public final void showChoice(String id, String extractedName, Integer clickedPosition) {

        if (!id.equals("")) {
            final int resourceIdValues = this.getResources().getIdentifier(extractedName + "_ids", "array", this.getPackageName());

            if (resourceIdValues != 0) {
                final String[] ids = this.getResources().getStringArray(resourceIdValues);
                // clickedPosition must lie within the _ids array, otherwise this line throws.
                final String selectedId = id + ids[clickedPosition];

                // When the prefix is unknown, get returns null and the name ends in "-null"; that
                // name matches no sibling, so the else branch hides every branch under the parent.
                final String realExtractedName = selectedId + "-" + this.choiceSuffixes.get(selectedId);
                final String parentName = id + "-" + extractedName;

                if (this.choiceSuffixes.containsKey(selectedId) && this.viewIdsByName.containsKey(realExtractedName)) {
                    AppLog.debug("Displaying: " + realExtractedName);

                    // Récupérer la vue associée au choix sélectionné
                    final Integer viewId = (Integer) this.viewIdsByName.get(realExtractedName);
                    if (viewId != null) {
                        final View selectedView = this.findViewById(viewId);
                        selectedView.setVisibility(View.VISIBLE);
                    }

                    // Cacher les autres choix
                    this.hideOtherChoices(parentName, realExtractedName);
                } else {
                    this.hideOtherChoices(parentName, realExtractedName);
                }
            }
        }
    }

    /**
     * Depth-first search that returns the first node whose textual name equals the given one, or
     * null. Arrays are searched element by element and objects through their children array, so it
     * works on choicesTree, an array, as well as on single nodes.
     */
    public static JsonNode findNodeByName(String name, JsonNode tree) {

        if (tree.has("name") && tree.get("name").isTextual() && tree.get("name").asText().equals(name)) {
            return tree;
        } else if (tree.isArray()) {
            for (JsonNode node : tree) {
                JsonNode result = findNodeByName(name, node);
                if (result != null) {
                    return result;
                }
            }
        } else if (tree.has("children") && tree.get("children").isArray()) {
            for (JsonNode node : tree.get("children")) {
                JsonNode result = findNodeByName(name, node);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Sets every spinner under node, at any depth, back to position 0, and clears every grid's
     * choice and highlight.
     */
    public final void resetChoiceSpinners(JsonNode node) {
        // Extraire le nom et l'identifiant de l'enfant
        String name = node.get("name").asText();
        // Keeps everything after the first dash and upper-cases it to match the key
        // buildChoiceView used for the widget: "1112-natural_object_vegetal" gives
        // "NATURAL_OBJECT_VEGETAL". For a name with no dash, indexOf returns -1, so the whole name
        // is kept.
        String extractedName = name.substring(name.indexOf('-') + 1).toUpperCase();

        if (this.viewIdsByName.containsKey(extractedName)) {
            Integer viewId = (Integer) this.viewIdsByName.get(extractedName);
            View fieldView = viewId != null ? this.findViewById(viewId) : null;

            // Position 0 is what savePlace treats as no choice, so a reset spinner adds nothing to
            // the JSON.
            if (fieldView instanceof Spinner) {
                ((Spinner) fieldView).setSelection(0); // Réinitialiser la sélection
                AppLog.debug("resetValue: " + extractedName);
            } else if (fieldView instanceof GridView) {
                // Removing the entry is what makes savePlace skip this grid; clearing the colors
                // alone would not.
                this.gridSelections.remove(viewId);
                GridView gridView = (GridView) fieldView;
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    gridView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                AppLog.debug("resetValue: " + extractedName);
            }
        }

        // Récursivement réinitialiser les sous-enfants
        JsonNode children = node.get("children");
        // Every node in the embedded tree carries a children array, empty for leaves, so the
        // recursion reads no missing field.
        if (!children.isEmpty()) {
            for (JsonNode child : children) {
                this.resetChoiceSpinners(child);
            }
        }
    }

    /**
     * Names the compass sector around an angle, with E at 0, N at 90, O at 180 and S at 270. The
     * 16 entries are 22.5 apart and each covers 11.25 either way. Sector edges fall between
     * integers, so each integer from 0 to 359 matches exactly one entry and the HashMap's
     * iteration order does not change the result. Example: 349 is 11.5 from ESE but 360 - 349 = 11
     * from E, so it gives "E".
     */
    public static String degreesToCompass(Integer degrees) {
        // Map directions to their values
        HashMap<String, Double> directions = new HashMap<>();
        directions.put("ESE", 337.5);
        directions.put("SE", 315.0);
        directions.put("SSE", 292.5);
        directions.put("S", 270.0);
        directions.put("SSO", 247.5);
        directions.put("SO", 225.0);
        directions.put("OSO", 202.5);
        directions.put("O", 180.0);
        directions.put("ONO", 157.5);
        directions.put("NO", 135.0);
        directions.put("NNO", 112.5);
        directions.put("N", 90.0);
        directions.put("NNE", 67.5);
        directions.put("NE", 45.0);
        directions.put("ENE", 22.5);
        directions.put("E", 0.0);

        // Find the closest direction
        for (Map.Entry<String, Double> entry : directions.entrySet()) {
            // The 360 - diff term handles the wrap at 0 but covers one turn only, so an angle far
            // outside 0 to 360, such as 800, matches nothing and yields the empty string, which
            // savePlace skips.
            double diff = Math.abs(degrees - entry.getValue());
            if (Math.min(diff, Math.abs(360 - diff)) <= 11.25) {
                return entry.getKey();
            }
        }

        return "";
    }

    /**
     * Builds the place's fields JSON from objectFieldNames, stores it with finished set, then
     * returns home, or shows an error toast if storing fails. A field with no widget, no choice or
     * no matching values array is left out of the JSON.
     */
    public void savePlace(View v) {
        boolean savePlace = true;

        JSONObject jsonNode = new JSONObject();

        try {
            for (String fieldName : this.objectFieldNames) {
                if (fieldName.equals("OBJECT_STRUCTURE")) {
                    // A result of 1 becomes NATURAL, 2 becomes ARTIFICIAL and anything else
                    // UNKNOWN.
                    final int calcStructure = ChoiceMappings.toZeroBased(this.choiceLevel);
                    String objectStructure = "UNKNOWN";

                    if (calcStructure == 1) {
                        objectStructure = "NATURAL";
                    } else if (calcStructure == 2) {
                        objectStructure = "ARTIFICIAL";
                    }

                    jsonNode.put("OBJECT_STRUCTURE", objectStructure);
                } else if ((fieldName.equals("NATURAL_OBJECT_ORIENTATION") && ChoiceMappings.matches(this.choiceLevel, 2))
                        || (fieldName.equals("ARTIFICIAL_OBJECT_ORIENTATION") && ChoiceMappings.matches(this.choiceLevel, 3))) {
                    // add orientation from a place attribute

                    if (this.place.getOrientation() != null) {
                        // Orientation has no widget on this screen, so it comes from the place's
                        // stored angle as a compass name; an angle that maps to no name adds
                        // nothing.
                        final String orientationValue = degreesToCompass(this.place.getOrientation());

                        if (!orientationValue.equals("")) {
                            jsonNode.put(fieldName, orientationValue);
                        }
                    }

                } else if (this.viewIdsByName.containsKey(fieldName)) {
                    Integer viewId = (Integer) this.viewIdsByName.get(fieldName);

                    if (viewId != null) {
                        View fieldView = this.findViewById(viewId);

                        if (fieldView != null) {
                            // Grid index 0 is a valid pick, while for spinners position 0 counts
                            // as no choice, matching how resetChoiceSpinners clears each kind.
                            if (fieldView instanceof GridView) {
                                if (this.gridSelections.containsKey(viewId)) {
                                    final Integer gridViewSelectedValueIndex = (Integer) this.gridSelections.get(viewId);

                                    if (gridViewSelectedValueIndex != null) {
                                        // The stored value comes from the <lower-cased
                                        // field>_values array at the same index; the bounds check
                                        // drops any index that array does not cover.
                                        int resourceIdValues = this.getResources().getIdentifier(fieldName.toLowerCase() + "_values", "array", this.getPackageName());

                                        if (resourceIdValues != 0) {
                                            String[] values = this.getResources().getStringArray(resourceIdValues);

                                            if (gridViewSelectedValueIndex >= 0 && gridViewSelectedValueIndex < values.length) {
                                                jsonNode.put(fieldName, values[gridViewSelectedValueIndex]);
                                            }
                                        }
                                    }
                                }
                            } else if (fieldView instanceof Spinner) {
                                // Extraire la valeur pour le Spinner
                                Spinner spinner = (Spinner) fieldView;
                                int generateIndex = spinner.getSelectedItemPosition();

                                if (generateIndex != AdapterView.INVALID_POSITION && generateIndex != 0) {
                                    int resourceIdValues = this.getResources().getIdentifier(fieldName.toLowerCase() + "_values", "array", this.getPackageName());

                                    if (resourceIdValues != 0) {
                                        String[] values = this.getResources().getStringArray(resourceIdValues);

                                        if (generateIndex >= 0 && generateIndex < values.length) {
                                            jsonNode.put(fieldName, values[generateIndex]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading widgets is reported but does not stop the save; whatever was
            // put before it is still stored.
            AppLog.error("Drareren", "Problem for creating place json" + e.getMessage());
            this.errorReporter.reportException(e);
        }

        try {
            final PlaceDao placeDao = DaoSessionHelper.openSession(this, true).getPlaceDao();
            // A null place throws here, which sets savePlace to false and leads to the toast.
            this.place.setFields_json(jsonNode.toString());
            this.place.setFinished(true);
            placeDao.update(this.place);
        } catch (Exception e) {
            savePlace = false;
            AppLog.error("Drareren", "Error on loading place:" + e.getMessage());
            this.errorReporter.reportException(e);
        } finally {
            DaoSessionHelper.release();
        }

        if (savePlace) {
            FormNavigator.goToHome(this);
        } else {
            ObservationUtils.showToast(this, this.getString(R.string.home_textview_status_error));
        }
    }
}
