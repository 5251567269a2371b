/*
 * Empty abstract base class that declares no fields or methods.
 */
package ch.drareren.naturalist.util;

public abstract class AbstractBaseHelper {
}
