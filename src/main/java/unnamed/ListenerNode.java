package unnamed;

/** A node of a future's listener list; SENTINEL marks a list that takes no more listeners. */
public final class ListenerNode {
    public static final ListenerNode SENTINEL = new ListenerNode();
}
