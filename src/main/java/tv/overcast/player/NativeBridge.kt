/*
 * Gives the page JavaScript-callable entry points that forward to MainActivity, its player and
 * Redeem. Methods that change views hop to the UI thread through ui. takeLogin and isTv answer on
 * the calling thread, and redeem starts its own background thread.
 */
package tv.overcast.player

import android.webkit.JavascriptInterface

import org.json.JSONObject

/**
 * `window.OvercastNative` in the page. Calls arrive on a WebView thread, so whatever touches views
 * or the WebView runs on the UI thread.
 */
class NativeBridge(private val activity: MainActivity, private val prefs: Prefs) {

    /**
     * runOnUiThread runs the block at once when already on the UI thread, else queues it, so a
     * bridge method can return before its work is done.
     */
    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    @JavascriptInterface
    fun play(json: String) = ui { activity.player.open(JSONObject(json)) }

    @JavascriptInterface
    fun takeLogin(): String = activity.takeLogin()

    @JavascriptInterface
    fun useServer(origin: String, login: String) = ui { activity.useServer(origin, login) }

    @JavascriptInterface
    fun forgetServer(error: String) = ui { activity.forgetServer(error) }

    @JavascriptInterface
    fun redeem(code: String) = Redeem.start(activity, code)

    @JavascriptInterface
    fun setUiHeight(px: Int) {
        // The height is stored on the calling thread before relayout is queued.
        prefs.uiHeight = px
        ui { activity.relayout() }
    }

    @JavascriptInterface
    fun applyUpdate() = ui { activity.applyUpdate() }

    @JavascriptInterface
    fun isTv(): Boolean = activity.isTv
}
