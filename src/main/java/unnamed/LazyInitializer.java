package unnamed;

/**
 * Initializer of a lazy value, selected by kind. Kind 4 looks up the binding's id accessor
 * ("getId"); null when the binding class has none, and callers then count ids themselves.
 */
public final class LazyInitializer implements Action {
    public final byte kind;

    public LazyInitializer(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        try {
            return PluginBinding.class.getMethod("getId");
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }
}
