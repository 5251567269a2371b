/*
 * Supplies one value on demand, typed only as Object.
 */
package app.supplier;

public interface Supplier {
  Object get();
}
