/*
 * Empty subclass of WrapperBase adding no state or behaviour.
 */
package unnamed;

public final class PlaceholderWrapper extends WrapperBase {
}
