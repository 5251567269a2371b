package ch.drareren.naturalist.util;

import android.content.Context;

import ch.drareren.naturalist.R;

/**
 * Each cause ties a numeric code and a label to its picker's title, display, values and drawable
 * resources. UNKNOWN uses -1 for all four, so it has no resources to look up.
 */
public enum MortalityCause {
    UNKNOWN(0, "UNKNOWN", -1, -1, -1, -1),
    TRANSPORT(1, "TRANSPORT", R.id.mortality_cause_transport_title, R.array.plus_dead_vehicle_type_array, R.array.plus_dead_vehicle_type_values, R.array.plus_dead_vehicle_type_drawable),
    INDIRECT_DESTRUCTION(2, "INDIRECT_DESTRUCTION", R.id.mortality_cause_indirect_destruction_title, R.array.plus_dead_indirect_destruction_cause_array, R.array.plus_dead_indirect_destruction_cause_values, R.array.plus_dead_indirect_destruction_cause_drawable),
    DESTRUCTION(3, "DESTRUCTION", R.id.mortality_cause_intentional_destruction_title, R.array.plus_dead_intentional_destruction_array, R.array.plus_dead_intentional_destruction_values, R.array.plus_dead_intentional_destruction_drawable),
    NATURAL(4, "NATURAL", R.id.mortality_cause_natural_title, R.array.plus_dead_natural_causes_array, R.array.plus_dead_natural_causes_values, R.array.plus_dead_natural_causes_drawable);

    public final int code;
    public final String label;
    public final int titleResource;
    public final int arrayResource;
    public final int valuesResource;
    public final int drawableResource;
    /**
     * This field is mutable and shared by every user of the constant, because enum values are
     * singletons. It must be a valid index into valuesResource before getValue is called.
     */
    public int selected;

    MortalityCause(int code, String label, int titleRes, int arrayRes, int valuesRes, int drawableRes) {
        this.code = code;
        this.label = label;
        this.titleResource = titleRes;
        this.arrayResource = arrayRes;
        this.valuesResource = valuesRes;
        this.drawableResource = drawableRes;
    }

    /**
     * Returns the stored value for the current selection; for example, selected 2 gives the
     * third entry of valuesResource. On UNKNOWN, or with an out-of-range index, the lookup fails.
     */
    public final String getValue(Context context) {
        return context.getResources().getStringArray(valuesResource)[selected];
    }
}
