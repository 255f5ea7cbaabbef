package unnamed;

/**
 * The one main-dispatcher factory MainDispatcherLoader finds; its presence selects the Android
 * main-looper dispatcher.
 */
public final class AndroidMainDispatcherFactory {
}
