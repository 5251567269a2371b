/*
 * Steps the quantity field up or down by one. Mode 0 increments, and any other mode decrements and
 * never goes below zero. Text that does not parse shows an "invalid value" toast, and the field is
 * then overwritten rather than left as typed.
 */
package app.listeners;

import android.view.View;
import android.widget.TextView;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.plus.DetailAddActivityV2;
import ch.drareren.naturalist.util.ObservationUtils;

public final class CounterClickListener implements View.OnClickListener {
    public final int mode;
    public final DetailAddActivityV2 activity;

    public CounterClickListener(DetailAddActivityV2 activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:

                // Starting at 1 makes an empty field become 1 and "4" become 5, and unparseable
                // text such as "abc" also ends as 1 after the toast.
                int editQuantity = 1;

                if (this.activity.quantityEditText.getText().length() != 0) {
                    try {
                        editQuantity += Integer.parseInt(this.activity.quantityEditText.getText().toString());
                    } catch (Exception e) {
                        ObservationUtils.showToast(this.activity, this.activity.getString(R.string.invalid_value));
                    }
                }

                this.activity.quantityEditText.setText(String.valueOf(editQuantity), TextView.BufferType.EDITABLE);
                break;
            default:
                // An empty or unparseable field yields 0, while "3" becomes 2.
                int quantityCompute = 0;

                if (this.activity.quantityEditText.getText().length() != 0) {
                    try {
                        quantityCompute = Integer.parseInt(this.activity.quantityEditText.getText().toString());
                        quantityCompute -= 1;
                    } catch (Exception e) {
                        ObservationUtils.showToast(this.activity, this.activity.getString(R.string.invalid_value));
                    }
                }

                // Clamps the result, so "0" gives -1 and is written back as 0, and "-5" also ends
                // as 0.
                if (quantityCompute < 0) {
                    quantityCompute = 0;
                }

                this.activity.quantityEditText.setText(String.valueOf(quantityCompute), TextView.BufferType.EDITABLE);
        }

    }
}
