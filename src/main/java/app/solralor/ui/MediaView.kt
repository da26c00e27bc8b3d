/*
 * Shows one piece of remote media inside a white, non-focusable frame. The frame holds a WebView
 * that is built fresh for each new URL and torn down by clearContent. load either opens the URL
 * directly or wraps a video file in a small autoplaying page. MediaWebViewClient reports back
 * through alCargar and alError, and the frame stays GONE whenever no WebView is live.
 */
package app.solralor.ui

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import mx.com.nornelia.solralor.MainActivity
import org.json.JSONObject

internal class MediaView(context: MainActivity) : FrameLayout(context) {
    var webView: WebView? = null
    /**
     * Remembered so that loading the same URL again keeps the page already showing.
     */
    private var currentUrl: String? = null
    /**
     * Invoked when loading ends, whether it succeeded or failed; on failure alError runs just
     * before it.
     */
    var alCargar: (() -> Unit)? = null
    var alError: (() -> Unit)? = null

    init {
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
        clipToOutline = true
    }

    // Drops the current content, then reports the error and the end of loading.
    fun notifyFinishedWithCallbacks() {
        // Clearing first sets webView to null, so later events from the failed WebView no longer
        // match it and cannot fire these callbacks a second time.
        clearContent()
        alError?.invoke()
        alCargar?.invoke()
    }

    fun clearContent() {
        webView?.apply { stopLoading(); removeAllViews(); destroy() }
        webView = null
        removeAllViews()
        currentUrl = null
        visibility = View.GONE
    }

    fun load(url: String?) {
        if (url == currentUrl && webView != null) return
        clearContent()
        currentUrl = url
        // A null URL leaves the frame cleared and hidden.
        if (url == null) return
        val web = WebView(context).also { webView = it }
        visibility = View.VISIBLE
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        web.isFocusable = false
        web.isFocusableInTouchMode = false
        web.setBackgroundColor(Color.WHITE)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            safeBrowsingEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setNeedInitialFocus(false)
        }
        web.webViewClient = MediaWebViewClient(this)
        web.setOnTouchListener { _, _ -> false }
        addView(web, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val path = Uri.parse(url).path.orEmpty().lowercase()
        if (path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m3u8")) {
            // The URL is also the base URL, and it is embedded through JSONObject.quote so it
            // stays a valid JavaScript string; the settings let the muted video autoplay without a
            // user gesture.
            web.loadDataWithBaseURL(
                url,
                """<!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head><body style="margin:0;background:#fff;overflow:hidden"><video id="v" autoplay muted loop playsinline style="width:100vw;height:100vh;object-fit:cover"></video><script>const v=document.getElementById('v');v.src=${JSONObject.quote(url)};v.play().catch(()=>{});</script></body></html>""",
                "text/html",
                "UTF-8",
                null
            )
        } else {
            web.loadUrl(url)
        }
    }
}
