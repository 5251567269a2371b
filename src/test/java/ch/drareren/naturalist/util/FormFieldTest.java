/*
 * Tests how FormField renders into a LinearLayout through addView, reads the current answer with
 * readValue and sets it with writeValue. Each test builds a field with the same key, label and
 * flags from field, adds its view with an initial value and checks the value read back. Unanswered
 * or empty controls read as null.
 */
package ch.drareren.naturalist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A dynamic form field is built, read and written back as the protocol and project screens do. */
@RunWith(RobolectricTestRunner.class)
public class FormFieldTest {
  private Activity activity;
  private LinearLayout layout;

  @Before
  public void setUp() {
    // A real activity supplies the context the views are built with.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    layout = new LinearLayout(activity);
  }

  /**
   * Only mandatoryPoint and emptyChoice are "1"; the tests vary only the type.
   */
  private static FormField field(String type) {
    FormField field = new FormField();
    field.key = "F1";
    field.label = "Field";
    field.type = type;
    field.mandatory = "0";
    field.mandatoryPoint = "1";
    field.mandatoryPolygon = "0";
    field.mandatoryTransect = "0";
    field.emptyChoice = "1";
    return field;
  }

  @Test
  public void savedYesNoAndUnknownAnswersAreCheckedAgainWhenTheFormIsReopened() {
    // Each pair is added to the same layout in turn and must read back exactly the value it was
    // built with.
    for (String[] typeAndValue : new String[][] {{"bool", "true"}, {"bool", "false"}, {"tristate", "unknown"}}) {
      FormField field = field(typeAndValue[0]);
      field.addView(layout, activity, activity, "", typeAndValue[1], false);
      assertEquals(typeAndValue[1], field.readValue(layout));
    }
    FormField unanswered = field("tristate");
    unanswered.addView(layout, activity, activity, "", "", false);
    // A tristate with no saved answer reads as null, not as an empty string.
    assertNull(unanswered.readValue(layout));
  }

  @Test
  public void selectOptionsSitAfterTheEmptyChoiceAndReadBackTheirValue() {
    FormField field = field("select");
    SelectOption wood = new SelectOption();
    wood.value = "W";
    wood.text = "Wood";
    wood.index = 1;
    SelectOption meadow = new SelectOption();
    meadow.value = "M";
    meadow.text = "Meadow";
    meadow.index = 2;
    field.options.add(wood);
    field.options.add(meadow);

    field.addView(layout, activity, activity, "", "M", false);
    Spinner spinner = layout.findViewById(field.viewId);
    // Three entries: the empty choice at position 0, followed by the two options.
    assertEquals(3, spinner.getCount());
    assertEquals("M", field.readValue(layout));
    field.writeValue(layout, "W");
    assertEquals("W", field.readValue(layout));
    // Position 0 is the empty choice, which reads as null.
    spinner.setSelection(0);
    assertNull(field.readValue(layout));
  }

  @Test
  public void numbersAreTypedOnANumberKeyboardAndAnEmptyAnswerIsMissing() {
    FormField field = field("float");
    field.addView(layout, activity, activity, "subplace", "2.5", false);
    EditText input = layout.findViewById(field.viewId);
    // Only the class bits are compared, so extra flags such as decimal input do not affect the
    // check.
    assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType() & InputType.TYPE_MASK_CLASS);
    // The label is the layout's first child and carries the "* " prefix here.
    assertEquals("* Field", ((TextView) layout.getChildAt(0)).getText().toString());
    assertEquals("2.5", field.readValue(layout));
    field.writeValue(layout, "");
    // Writing an empty string leaves the answer missing, which reads as null.
    assertNull(field.readValue(layout));
  }
}
