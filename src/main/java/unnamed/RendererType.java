package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Flutter renderer to start the engine with. */
public enum RendererType {
    IMPELLER,
    SKIA;

    public static final List<RendererType> entries = Collections.unmodifiableList(Arrays.asList(values()));
}
