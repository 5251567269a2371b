/*
 * Shows a centered long toast that explains the atlas code behind a long-pressed button. The
 * preference "preference_key_atlas_list" gives a list id, which names three parallel array
 * resources: plus_atlas_<id>_definition, plus_atlas_<id>_content and plus_atlas_<id>_values. The
 * button tag maps to a numeric code, and that code's index in the values array selects the
 * matching definition and content entries. Mode 0 reads the preferences, button map and logger
 * from a DetailShortcutFragment; any other mode reads them from a DetailAddActivityV2. Both
 * branches follow the same steps.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import logging.AppLog;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;

// Long press on an atlas code button shows the meaning of the code
public final class LongClickListener implements View.OnLongClickListener {
    /**
     * With 0, target must be a DetailShortcutFragment; with any other value it must be a
     * DetailAddActivityV2.
     */
    public final int mode;
    public final Object target;

    public LongClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (mode) {
            case 0:
                DetailShortcutFragment fragment = (DetailShortcutFragment) target;
                int longHold = DetailShortcutFragment.INITIAL_COUNT;
                // The pressed view must carry a tag; without one this throws NullPointerException
                // outside both try blocks.
                String tag = view.getTag().toString();
                // The direction button is skipped, so no toast is shown, but the press still
                // returns true below.
                if (!tag.equals("ic_plus_direction")) {
                    // The list id is stored as a string and parsed here, before any try block, so
                    // a non-numeric value throws NumberFormatException.
                    int atlasListId = Integer.parseInt(fragment.prefs.getString(
                            "preference_key_atlas_list", "16"));
                    // This fallback text survives only if the outer try fails before msg is
                    // cleared, that is, while the arrays or the code are being looked up.
                    String msg = fragment.getString(R.string.atlas_code_list_not_defined);
                    try {
                        String definitionArrayString = "plus_atlas_" + atlasListId + "_definition";
                        // getIdentifier returns 0 when no array with this name exists;
                        // getStringArray(0) then throws, and the outer catch keeps the fallback
                        // message.
                        int id = fragment.getResources().getIdentifier(definitionArrayString,
                                "array", fragment.activity.getPackageName());
                        String[] definitionList = fragment.getResources().getStringArray(id);

                        String contentArrayString = "plus_atlas_" + atlasListId + "_content";
                        int idC = fragment.getResources().getIdentifier(contentArrayString,
                                "array", fragment.activity.getPackageName());
                        String valuesArrayString = "plus_atlas_" + atlasListId + "_values";
                        int idV = fragment.getResources().getIdentifier(valuesArrayString,
                                "array", fragment.activity.getPackageName());

                        // The three arrays are read as parallel: index i of the values holds the
                        // code whose label is definitionList[i] and whose text is contentList[i].
                        String[] contentList = fragment.getResources().getStringArray(idC);
                        int[] valueList = fragment.getResources().getIntArray(idV);

                        boolean female = false;
                        boolean male = false;

                        // Some tags add a sex prefix. Code2 female adds one female, code2 male and
                        // code3 add one male, and code4 and code6 add both. Any other tag adds
                        // nothing.
                        switch (tag) {
                            case "ic_plus_code2_female":
                                female = true;
                                break;
                            case "ic_plus_code2_male":
                                male = true;
                                break;
                            case "ic_plus_code3":
                                male = true;
                                break;
                            case "ic_plus_code4":
                                female = true;
                                male = true;
                                break;
                            case "ic_plus_code6":
                                female = true;
                                male = true;
                                break;
                        }

                        // buttonMap maps the tag to an entry whose key is the numeric atlas code;
                        // if the tag has no entry, the lookup throws and the fallback message is
                        // kept.
                        int realCode = (int) ((java.util.Map.Entry) fragment.buttonMap.get(tag)).getKey();
                        // Linear search for the code's index; if no value equals realCode, pos
                        // stays -1.
                        int pos = -1;
                        for (int i = 0; i < valueList.length; i++) {
                            if (valueList[i] == realCode) {
                                pos = i;
                                break;
                            }
                        }
                        // From here the fallback text is gone; if the inner block fails, the toast
                        // shows only the prefix built so far, possibly an empty string.
                        msg = "";
                        try {
                            if (female)
                                msg += "" + 1 + " " + fragment.getText(R.string.sex_f) + " / ";
                            if (male) msg += "" + 1 + " " + fragment.getText(R.string.sex_m) + " / ";
                            // Example: ic_plus_code4 whose code sits at index 3 gives "1 <female>
                            // / 1 <male> / <title> definitionList[3] (contentList[3])". With pos
                            // at -1 the array access throws ArrayIndexOutOfBoundsException and
                            // only the sex prefix remains.
                            msg += fragment.getText(R.string.plus_atlas_title) + " " + definitionList[pos] + " (" + contentList[pos] + ")";
                        } catch (Exception e) {
                            AppLog.error("Drareren", "Unable to display Toast as atlasList is not defined (" + atlasListId + "): " + e.getMessage());
                            // The failure is logged and recorded, but execution continues, and the
                            // toast below is still shown.
                            fragment.errorLogger.recordException(e);
                        }
                    } catch (Exception e) {
                        AppLog.error("Drareren", "Unable to display Toast as atlasList is not defined (" + atlasListId + "): " + e.getMessage());
                        fragment.errorLogger.recordException(e);
                    }
                    // Runs after both try blocks, so a toast appears whether the lookup succeeded
                    // or failed.
                    Toast toast = Toast.makeText(fragment.activity, msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            default:
                // Same steps as mode 0, but the preferences, orderedIconMap and exceptionLogger
                // come from the activity.
                DetailAddActivityV2 activity = (DetailAddActivityV2) target;
                longHold = DetailShortcutFragment.INITIAL_COUNT;
                tag = view.getTag().toString();
                if (!tag.equals("ic_plus_direction")) {
                    int atlasListId = Integer.parseInt(activity.preferences.getString(
                            "preference_key_atlas_list", "16"));
                    String msg = activity.getString(R.string.atlas_code_list_not_defined);
                    try {
                        String definitionArrayString = "plus_atlas_" + atlasListId + "_definition";
                        int id = activity.getResources().getIdentifier(definitionArrayString,
                                "array", activity.getPackageName());
                        String[] definitionList = activity.getResources().getStringArray(id);

                        String contentArrayString = "plus_atlas_" + atlasListId + "_content";
                        int idC = activity.getResources().getIdentifier(contentArrayString,
                                "array", activity.getPackageName());
                        String valuesArrayString = "plus_atlas_" + atlasListId + "_values";
                        int idV = activity.getResources().getIdentifier(valuesArrayString,
                                "array", activity.getPackageName());

                        String[] contentList = activity.getResources().getStringArray(idC);
                        int[] valueList = activity.getResources().getIntArray(idV);

                        boolean female = false;
                        boolean male = false;

                        switch (tag) {
                            case "ic_plus_code2_female":
                                female = true;
                                break;
                            case "ic_plus_code2_male":
                                male = true;
                                break;
                            case "ic_plus_code3":
                                male = true;
                                break;
                            case "ic_plus_code4":
                                female = true;
                                male = true;
                                break;
                            case "ic_plus_code6":
                                female = true;
                                male = true;
                                break;
                        }

                        // orderedIconMap yields an entry keyed by the atlas code for this tag; if
                        // no entry comes back for the tag, the call throws and the outer catch
                        // keeps the fallback text.
                        int realCode = activity.orderedIconMap.get(tag).getKey();
                        int pos = -1;
                        for (int i = 0; i < valueList.length; ++i) {
                            if (valueList[i] == realCode) {
                                pos = i;
                                break;
                            }
                        }
                        // As in mode 0, the fallback message is dropped here, and only what the
                        // inner block builds is shown.
                        msg = "";
                        try {
                            if (female) {
                                msg = msg + 1 + " " + activity.getText(R.string.sex_f) + " / ";
                            }
                            if (male) {
                                msg = msg + 1 + " " + activity.getText(R.string.sex_m) + " / ";
                            }
                            // Example: ic_plus_code2_male sets only male, giving "1 <male> /
                            // <title> <definition> (<content>)".
                            msg = msg + activity.getText(R.string.plus_atlas_title) + " " + definitionList[pos] + " (" + contentList[pos] + ")";
                        } catch (Exception e) {
                            AppLog.error("Drareren", "Unable to display Toast as atlasList is not defined (" + atlasListId + "): " + e.getMessage());
                            activity.exceptionLogger.recordException(e);
                        }
                    } catch (Exception e) {
                        AppLog.error("Drareren", "Unable to display Toast as atlasList is not defined (" + atlasListId + "): " + e.getMessage());
                        activity.exceptionLogger.recordException(e);
                    }

                    Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                    toast.setGravity(17, 0, 0);
                    toast.show();
                }
                break;
        }
        // Returning true marks the long press as consumed for every tag, including the skipped
        // direction button.
        return true;
    }
}
