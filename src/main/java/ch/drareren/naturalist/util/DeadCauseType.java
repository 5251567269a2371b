/*
 * Describes each detail question for a death cause: the view that shows it, the array resources
 * for its choice labels and stored values, its level, the intent extra key, the record field it
 * fills, and whether an answer is optional. Each constant is a single process-wide instance, so
 * selected and title, the only mutable fields, are shared by every user of that constant.
 */
package ch.drareren.naturalist.util;

import ch.drareren.naturalist.R;

public enum DeadCauseType {
	/**
	 * Fifteen constants share the extra key "EXTRA_DEAD_CAUSE_STEP_3"; only ROAD_INFRA, TRAIN_LINE
	 * and ELECTRIC_OBJECT have their own. TRAIN_LINE and ELECTRIC_CAUSE are the only ones not
	 * optional.
	 */
	ROAD_TYPE(R.id.plus_dead_vehicle_type, R.array.plus_dead_road_type_array, R.array.plus_dead_road_type_values,
			1, "EXTRA_DEAD_CAUSE_STEP_3", "road_type2", true),
	/**
	 * The two track-number entries carry -1 in place of both array ids. They sit at level 2, where
	 * every other constant is at level 1, and they share the field name "track_number".
	 */
	ROAD_INFRA(R.id.plus_dead_num_infra, -1, -1, 2, "EXTRA_DEAD_CAUSE_STEP_3_NUM_INFRA", "track_number", true),
	TRAIN_LINE(R.id.plus_dead_num_line, -1, -1, 2, "EXTRA_DEAD_CAUSE_STEP_3_NUM_LINE", "track_number", false),

	ELECTRIC_OBJECT(R.id.plus_dead_electric_object_type, R.array.plus_dead_electric_object_type_array,
			R.array.plus_dead_electric_object_type_values, 1, "EXTRA_DEAD_CAUSE_STEP_3_ELECTRIC_OBJECT", "electric_object",
			true),
	ELECTRIC_CAUSE(R.id.plus_dead_electric_cause, R.array.plus_dead_electric_cause_array,
			R.array.plus_dead_electric_cause_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "electric_cause", false),
	CRASH_OBJECT(R.id.plus_dead_crash_object, R.array.plus_dead_crash_object_array,
			R.array.plus_dead_crash_object_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "crash_object", true),
	FALL_INTO_OBJECT(R.id.plus_dead_fall_into_object, R.array.plus_dead_fall_into_object_array,
			R.array.plus_dead_fall_into_object_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "fall_into_object", true),
	WORK(R.id.plus_dead_work, R.array.plus_dead_work_array, R.array.plus_dead_work_values, 1,
			"EXTRA_DEAD_CAUSE_STEP_3", "work", true),
	POLLUTION(R.id.plus_dead_pollution, R.array.plus_dead_pollution_array,
			R.array.plus_dead_pollution_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "pollution2", true),
	WORK_VEGETAL(R.id.plus_dead_work_vegetal, R.array.plus_dead_work_vegetal_array,
			R.array.plus_dead_work_vegetal_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "work_vegetal", true),
	HUNTING_TYPE(R.id.plus_dead_hunting_type, R.array.plus_dead_hunting_type_array,
			R.array.plus_dead_hunting_type_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "hunting", true),
	TRAP(R.id.plus_dead_trap, R.array.plus_dead_trap_array,
			R.array.plus_dead_trap_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "trap2", true),
	DESTRUCTION_CAPTURE(R.id.plus_dead_destruction_capture, R.array.plus_dead_destruction_capture_array,
			R.array.plus_dead_destruction_capture_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "destruction_capture", true),
	FISHING(R.id.plus_dead_fishing, R.array.plus_dead_fishing_cause_array,
			R.array.plus_dead_fishing_cause_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "fishing_cause", true),
	PREDATION(R.id.plus_dead_predation, R.array.plus_dead_predation_array,
			R.array.plus_dead_predation_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "predation2", true),
	WEATHER_TYPE(R.id.plus_dead_weather_type, R.array.plus_dead_weather_type_array,
			R.array.plus_dead_weather_type_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "weather", true),
	NATURAL_DISASTER(R.id.plus_dead_natural_disaster, R.array.plus_dead_natural_disaster_array,
			R.array.plus_dead_natural_disaster_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "natural_disaster", true),
	DROWNING(R.id.plus_dead_drowning, R.array.plus_dead_drowning_array,
			R.array.plus_dead_drowning_values, 1, "EXTRA_DEAD_CAUSE_STEP_3", "drowning", true);

	public final int viewId;
	public final int arrayId;
	public final int valuesId;
	public final int level;
	public final String extra;
	public final String fieldName;
	public final boolean optional;
	/**
	 * Neither selected nor title is set in this enum. A value written through one screen stays
	 * visible to any other code reading the same constant until it is overwritten.
	 */
	public int selected;
	public String title;

	private DeadCauseType(int viewId, int arrayId, int valuesId, int level, String extraKey, String fieldName, boolean optional) {
		this.viewId = viewId;
		this.arrayId = arrayId;
		this.valuesId = valuesId;
		this.level = level;
		this.extra = extraKey;
		this.fieldName = fieldName;
		this.optional = optional;
	}
}
