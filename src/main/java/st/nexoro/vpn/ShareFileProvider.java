package st.nexoro.vpn;

import androidx.core.content.FileProvider;

/**
 * Adds no behavior to FileProvider; the subclass gives the provider a name of its own.
 */
public final class ShareFileProvider extends FileProvider {}
