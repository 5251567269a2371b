/*
 * Function type taking three untyped Object arguments and returning an Object, so callers must
 * cast the result.
 */
package app.functional;

import function.FunctionBase;

public interface TernaryFunction extends FunctionBase {
	Object invoke(Object first, Object second, Object third);
}
