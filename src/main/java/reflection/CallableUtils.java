/*
 * Counts a callable's parameters as the size of getParameters, used by the arity check.
 */
package reflection;

import kotlin.jvm.internal.Intrinsics;

public abstract class CallableUtils {
    public static final int getParameterCount(Callable callable) {
        Intrinsics.checkNotNullParameter(callable, "<this>");
        return callable.getParameters().size();
    }
}
