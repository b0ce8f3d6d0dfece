/*
 * Function1 that casts its argument to Declaration and returns DeclarationConverter.convert's
 * result; INSTANCE is a shared, stateless instance.
 */
package reflection;

import declarations.Declaration;

import kotlin.jvm.functions.Function1;

class CallableFunction implements Function1 {
    public static final CallableFunction INSTANCE;

    static {
        INSTANCE = new CallableFunction();
    }

    public CallableFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return DeclarationConverter.convert((Declaration) obj);
    }
}
