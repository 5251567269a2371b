/*
 * Marker type for functions taking no arguments. It adds nothing to FunctionBase.
 */
package app.functional;

import function.FunctionBase;

public interface NullaryFunction extends FunctionBase {
}
