/*
 * Wraps a SurfaceHolder callback for a Flutter SurfaceView. Created, changed and destroyed events
 * go straight to the delegate when one is set. An async redraw request is not answered on the
 * spot: a RedrawRequest holding the runnable is registered with the renderer as an
 * is-displaying-Flutter-UI listener. The frame handler kept in surfaceTask depends on the API
 * level and is chosen once, in the constructor.
 */
package unnamed;

import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class SurfaceCallbackHandler implements SurfaceHolder.Callback2 {
    /**
     * Built with this handler and tag 3 while the object is constructed.
     */
    public final CallbackTask callbackTask = new CallbackTask(this, (byte) 3);
    public final SurfaceHolder.Callback delegate;
    /**
     * Not final and may be null; async redraw requests are then ignored.
     */
    public io.flutter.embedding.engine.renderer.FlutterRenderer flutterRenderer;
    public final SurfaceView surface;
    public final RenderStateListener surfaceTask;

    public SurfaceCallbackHandler(SurfaceHolder.Callback renderSurface, SurfaceView surfaceViewHost, io.flutter.embedding.engine.renderer.FlutterRenderer eVar) {
        // Below API 26 another frame handler is used and the view starts transparent.
        boolean belowOreo = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        this.surfaceTask = belowOreo ? new TextureFrameHandler(this, (byte) 15) : new PlatformFrameHandler(this, (byte) 19);
        this.delegate = renderSurface;
        this.flutterRenderer = eVar;
        this.surface = surfaceViewHost;
        if (belowOreo) {
            surfaceViewHost.setAlpha(0.0f);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        SurfaceHolder.Callback renderSurface = this.delegate;
        // With no delegate, surface events are dropped; surfaceCreated and surfaceDestroyed follow
        // the same rule.
        if (renderSurface != null) {
            renderSurface.surfaceChanged(surfaceHolder, format, width, height);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceHolder.Callback renderSurface = this.delegate;
        if (renderSurface != null) {
            renderSurface.surfaceCreated(surfaceHolder);
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceHolder.Callback renderSurface = this.delegate;
        if (renderSurface != null) {
            renderSurface.surfaceDestroyed(surfaceHolder);
        }
    }

    /**
     * A synchronous redraw request returns at once, without drawing or waiting.
     */
    @Override // android.view.SurfaceHolder.Callback2
    public final void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    @Override // android.view.SurfaceHolder.Callback2
    public final void surfaceRedrawNeededAsync(SurfaceHolder surfaceHolder, Runnable runnable) {
        io.flutter.embedding.engine.renderer.FlutterRenderer renderer = this.flutterRenderer;
        if (renderer == null) {
            // Without a renderer the runnable is neither run nor kept.
            return;
        }
        // The renderer receives a RedrawRequest holding this handler and the runnable; the
        // runnable is not invoked here.
        renderer.addIsDisplayingFlutterUiListener(new RedrawRequest(this, runnable));
    }
}
