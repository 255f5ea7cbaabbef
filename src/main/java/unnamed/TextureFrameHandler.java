package unnamed;

/** Kind 15 (below API 26, the surface view starts transparent): shows it at the first frame. */
public final class TextureFrameHandler extends PlatformFrameHandler {
    public TextureFrameHandler(SurfaceCallbackHandler owner, byte kind) {
        super(owner, kind);
    }

    @Override
    public void onRenderFinished() {
        owner.callbackTask.run();
        super.onRenderFinished();
    }
}
