/*
 * Describes an invocable reflective target: call runs it with an argument array, while getMember,
 * getParameters and getReturnType describe it. CallableDefaults holds shared default behaviour
 * that implementations delegate to.
 */
package reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public interface Callable {

    public abstract class CallableDefaults {
        public static void checkArguments(Callable callable, Object[] args) {
            Intrinsics.checkNotNullParameter(args, "args");
            // Arity must match exactly, e.g. two parameters with three arguments throws
            // IllegalArgumentException.
            if (CallableUtils.getParameterCount(callable) != args.length) {
                throw new IllegalArgumentException("Callable expects " + CallableUtils.getParameterCount(callable) + " arguments, but " + args.length + " were provided.");
            }
        }

        public static boolean isSuspend(Callable callable) {
            // The default reports not suspending.
            return false;
        }
    }

    Object call(Object[] args) throws IllegalAccessException, InstantiationException, InvocationTargetException;

    Member getMember();

    List getParameters();

    Type getReturnType();

    boolean isSuspend();
}
