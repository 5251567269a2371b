package ch.drareren.naturalist.util;

/**
 * Marker interface without members.
 */
public interface Marker {

}
