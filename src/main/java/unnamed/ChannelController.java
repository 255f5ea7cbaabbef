package unnamed;

/** Controls a channel on behalf of its owner. */
public interface ChannelController {
}
