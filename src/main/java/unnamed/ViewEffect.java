package unnamed;

/** An animated view removal whose end TaskRunner kind 1 reports to the owner's EffectListener. */
public final class ViewEffect {
    public final SidecarState owner;

    public ViewEffect(SidecarState owner) {
        this.owner = owner;
    }
}
