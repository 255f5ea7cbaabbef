package unnamed;

import kotlinx.coroutines.channels.Channel;

/** Channel defaults, as kotlinx.coroutines reads them (property kotlinx.coroutines.channels.defaultBuffer). */
public final class ChannelSettings {
    public static final int DEFAULT_BUFFER = Channel.Factory.getCHANNEL_DEFAULT_CAPACITY$kotlinx_coroutines_core();

    private ChannelSettings() {
    }
}
