/*
 * Function type taking a single Object argument and returning an Object, so callers must cast the
 * result.
 */
package app.functional;

import function.FunctionBase;

public interface UnaryFunction extends FunctionBase {
	Object invoke(Object argument);
}
