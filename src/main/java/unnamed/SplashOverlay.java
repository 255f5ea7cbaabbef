package unnamed;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

/** A view showing frames from an image source (Flutter's FlutterImageView). */
public final class SplashOverlay extends View {
    public final ImageReader source;

    public SplashOverlay(Context context, ImageReader source) {
        super(context);
        this.source = source;
    }

    /** Stops showing frames: the overlay turns transparent and redraws. */
    public void release() {
        setAlpha(0.0f);
        invalidate();
    }
}
