/*
 * Click handler for one row of a SpeciesWithNumberAdapter. Kind 0 raises the quantity by one and
 * any other kind lowers it by one. It passes the row's item id, looked up from the position at
 * click time, and the stored value to SpeciesWithNumberAdapter.adjustQuantity, then calls the
 * owner activity's onRefresh.
 */
package app.adapters;

import android.view.View;

public final class QuantityClickListener implements View.OnClickListener {
    public final SpeciesWithNumberAdapter owner;

    public final int position;

    public final String value;

    public final int kind;

    public QuantityClickListener(final SpeciesWithNumberAdapter owner, final int position, final String value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
        this.value = value;
    }

    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                SpeciesWithNumberAdapter.adjustQuantity(this.owner, this.owner.getItemId(this.position), 1, this.value);
                this.owner.activity.onRefresh();
                break;
            default:
                SpeciesWithNumberAdapter.adjustQuantity(this.owner, this.owner.getItemId(this.position), -1, this.value);
                this.owner.activity.onRefresh();
                break;
        }
    }
}
