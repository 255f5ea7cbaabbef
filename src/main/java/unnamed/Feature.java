package unnamed;

/** A client feature; RenderFeature is one. */
public interface Feature {
}
