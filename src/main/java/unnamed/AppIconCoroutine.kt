package unnamed

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import st.nexoro.vpn.MainActivity

/**
 * The appIcon call, run on the IO scope: the package's launcher icon drawn at sizePx square and
 * answered as PNG bytes on the main thread, or null for a package that is not installed.
 */
class AppIconCoroutine(
    private val activity: MainActivity,
    private val packageName: String,
    private val sizePx: Int,
    private val result: ReplyChannel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val png = try {
            val drawable = activity.packageManager.getApplicationIcon(packageName)
            // A size below one pixel is drawn at one pixel.
            val size = sizePx.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(Canvas(bitmap))
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            bitmap.recycle()
            out.toByteArray()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        activity.mainHandler.post { result.success(png) }
    }
}
