/*
 * Turns WebView events into MediaView callbacks, acting only when the event comes from the WebView
 * the owner currently holds, so a replaced or cleared view cannot report. Main-frame and HTTP
 * errors, SSL errors and a lost renderer all end in notifyFinishedWithCallbacks.
 */
package app.solralor.ui

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.common.CommonUtils.Companion.normalizeHttpUrl

internal class MediaWebViewClient(
    private val owner: MediaView
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        if (view === owner.webView) owner.alCargar?.invoke()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored; only a failed main frame ends the load.
        if (view === owner.webView && request.isForMainFrame) {
            owner.notifyFinishedWithCallbacks()
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (view === owner.webView && request.isForMainFrame) {
            owner.notifyFinishedWithCallbacks()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The certificate error is always refused, whichever WebView raised it.
        handler.cancel()
        if (view === owner.webView) {
            owner.notifyFinishedWithCallbacks()
        }
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        if (view === owner.webView) {
            owner.notifyFinishedWithCallbacks()
        } else {
            view.destroy()
        }
        // Returning true keeps the app alive after the renderer dies; the dead view is destroyed
        // either by clearContent or by the branch above.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning true blocks the navigation, so a link loads in place only when
        // normalizeHttpUrl returns non-null.
        return normalizeHttpUrl(request.url.toString()) == null
    }
}
