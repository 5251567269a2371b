/*
 * Builds and reads one dynamically defined form input inside a LinearLayout. addView picks the
 * widgets by type: an EditText for numeric and text types, a Spinner for select, compass and
 * fraction, a SwitchCompat for switch, or a RadioGroup for radio, bool and tristate. Each widget
 * gets a fresh id from ViewIdGenerator, and the id of the widget holding the value is stored in
 * viewId. readValue and writeValue find that widget by viewId and convert between its state and a
 * String, with spinners going through valueMap. isRequired and isDisplayed pick a flag by place
 * type, and compareTo orders fields by sortOrder.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ch.drareren.naturalist.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import views.ViewIdGenerator;

/**
 * One dynamic form field. addView creates its widgets and stores the input widget's id in
 * viewId, so readValue and writeValue only work after addView has run on the same layout.
 */
public final class FormField implements Comparable {
   /**
    * label is the visible text; addView prefixes it with "* " when the field is required for the
    * place type and hideMark is false.
    */
   public String key;
   public String label;
   /**
    * Chooses the widget kind in addView, readValue and writeValue; an unrecognised type gets no
    * widget and reads as null. It must be non-null, since a switch on a null String throws.
    */
   public String type;
   /**
    * isRequired reads the three mandatory* flags for the "subplace", "polygone" and "transect"
    * place types, and only the value "1" counts as required.
    */
   public String mandatoryPoint;
   public String mandatoryPolygon;
   public String mandatoryTransect;
   /**
    * isDisplayed reads the *Mark flags per place type in the same way, again treating only "1" as
    * true.
    */
   public String subplaceMark;
   public String polygoneMark;
   public String transectMark;
   /**
    * The required flag used for any place type other than the three named ones.
    */
   public String mandatory;
   /**
    * Consulted only when addView builds a spinner.
    */
   public String emptyChoice;
   public String name;
   /**
    * compareTo subtracts these, so every field being sorted needs a non-null sortOrder.
    */
   public Integer sortOrder;
   /**
    * Holds SelectOption items in display order; radio and select use them as loaded, while compass
    * and fraction overwrite them on each addView.
    */
   public List options = new ArrayList();
   // Spinner position -> option value
   public final HashMap valueMap = new HashMap();
   /**
    * Id of the EditText, Spinner, SwitchCompat or RadioGroup that holds the value. It is
    * reassigned on every addView call.
    */
   public Integer viewId;

