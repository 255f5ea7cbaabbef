/*
 * A property reference for synthetic Java properties whose invoke always ends in an exception,
 * since checkReflection has no normal return.
 */
package unnamed;

public final class SyntheticPropertyReference extends PropertyReference implements ReadableProperty, RouteHook {
    @Override
    public final CallableRef getReflected2() {
        // Returns itself as the reflected callable rather than an object from the reflection
        // factory.
        ReflectionHolder.factory.getClass();
        return this;
    }

    public SyntheticPropertyReference(Object receiver, Class ownerClass, String name, String signature) {
        super(receiver, ownerClass, name, signature);
    }

    @Override
    public final Object invoke(Object obj) {
        checkReflection();
        throw null;
    }

    public final void checkReflection() {
        // Each step either throws or recurses into the reflected reference, which must be another
        // SyntheticPropertyReference or the cast fails.
        if (useSelfAsReflection) {
            throw new UnsupportedOperationException("Kotlin reflection is not yet supported for synthetic Java properties. Please follow/upvote https://youtrack.jetbrains.com/issue/KT-55980");
        }
        CallableRef reflected = getReflected();
        if (reflected == this) {
            throw new kotlin.jvm.KotlinReflectionNotSupportedError("Kotlin reflection implementation is not found at runtime. Make sure you have kotlin-reflect.jar in the classpath");
        }
        ((SyntheticPropertyReference) reflected).checkReflection();
    }
}
