/*
 * Mutable holder for three Long ids, each null until assigned.
 */
package ch.drareren.naturalist.util;

public final class IdHolder {
    public Long firstId, secondId, thirdId;
}