   /**
    * Appends a label and the input widget to objectView, preselects value and sets viewId. Every
    * call draws new ids, so calling it again points viewId at the newest widget.
    */
   public void addView(LinearLayout objectView, Context context, Activity activity, String placeType, String value, Boolean hideMark) {
      String labelText;
      if (this.isRequired(placeType) && !hideMark) {
         labelText = "* " + this.label;
      } else {
         labelText = this.label;
      }

      switch(this.type) {
      case "numeric":
      case "float":
      case "integer": {
         TextView labelView = new TextView(context);
         labelView.setText(labelText);
         labelView.setId(ViewIdGenerator.nextId(activity));
         objectView.addView(labelView);
         EditText editText = new EditText(context);
         this.viewId = ViewIdGenerator.nextId(activity);
         editText.setId(this.viewId);
         // Float also allows a decimal point; numeric and integer accept digits only.
         if (this.type.equals("float")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
         } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
         }

         // A null or empty value leaves the box blank.
         if (value != null && !value.equals("")) {
            editText.setText(value);
         }

         // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the bottom margin separates
         // this field from the next.
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 0, 0, 50);
         objectView.addView(editText, params);
         break;
      }
      case "fraction":
      case "select":
      case "compass": {
         TextView labelView = new TextView(context);
         labelView.setText(labelText);
         labelView.setId(ViewIdGenerator.nextId(activity));
         objectView.addView(labelView);
         // Compass replaces the options with the eight directions, indexed 0 to 7, each with the
         // direction as both value and text.
         if (this.type.equals("compass")) {
            this.options.clear();
            int index = 0;
            for (String direction : Arrays.asList("N", "NE", "E", "SE", "S", "SW", "W", "NW")) {
               SelectOption option = new SelectOption();
               option.value = direction;
               option.text = direction;
               option.index = index;
               this.options.add(option);
               index++;
            }
         } else if (this.type.equals("fraction")) {
            this.options.clear();
            List fractionTexts = Arrays.asList("1/1", "1/4", "1/2", "3/4");
            int index = 0;
            for (String fraction : Arrays.asList("1_1", "1_4", "1_2", "3_4")) {
               SelectOption option = new SelectOption();
               option.value = fraction;
               option.text = (String)fractionTexts.get(index);
               option.index = index;
               this.options.add(option);
               index++;
            }
         }

         Spinner spinner = new Spinner(context);
         this.viewId = ViewIdGenerator.nextId(activity);
         spinner.setId(this.viewId);
         spinner.setBackgroundResource(R.drawable.spinner_ab_focused_drareren);
         ArrayList entries = new ArrayList();
         int position;
         // emptyChoice must be non-null. With "1", a blank entry mapped to null sits at position 0
         // and shifts every option by one. For example, compass "N" moves to position 1.
         if (this.emptyChoice.equals("1")) {
            this.valueMap.put(0, null);
            entries.add("");
            position = 1;
         } else {
            position = 0;
         }

         // If value matches no option, the spinner stays on position 0, which is the blank entry
         // when emptyChoice is "1".
         int selectedPosition = 0;
         // Each option takes the next position. With emptyChoice "1" and compass value "E", the
         // entries are blank, N, NE, E and so on, and selectedPosition ends at 3.
         for (SelectOption option : (List<SelectOption>)this.options) {
            this.valueMap.put(position, option.value);
            entries.add(option.text);
            if (value != null && value.equals(option.value)) {
               selectedPosition = position;
            }
            position++;
         }

         ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, entries);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         spinner.setAdapter(adapter);
         // Position 0 is already the Spinner's default, so only a later match needs setSelection.
         if (selectedPosition > 0) {
            spinner.setSelection(selectedPosition);
         }

         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 20, 20, 50);
         objectView.addView(spinner, params);
         break;
      }
      case "string":
      case "comment": {
         TextView labelView = new TextView(context);
         labelView.setText(labelText);
         labelView.setId(ViewIdGenerator.nextId(activity));
         objectView.addView(labelView);
         EditText editText = new EditText(context);
         this.viewId = ViewIdGenerator.nextId(activity);
         editText.setId(this.viewId);
         if (value != null && !value.equals("")) {
            editText.setText(value);
         }

         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 0, 0, 50);
         objectView.addView(editText, params);
         break;
      }
      case "switch": {
         SwitchCompat switchView = new SwitchCompat(context);
         switchView.setText(labelText);
         this.viewId = ViewIdGenerator.nextId(activity);
         switchView.setId(this.viewId);
         switchView.setTextOff("0");
         switchView.setTextOn("1");
         // A null value throws here; any value other than "1" leaves the switch off.
         switchView.setChecked(value.equals("1"));
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 0, 0, 40);
         objectView.addView(switchView, params);
         break;
      }
      case "bool":
      case "radio":
      case "tristate": {
         // The group is attached first, and the label becomes its first child, ahead of the
         // buttons.
         RadioGroup group = new RadioGroup(context);
         this.viewId = ViewIdGenerator.nextId(activity);
         group.setId(this.viewId);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 0, 0, 70);
         objectView.addView(group, params);
         TextView labelView = new TextView(context);
         labelView.setText(labelText);
         labelView.setId(ViewIdGenerator.nextId(activity));
         group.addView(labelView);
         LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
         if (this.type.equals("radio")) {
            for (SelectOption option : (List<SelectOption>)this.options) {
               RadioButton button = new RadioButton(context);
               // The tag carries the option value that readValue returns and that writeValue
               // searches for.
               button.setTag(option.value);
               button.setText(option.text);
               button.setId(ViewIdGenerator.nextId(activity));
               if (value != null && !value.equals("") && option.value.equals(value)) {
                  button.setChecked(true);
               }
               group.addView(button, buttonParams);
            }
            break;
         }

         if (!this.type.equals("tristate") && !this.type.equals("bool")) {
            break;
         }

         // The tags are "true", "false" and "unknown"; readValue returns them, and both the initial
         // check here and writeValue match value against them.
         RadioButton yesButton = new RadioButton(context);
         yesButton.setTag("true");
         yesButton.setText(activity.getString(R.string.radio_yes));
         yesButton.setId(ViewIdGenerator.nextId(activity));
         if (value != null && !value.equals("") && value.equals("true")) {
            yesButton.setChecked(true);
         }
         group.addView(yesButton, buttonParams);

         RadioButton noButton = new RadioButton(context);
         noButton.setTag("false");
         noButton.setText(activity.getString(R.string.radio_no));
         noButton.setId(ViewIdGenerator.nextId(activity));
         if (value != null && !value.equals("") && value.equals("false")) {
            noButton.setChecked(true);
         }
         group.addView(noButton, buttonParams);

         // Only tristate gets the third "unknown" choice; bool stops at yes and no.
         if (this.type.equals("tristate")) {
            RadioButton unknownButton = new RadioButton(context);
            unknownButton.setTag("unknown");
            unknownButton.setText(activity.getString(R.string.tristate_unknown));
            unknownButton.setId(ViewIdGenerator.nextId(activity));
            if (value != null && !value.equals("") && value.equals("unknown")) {
               unknownButton.setChecked(true);
            }
            group.addView(unknownButton, buttonParams);
         }
         break;
      }
      default:
         break;
      }
   }

   public String getKey() {
      return this.key;
   }

   public String getName() {
      return this.name;
   }

   public int compareTo(Object f) {
      // Ascending by sortOrder: sortOrder 1 against 3 gives -2, so the first field sorts earlier.
      return this.sortOrder - ((FormField)f).sortOrder;
   }

   public String getType() {
      return this.type;
   }

   /**
    * Reads the current state of the widget made by addView. It returns null for empty text, no
    * selection or an unrecognised type.
    */
   public String readValue(LinearLayout objectView) {
      switch(this.type) {
      case "numeric":
      case "string":
      case "float":
      case "comment":
      case "integer": {
         String text = ((EditText)objectView.findViewById(this.viewId)).getEditableText().toString();
         // Empty text becomes null, so a blank entry and a missing value read the same.
         return !text.equals("") ? text : null;
      }
      case "fraction":
      case "select":
      case "compass": {
         Spinner spinner = (Spinner)objectView.findViewById(this.viewId);
         // The position maps back to the stored value: with emptyChoice "1", position 0 yields
         // null and position 1 of a compass yields "N".
         return (String)this.valueMap.get(spinner.getSelectedItemPosition());
      }
      case "switch":
         // A switch yields "1" or "0", never null.
         return ((SwitchCompat)objectView.findViewById(this.viewId)).isChecked() ? "1" : "0";
      case "bool":
      case "radio":
      case "tristate": {
         int checkedId = ((RadioGroup)objectView.findViewById(this.viewId)).getCheckedRadioButtonId();
         // -1 means no button in the group is checked.
         if (checkedId == -1) {
            return null;
         }
         // The tag is "true", "false" or "unknown" for bool and tristate, or the option value for
         // radio.
         return ((RadioButton)objectView.findViewById(checkedId)).getTag().toString();
      }
      default:
         return null;
      }
   }

   /**
    * Picks the mandatory flag that matches placeType. The chosen flag must be non-null, and only
    * "1" means required.
    */
   public boolean isRequired(String placeType) {
      switch(placeType) {
      case "subplace":
         return this.mandatoryPoint.equals("1");
      case "polygone":
         return this.mandatoryPolygon.equals("1");
      case "transect":
         return this.mandatoryTransect.equals("1");
      default:
         return this.mandatory.equals("1");
      }
   }

   /**
    * Expects the widgets from a prior addView. For a spinner, a value with no matching entry
    * leaves the current selection unchanged.
    */
   public void writeValue(LinearLayout objectView, String value) {
      switch(this.type) {
      case "numeric":
      case "string":
      case "float":
      case "comment":
      case "integer":
         ((EditText)objectView.findViewById(this.viewId)).setText(value);
         break;
      case "fraction":
      case "select":
      case "compass": {
         Spinner spinner = (Spinner)objectView.findViewById(this.viewId);
         // The first valueMap entry found with an equal value wins. The null entry for the blank
         // position is skipped, so writing null never selects the blank entry.
         Iterator iterator = this.valueMap.entrySet().iterator();
         while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (entry.getValue() != null && ((String)entry.getValue()).equals(value)) {
               spinner.setSelection((Integer)entry.getKey());
               return;
            }
         }
         break;
      }
      case "switch":
         ((SwitchCompat)objectView.findViewById(this.viewId)).setChecked(value.equals("1"));
         break;
      case "bool":
      case "radio":
      case "tristate": {
         RadioGroup group = (RadioGroup)objectView.findViewById(this.viewId);
         // Looks up the button whose tag equals value; this yields null when nothing matches.
         RadioButton button = (RadioButton)group.findViewWithTag(value);
         if (button != null) {
            button.setChecked(true);
         } else if (value == null) {
            group.clearCheck();
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Works like isRequired, except that other place types return false instead of falling back to
    * a general flag.
    */
   public boolean isDisplayed(String placeType) {
      switch(placeType) {
      case "subplace":
         return this.subplaceMark.equals("1");
      case "polygone":
         return this.polygoneMark.equals("1");
      case "transect":
         return this.transectMark.equals("1");
      default:
         return false;
      }
   }
}
