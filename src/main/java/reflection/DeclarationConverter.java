/*
 * Wraps a reflected method or constructor in a Callable so callers invoke either one through a
 * single argument array. MemberCallable builds its parameter list once, when it is constructed.
 * call checks arguments against that list through the Callable defaults, then dispatches to
 * newInstance or invoke. The declared return type is the method's generic return type, or the
 * declaring class for a constructor.
 */
package reflection;

import declarations.Declaration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a declaration into the Callable that calls its member; one with no member gives
 * VoidCallable.
 */
public final class DeclarationConverter {
    private DeclarationConverter() {
    }

    public static Callable convert(Declaration declaration) {
        Member member = declaration.getMember();
        // Declarations without a member share the single VoidCallable instance.
        return member == null ? VoidCallable.INSTANCE : new MemberCallable(member);
    }

    /**
     * An instance method takes its receiver as the first argument, before the method's own.
     */
    private static final class MemberCallable implements Callable {
        private final Member member;
        private final List parameters = new ArrayList();

        MemberCallable(Member member) {
            this.member = member;
            // Constructors and static methods get no receiver slot; an instance method foo(int)
            // lists [declaring class, int], while a static one lists only [int].
            if (member instanceof Method && !Modifier.isStatic(member.getModifiers())) {
                this.parameters.add(member.getDeclaringClass());
            }
            // Any member that is not a Method is cast to Constructor, so another kind of Member
            // throws ClassCastException here.
            Class[] types = member instanceof Method ? ((Method) member).getParameterTypes() : ((Constructor) member).getParameterTypes();
            this.parameters.addAll(Arrays.asList(types));
        }

        @Override
        public Object call(Object[] args) throws IllegalAccessException, InstantiationException, InvocationTargetException {
            // Arguments are checked against the parameter list before any reflective call is made.
            Callable.CallableDefaults.checkArguments(this, args);
            if (this.member instanceof Constructor) {
                return ((Constructor) this.member).newInstance(args);
            }
            Method method = (Method) this.member;
            if (Modifier.isStatic(method.getModifiers())) {
                // A static method's arguments line up with its parameter list, so the whole array
                // is passed.
                return method.invoke(null, args);
            }
            // The receiver is split off: for foo(int) with args [obj, 5], this calls obj.foo(5).
            return method.invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
        }

        @Override
        public Member getMember() {
            return this.member;
        }

        @Override
        public List getParameters() {
            return this.parameters;
        }

        @Override
        public Type getReturnType() {
            // A constructor yields an instance of its declaring class, so that class is reported
            // as its return type.
            return this.member instanceof Method ? ((Method) this.member).getGenericReturnType() : this.member.getDeclaringClass();
        }

        @Override
        public boolean isSuspend() {
            return Callable.CallableDefaults.isSuspend(this);
        }
    }
}
