package unnamed;

import kotlin.jvm.internal.Lambda;

/**
 * A reference to a function (owner class, name and JVM signature) that is itself a Kotlin function
 * of the given arity; subclasses implement invoke.
 */
public abstract class FunctionBase extends Lambda<Object> {
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public FunctionBase(int arity, Class owner, String name, String signature, int flags) {
        super(arity);
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }
}
