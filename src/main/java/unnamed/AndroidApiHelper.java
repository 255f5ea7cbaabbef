/*
 * Wraps single platform calls in static methods so callers reach newer Android text, window,
 * package-installer and surface APIs through one class. Each method forwards its argument and
 * returns the platform result unchanged.
 */
package unnamed;

import android.content.pm.PackageInstaller;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class AndroidApiHelper {
    public static RoundedCorner bottomLeftCorner(WindowInsets windowInsets) {
        // Index 3 is RoundedCorner.POSITION_BOTTOM_LEFT; the other corner helpers use 0 for
        // top-left, 1 for top-right and 2 for bottom-right.
        return windowInsets.getRoundedCorner(3);
    }

    public static RoundedCorner bottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(2);
    }

    public static Font.Builder createFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font firstFont(PositionedGlyphs positionedGlyphs) {
        return positionedGlyphs.getFont(0);
    }

    public static void setUserActionNotRequired(PackageInstaller.SessionParams sessionParams) {
        // 2 is SessionParams.USER_ACTION_NOT_REQUIRED.
        sessionParams.setRequireUserAction(2);
    }

    public static RoundedCorner topLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(0);
    }

    public static RoundedCorner topRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(1);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes the one-character string " " over its full range as left-to-right text at origin
        // 0,0 with the given paint.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }
}
