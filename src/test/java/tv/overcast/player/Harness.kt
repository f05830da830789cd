/*
 * Test helpers that launch MainActivity under Robolectric and inspect its WebView.
 * RecordingWebView shadows WebView to record the initial scale and every evaluated script. The
 * extension properties find the WebView as the deepest first child under the content view, then
 * its shadow and its OvercastNative bridge. until and idle advance the main looper while worker
 * threads, such as the OTA check and Redeem, run in real time.
 */
package tv.overcast.player

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView

import java.lang.reflect.Proxy
import java.time.Duration

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps the initial scale and every script the app evaluates. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    var scale = 0
    val scripts = mutableListOf<String>()

    @Implementation
    protected fun setInitialScale(percent: Int) { scale = percent }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The URL the app loads when it serves the bundled pack; tests build other pack URLs by replacing
 * its version part.
 */
const val HOME = "http://127.0.0.1:8077/_oc/2610302257/index.html"

/** Moves the main looper's clock in small steps, beside real threads. */
fun until(done: () -> Boolean) {
    // Runs up to 20000 rounds of 1 ms looper time plus a 1 ms sleep, at least about 20 s in all,
    // before failing.
    repeat(20000) {
        if (done()) return
        idle(1)
        Thread.sleep(1)
    }
    throw AssertionError("timed out")
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Starts MainActivity as the launcher does and waits for the OTA gate to load the page. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
    until { a.shadow.lastLoadedUrl != null }
}

/**
 * Walks first children down from the content view; the last ViewGroup must be the WebView.
 */
val MainActivity.web
    get() = generateSequence(findViewById<ViewGroup>(android.R.id.content)) { it.getChildAt(0) as? ViewGroup }.last() as WebView
val MainActivity.shadow get() = Shadow.extract<RecordingWebView>(web)
val MainActivity.bridge get() = shadow.getJavascriptInterface("OvercastNative") as NativeBridge

/**
 * Only scripts calling window.__ocNative count as envelopes; the JSON is the text after the
 * opening parenthesis, minus the closing one.
 */
fun MainActivity.envelopes() =
    shadow.scripts.filter { it.startsWith("window.__ocNative") }.map { JSONObject(it.substringAfter("__ocNative(").dropLast(1)) }

/**
 * Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
 */
fun request(url: String) =
    Proxy.newProxyInstance(WebView::class.java.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
