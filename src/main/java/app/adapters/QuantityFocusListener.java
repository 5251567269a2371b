/*
 * Focus handler for one row of a SpeciesWithNumberAdapter that acts only when its view gains
 * focus. Kind 0 adds one and any other kind subtracts one through
 * SpeciesWithNumberAdapter.adjustQuantity, using the row's item id and stored value, then it calls
 * the owner activity's onRefresh. Losing focus does nothing, and each new focus gain applies
 * another step.
 */
package app.adapters;

import android.view.View;

public final class QuantityFocusListener implements View.OnFocusChangeListener {
    public final SpeciesWithNumberAdapter owner;

    public final int position;

    public final String value;

    public final int kind;

    public QuantityFocusListener(final SpeciesWithNumberAdapter owner, final int position, final String value, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.position = position;
        this.value = value;
    }

    public final void onFocusChange(final View view, final boolean hasFocus) {
        switch (kind) {
            case 0:
                if (hasFocus) {
                    SpeciesWithNumberAdapter.adjustQuantity(this.owner, this.owner.getItemId(this.position), 1, this.value);
                    this.owner.activity.onRefresh();
                }
                break;
            default:
                if (hasFocus) {
                    SpeciesWithNumberAdapter.adjustQuantity(this.owner, this.owner.getItemId(this.position), -1, this.value);
                    this.owner.activity.onRefresh();
                }
                break;
        }
    }
}
