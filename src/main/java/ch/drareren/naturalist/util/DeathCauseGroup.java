/*
 * Groups death-cause types under a string key and a view id, so a stored key can be turned back
 * into its group and the cause types it covers. fromKey scans the constants in declaration order
 * and falls back to ALL_OTHER when nothing matches.
 */
package ch.drareren.naturalist.util;

import ch.drareren.naturalist.R;

public enum DeathCauseGroup {
    /**
     * ALL_OTHER is the fallback of fromKey. It has no causes and carries -1 in place of a view id,
     * so code reading titleRes or causes gets nothing usable from it.
     */
    ALL_OTHER("", -1, new DeadCauseType[0]),
    ROAD_VEHICLE("ROAD_VEHICLE", R.id.plus_dead_cause_transport_road_vehicle, new DeadCauseType[]{DeadCauseType.ROAD_TYPE, DeadCauseType.ROAD_INFRA}),
    TRAIN("TRAIN", R.id.plus_dead_cause_transport_train, new DeadCauseType[]{DeadCauseType.TRAIN_LINE}),
    ELECTRIC("ELECTRIC", R.id.plus_dead_electric_cause_group, new DeadCauseType[]{DeadCauseType.ELECTRIC_OBJECT, DeadCauseType.ELECTRIC_CAUSE}),
    CRASH("CRASH", R.id.plus_dead_crash_object_group, new DeadCauseType[]{DeadCauseType.CRASH_OBJECT}),
    FALL("FALL", R.id.plus_dead_fall_into_object_group, new DeadCauseType[]{DeadCauseType.FALL_INTO_OBJECT}),
    WORK("WORK", R.id.plus_dead_work_group, new DeadCauseType[]{DeadCauseType.WORK}),
    POLLUTION("POLLUTION", R.id.plus_dead_pollution_group, new DeadCauseType[]{DeadCauseType.POLLUTION}),
    WORK_VEGETAL("WORK_VEGETAL", R.id.plus_dead_work_vegetal_group, new DeadCauseType[]{DeadCauseType.WORK_VEGETAL}),
    HUNTING("HUNTING", R.id.plus_dead_hunting, new DeadCauseType[]{DeadCauseType.HUNTING_TYPE}),
    TRAP("TRAP", R.id.plus_dead_trap_group, new DeadCauseType[]{DeadCauseType.TRAP}),
    DESTRUCTION("DESTRUCTION", R.id.plus_dead_destruction_capture_group, new DeadCauseType[]{DeadCauseType.DESTRUCTION_CAPTURE}),
    FISHING("FISHING", R.id.plus_dead_cause_fishing, new DeadCauseType[]{DeadCauseType.FISHING}),
    PREDATION("PREDATION", R.id.plus_dead_predation_group, new DeadCauseType[]{DeadCauseType.PREDATION}),
    WEATHER("WEATHER", R.id.plus_dead_weather_group, new DeadCauseType[]{DeadCauseType.WEATHER_TYPE}),
    NATURAL_DISASTER("NATURAL_DISASTER", R.id.plus_dead_natural_disaster_group, new DeadCauseType[]{DeadCauseType.NATURAL_DISASTER}),
    DROWNING("DROWNING", R.id.plus_dead_drowning_group, new DeadCauseType[]{DeadCauseType.DROWNING});

    public final String key;
    /**
     * Holds an R.id view id, not a string resource.
     */
    public final int titleRes;
    /**
     * ROAD_VEHICLE and ELECTRIC each carry two cause types. Every other constant except ALL_OTHER
     * carries exactly one.
     */
    public final DeadCauseType[] causes;

    DeathCauseGroup(String key, int titleRes, DeadCauseType[] causes) {
        this.key = key;
        this.titleRes = titleRes;
        this.causes = causes;
    }

    /**
     * The match uses String.equals, so it is case-sensitive and a null key never matches. For
     * example, "TRAIN" returns TRAIN, while "train" or null returns ALL_OTHER.
     */
    public static DeathCauseGroup fromKey(String key) {
        for (DeathCauseGroup group : values()) {
            if (group.key.equals(key)) return group;
        }
        return ALL_OTHER;
    }
}
