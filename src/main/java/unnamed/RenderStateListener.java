package unnamed;

/**
 * Told when Flutter's UI shows (onRenderFinished: the first frame is drawn) and when it stops
 * showing (onRenderStarted) (Flutter's FlutterUiDisplayListener).
 */
public interface RenderStateListener {
    void onRenderStarted();

    void onRenderFinished();
}
