/*
 * Waits for the Flutter renderer to report that it is displaying Flutter UI, then unregisters
 * itself, runs the callback and, unless the splash view's content is a SplashOverlay, tears down
 * the view's overlay. After teardown the overlay is released, its source closed, and the view
 * removed and unset.
 */
package unnamed;

public final class SplashScreenRemover implements RenderStateListener {
  public final SplashView splashView;
  public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
  public final Runnable callback;

  public SplashScreenRemover(SplashView splashView, io.flutter.embedding.engine.renderer.FlutterRenderer renderer, Runnable callback) {
    this.renderer = renderer;
    this.callback = callback;
    this.splashView = splashView;
  }

  /**
   * Nothing happens when rendering starts; all work waits for the finished callback.
   */
  @Override
  public final void onRenderStarted() {}

  @Override
  public final void onRenderFinished() {
    // Unregistering first means this work runs once, even if the renderer reports again.
    renderer.removeIsDisplayingFlutterUiListener(this);
    callback.run();

    if (!(splashView.content instanceof SplashOverlay)) {
      SplashOverlay overlay = splashView.overlay;
      if (overlay != null) {
        overlay.release();
        // The overlay field is read again after release, so the removal is skipped if it is null
        // by then.
        SplashOverlay currentOverlay = splashView.overlay;
        if (currentOverlay != null) {
          currentOverlay.source.close();
          splashView.removeView(splashView.overlay);
          // Unsetting the field keeps later passes from touching the removed overlay.
          splashView.overlay = null;
        }
      }
    }
  }
}
