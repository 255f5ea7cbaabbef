/*
 * A marker subtype of Feature that adds no members of its own.
 */
package unnamed;

public interface RenderFeature extends Feature {}
