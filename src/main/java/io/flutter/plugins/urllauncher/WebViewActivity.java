/*
 * Shows a URL in a WebView, set up from the extras that openUrlInApp writes: the JavaScript and
 * DOM storage flags, the headers bundle and the url. It registers a receiver for the "close
 * action" broadcast in onCreate and unregisters it in onDestroy; the two calls must stay paired,
 * or the activity would leak its receiver or fail when unregistering.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActionReceiver;

/**
 * url_launcher's in-app web view: shows the URL its intent names and finishes when the plugin
 * broadcasts "close action" (ActionReceiver kind 2).
 */
public class WebViewActivity extends Activity {
    /**
     * Kept as a field so that the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver closeReceiver = new ActionReceiver(this, (byte) 2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // A missing flag counts as false, so JavaScript and DOM storage stay off unless the launch
        // turns them on.
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(getIntent().getBooleanExtra("enableDomStorage", false));
        Map<String, String> headers = new HashMap<>();
        Bundle extraHeaders = getIntent().getBundleExtra("com.android.browser.headers");
        if (extraHeaders != null) {
            // loadUrl takes headers as a Map, so the bundle is copied key by key.
            for (String key : extraHeaders.keySet()) headers.put(key, extraHeaders.getString(key));
        }
        String url = getIntent().getStringExtra("url");
        // With no url the view stays blank, but the close receiver is still registered.
        if (url != null) webView.loadUrl(url, headers);
        IntentFilter filter = new IntentFilter("close action");
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU); it keeps other apps'
        // broadcasts away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
