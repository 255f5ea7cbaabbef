/*
 * Bound reference whose invoke returns the simple runtime class name of its receiver, such as
 * "ArrayList" for an ArrayList receiver; it serves as its own descriptor.
 */
package unnamed;

public final class SimpleNamedCall extends BoundReference implements Action {
    @Override
    public final Object invoke() {
        return this.receiver.getClass().getSimpleName();
    }

    @Override
    public final Descriptor getDescriptor() {
        return this;
    }

    public SimpleNamedCall(Object receiver, Class type, String fieldName, String signature) {
        super(receiver, type, fieldName, signature);
    }
}
