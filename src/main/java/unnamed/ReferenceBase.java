package unnamed;

/**
 * A callable reference: owner class, name, JVM signature and an optional bound receiver. Without
 * kotlin-reflect a reference is its own reflected form.
 */
public abstract class ReferenceBase implements ReflectedReference {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final boolean isTopLevel;
    public ReflectedReference reflected;

    public ReferenceBase(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public JavaClassHolder getOwner() {
        return this.owner == null ? null : new ClassReference(this.owner);
    }

    public ReflectedReference computeReflected() {
        return this;
    }
}
