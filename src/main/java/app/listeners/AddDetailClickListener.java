/*
 * Records one group of individuals for an observation on the detail screen, or saves and closes
 * that screen, depending on the mode given at construction. In mode 0, the quantity field and the
 * activity's per-category selection counters become a new detail. The detail is refused when it
 * carries nothing or duplicates an existing one; otherwise it is appended to the activity's detail
 * list and the selection controls are reset. Whatever the outcome, the detail fragment then
 * receives the list and is redrawn.
 */
package app.listeners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.ObservationUtils;
import listeners.ClickListenerBase;

public final class AddDetailClickListener extends ClickListenerBase {
    public final int mode;
    public final DetailAddActivityV2 activity;

    public AddDetailClickListener(final DetailAddActivityV2 activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onSingleClick(View v) {
        switch (mode) {
            case 0:
                // The label lets a failed quantity parse jump past the rest of this block,
                // straight to the fragment refresh below, without adding anything.
                addDetail:
                {
                    if (this.activity.quantityEditText.getText().length() == 0) {
                        ObservationUtils.showToast(this.activity, this.activity.getString(R.string.plus_detail_toast_needinput));
                    } else {
                        ObservationDetail obsDetail = new ObservationDetail();
                        obsDetail.setId_observation(this.activity.observationId);
                        // An identifier is built from the activity's preferences before any
                        // validation, so it is built even for a detail that is later refused.
                        obsDetail.setId_detail(ObservationUtils.buildUniqueId(this.activity.preferences));

                        int ind;

                        try {
                            // Shows a toast if the quantity is not an integer
                            ind = Integer.parseInt(this.activity.quantityEditText.getText().toString());
                        } catch (Exception e) {
                            // Non-numeric text lands here, and so does a number outside the int
                            // range such as 3000000000. The toast is shown and nothing is added.
                            ObservationUtils.showToast(this.activity, this.activity.getString(R.string.invalid_value));
                            break addDetail;
                        }

                        obsDetail.setQuantity(ind);

                        // A visible grid uses its counter as an index into that category's label
                        // list and stores the label upper-cased. A hidden grid stores "U". The
                        // four blocks below repeat this with their own grid flag, counter and list
                        // key.
                        if (!this.activity.genderGridHidden) {
                            obsDetail.setGender(this.activity.buttonsByCategory.get("sex").get(this.activity.genderCount).toUpperCase());
                        }
                        else {
                            obsDetail.setGender("U");
                        }

                        if (!this.activity.ageGridHidden) {
                            obsDetail.setAge(this.activity.buttonsByCategory.get("age").get(this.activity.ageCount).toUpperCase());
                        }
                        else {
                            obsDetail.setAge("U");
                        }

                        if (!this.activity.conditionGridHidden) {
                            obsDetail.setCondition(this.activity.buttonsByCategory.get("condition").get(this.activity.conditionCount).toUpperCase());
                        }
                        else {
                            obsDetail.setCondition("U");
                        }

                        if (!this.activity.flowerMaturityGridHidden) {
                            obsDetail.setFlowermaturity(this.activity.buttonsByCategory.get("flowermaturity").get(this.activity.flowerMaturityCount).toUpperCase());
                        }
                        else {
                            obsDetail.setFlowermaturity("U");
                        }

                        if (!this.activity.contactGridHidden) {
                            obsDetail.setContact(this.activity.buttonsByCategory.get("contact").get(this.activity.contactCount).toUpperCase());
                        }
                        else {
                            obsDetail.setContact("U");
                        }

                        // Section and distance are not chosen on this screen and are always stored
                        // as "U".
                        obsDetail.setSection("U");
                        obsDetail.setDistance("U");

                        // A detail is refused when its quantity is 0 or all five categories are
                        // "U". For example, quantity 3 with every grid hidden is refused, while
                        // quantity 3 with one chosen age passes.
                        if ((ind == 0) || (obsDetail.getGender().equals("U") && obsDetail.getAge().equals("U") && obsDetail.getCondition().equals("U")
                                && obsDetail.getFlowermaturity().equals("U") && obsDetail.getContact().equals("U"))) {
                            ObservationUtils.showToast(this.activity, this.activity.getString(R.string.plus_detail_message_impossible_selection));
                        } else {
                            // Duplicates are found by comparing the five categories only, not the
                            // quantity. The same combination entered again with a different number
                            // is therefore refused.
                            int alreadyThere = 0;
                            for (int k = 0; k < this.activity.details.size(); k++) {
                                ObservationDetail cur = this.activity.details.get(k);
                                if (cur.getAge().equals(obsDetail.getAge()) && cur.getGender().equals(obsDetail.getGender())
                                        && cur.getCondition().equals(obsDetail.getCondition())
                                        && cur.getFlowermaturity().equals(obsDetail.getFlowermaturity())
                                        && cur.getContact().equals(obsDetail.getContact())) {
                                    alreadyThere += 1;
                                }
                            }

                            // The wording of the refusal depends only on whether the flower
                            // maturity grid is shown.
                            if (alreadyThere > 0) {
                                if (!this.activity.flowerMaturityGridHidden) {
                                    ObservationUtils.showToast(
                                            this.activity,
                                            this.activity.getString(R.string.plus_detail_toast_already_same_flowermaturity)
                                    );
                                } else {
                                    ObservationUtils.showToast(
                                            this.activity,
                                            this.activity.getString(R.string.plus_detail_toast_already_same_gender_age)
                                    );
                                }
                            } else {
                                // On acceptance the selection is cleared so the next detail starts
                                // from nothing: every counter returns to 0, and every category
                                // button turns grey and unselected.
                                this.activity.details.add(obsDetail);

                                this.activity.genderCount = 0;

                                // Reset colors to their original one
                                for (Button b : this.activity.genderButtons.values()) {
                                    b.setBackgroundColor(Color.LTGRAY);
                                    b.setSelected(false);
                                }

                                this.activity.ageCount = 0;

                                for (Button b : this.activity.ageButtons.values()) {
                                    b.setBackgroundColor(Color.LTGRAY);
                                    b.setSelected(false);
                                }

                                this.activity.flowerMaturityCount = 0;

                                for (Button b : this.activity.flowerMaturityButtons.values()) {
                                    b.setBackgroundColor(Color.LTGRAY);
                                    b.setSelected(false);
                                }

                                this.activity.conditionCount = 0;

                                for (Button b : this.activity.conditionButtons.values()) {
                                    b.setBackgroundColor(Color.LTGRAY);
                                    b.setSelected(false);
                                }

                                this.activity.contactCount = 0;

                                for (Button b : this.activity.contactButtons.values()) {
                                    b.setBackgroundColor(Color.LTGRAY);
                                    b.setSelected(false);
                                }

                                // The quantity field goes back to 1 for the next group.
                                this.activity.quantityEditText.setText("1");

                                // Family screens reveal the detail layout, and other screens
                                // enable the validate button. Adding then stays disabled until a
                                // new selection is made.
                                if (this.activity.isFamily) {
                                    this.activity.findDetailLayout().setVisibility(View.VISIBLE);
                                } else {
                                    ((Button) this.activity.findViewById(R.id.plus_detail_button_validate)).setEnabled(true);
                                }

                                ((Button) this.activity.findViewById(R.id.plus_detail_button_add_individual)).setEnabled(false);
                            }
                        }
                    }
                }

                // Reached after every path of mode 0, including refusals and the parse failure, so
                // the shown list always matches the activity's details.
                this.activity.detailFragment.details = this.activity.details;
                this.activity.detailFragment.populateList();

                // Update icons on buttons if any
                if(this.activity.isFamily){
                    this.activity.updateButtonIcons(this.activity.details);
                }
                break;

            default:
                // The screen finishes only when saving reports success; otherwise it stays open
                // and no result is set.
                boolean save = DetailAddActivityV2.saveDetails(this.activity);
                if (save) {
                    this.activity.setResult(Activity.RESULT_OK);
                    this.activity.finish();
                }
                break;
        }
    }
}
