package unnamed;

/** Kind 19 (API 26+, the surface view is visible from the start): stops listening at the first frame. */
public class PlatformFrameHandler implements RenderStateListener {
    public final SurfaceCallbackHandler owner;
    public final byte kind;

    public PlatformFrameHandler(SurfaceCallbackHandler owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onRenderStarted() {
    }

    @Override
    public void onRenderFinished() {
        if (owner.flutterRenderer != null) {
            owner.flutterRenderer.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
