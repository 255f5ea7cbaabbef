package unnamed;

/** Told when a ViewEffect has finished. */
public interface EffectListener {
    void onEffectDone(ViewEffect effect);
}
