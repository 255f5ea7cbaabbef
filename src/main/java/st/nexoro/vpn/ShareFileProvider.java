package st.nexoro.vpn;

import unnamed.FileProviderBase;

/**
 * Adds no behavior to FileProviderBase; the subclass gives the provider a name of its own.
 */
public final class ShareFileProvider extends FileProviderBase {}
