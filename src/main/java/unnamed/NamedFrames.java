package unnamed;

import java.util.List;

/** A thread's name and its backtrace frames. */
public final class NamedFrames {
    public final String name;
    public final List frames;

    public NamedFrames(String name, List frames) {
        this.name = name;
        this.frames = frames;
    }
}
