package unnamed;

/** Kind 3: shows the surface view of a SurfaceCallbackHandler, which starts transparent below API 26. */
public final class CallbackTask implements Runnable {
    public final SurfaceCallbackHandler owner;
    public final byte kind;

    public CallbackTask(SurfaceCallbackHandler owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.surface.setAlpha(1.0f);
    }
}
