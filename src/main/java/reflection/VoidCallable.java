/*
 * Callable with no parameters, a void return type and no member, whose call always throws
 * UnsupportedOperationException.
 */
package reflection;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.List;

public final class VoidCallable implements Callable {
    public static final VoidCallable INSTANCE = new VoidCallable();

    private VoidCallable() {
    }

    @Override // reflection.Callable
    public Object call(Object[] args) {
        // The null check comes first, so null args fails with the null-parameter error rather than
        // UnsupportedOperationException.
        Intrinsics.checkNotNullParameter(args, "args");
        throw new UnsupportedOperationException("call/callBy are not supported for this declaration.");
    }

    @Override // reflection.Callable
    public List getParameters() {
        return CollectionsKt.emptyList();
    }

    @Override // reflection.Callable
    public boolean isSuspend() {
        // Delegates to the shared default, which reports false.
        return Callable.CallableDefaults.isSuspend(this);
    }

    @Override // reflection.Callable
    public Type getReturnType() {
        // Void.TYPE is the class object for the primitive void.
        return Void.TYPE;
    }

    @Override // reflection.Callable
    public Member getMember() {
        return null;
    }
}
