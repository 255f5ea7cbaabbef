package unnamed;

/** A property reference bound to a receiver. */
public abstract class BoundReference extends ReferenceBase implements Descriptor {
    public BoundReference(Object receiver, Class owner, String name, String signature) {
        super(receiver, owner, name, signature, false);
    }

    public abstract Descriptor getDescriptor();
}
