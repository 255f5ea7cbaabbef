/*
 * Serves url_launcher's channels through an ExtendedValueCodec and passes a null queue.
 * canLaunchUrl and closeWebView need only the application context captured at attach. launchUrl
 * and openUrlInApp start activities from the current foreground activity, which the activity
 * callbacks set and clear. openUrlInApp moves the URL, the JavaScript and DOM storage flags and
 * the headers into intent extras that WebViewActivity reads back.
 */
package io.flutter.plugins.urllauncher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import unnamed.ActivityAwarePlugin
import unnamed.ActivityBinding
import unnamed.EnginePlugin
import unnamed.ExtendedValueCodec
import unnamed.ExtendedValueTriple
import unnamed.PigeonChannels
import unnamed.PluginBinding

/**
 * url_launcher's API: canLaunchUrl, launchUrl (a VIEW intent), openUrlInApp (WebViewActivity with
 * the web view options), supportsCustomTabs (none here) and closeWebView (the "close action"
 * broadcast WebViewActivity finishes on).
 */
class UrlLauncherPlugin : EnginePlugin, ActivityAwarePlugin {
    /**
     * Non-null only between onAttachedToActivity and onDetachedFromActivity; launches made outside
     * that window throw NO_ACTIVITY.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: PluginBinding) {
        val context = binding.applicationContext
        val codec = ExtendedValueCodec(1.toByte())
        fun api(method: String, body: (List<Any?>) -> Any?) = PigeonChannels.register(
            binding.binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.$method", codec, null, body,
        )
        api("canLaunchUrl") {
            // True only when the package manager finds an activity for a VIEW intent on the URL.
            Intent(Intent.ACTION_VIEW, Uri.parse(it[0] as String)).resolveActivity(context.packageManager) != null
        }
        api("launchUrl") {
            val headers = Bundle()
            (it[1] as Map<*, *>?)?.forEach { (key, value) -> headers.putString(key as String, value as String) }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it[0] as String))
                .putExtra("com.android.browser.headers", headers)
            open(intent)
        }
        api("openUrlInApp") {
            // first is the JavaScript flag, second is the DOM storage flag, and values holds the
            // headers.
            val options = it[2] as ExtendedValueTriple
            val headers = Bundle()
            options.values.forEach { (key, value) -> headers.putString(key as String, value as String) }
            val intent = Intent(requireActivity(), WebViewActivity::class.java)
                .putExtra("url", it[0] as String)
                .putExtra("enableJavaScript", options.first)
                .putExtra("enableDomStorage", options.second)
                .putExtra("com.android.browser.headers", headers)
            open(intent)
        }
        api("supportsCustomTabs") { false }
        // setPackage limits delivery to this app, where WebViewActivity listens for "close action"
        // and finishes.
        api("closeWebView") { context.sendBroadcast(Intent("close action").setPackage(context.packageName)) }
    }

    /**
     * The IllegalStateException is not caught by open, so a call made with no activity fails
     * instead of returning false.
     */
    private fun requireActivity(): Activity = activity ?: throw IllegalStateException("NO_ACTIVITY: launching a URL requires a foreground activity")

    /** False when no activity takes the intent. */
    private fun open(intent: Intent): Boolean = try {
        // Only ActivityNotFoundException is turned into false; any other failure propagates.
        requireActivity().startActivity(intent)
        true
    } catch (e: android.content.ActivityNotFoundException) {
        false
    }

    override fun onAttachedToActivity(binding: ActivityBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change is handled like a fresh attach and takes the new activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
    }
}
