package unnamed;

/** Owner of a channel controller. */
public interface ChannelOwner {
}
