/*
 * An empty abstract base that declares no members for subclasses to inherit.
 */
package ch.drareren.naturalist.util;

public abstract class ReservedBase {
}
