/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection when the class loads and
 * stores it, or null if no such method exists. A second scan over the same method array runs
 * afterward.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Method[] methods = Throwable.class.getMethods();
        // Calling getClass here only serves as a null check on the returned array.
        methods.getClass();
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i < length) {
                Method candidate = methods[i];
                if (SharedHelpers.bothNullOrEqual(candidate.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = candidate.getParameterTypes();
                    parameterTypes.getClass();
                    // Only a method with exactly one parameter of type Throwable matches; any
                    // other parameter count compares null against Throwable and fails, so the loop
                    // moves on.
                    if (SharedHelpers.bothNullOrEqual(parameterTypes.length == 1 ? parameterTypes[0] : null, Throwable.class)) {
                        method = candidate;
                        break;
                    }
                    i++;
                } else {
                    i++;
                }
            } else {
                method = null;
                break;
            }
        }
        addSuppressedMethod = method;
        // getSuppressed is searched for as well, but the result is not kept.
        int methodCount = methods.length;
        int methodIndex = 0;
        while (true) {
            if (methodIndex >= methodCount) {
                break;
            } else if (SharedHelpers.bothNullOrEqual(methods[methodIndex].getName(), "getSuppressed")) {
                break;
            } else {
                methodIndex++;
            }
        }
    }
}
