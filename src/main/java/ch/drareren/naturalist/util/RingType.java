/*
 * Gives each ring kind a fixed numeric id, 1 to 6 in declaration order, and a string resource id
 * for its label.
 */
package ch.drareren.naturalist.util;

import ch.drareren.naturalist.R;

public enum RingType {
	METAL(1, R.string.ring_type_metal_str),
	COLOR(2, R.string.ring_type_color_str),
	COLLAR(3, R.string.ring_type_collar_str),
	WING_TRACE(4, R.string.ring_type_wing_trace_str),
	NASAL(5, R.string.ring_type_nasal_str),
	OTHER(6, R.string.ring_type_other_str);

	public final int id;
	public final int labelResId;

	private RingType(int id, int labelResId) {
		this.id = id;
		this.labelResId = labelResId;
	}
}
