package tv.overcast.player

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat

import java.io.File

import org.json.JSONObject

/**
 * Hosts the Overcast web UI (served through [WebAssets]) together with the
 * native player overlay.
 */
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    lateinit var player: PlayerController
        private set
    private lateinit var webHolder: FrameLayout
    private lateinit var prefs: Prefs
    /**
     * shouldInterceptRequest reads this on a WebView background thread while the main thread
     * replaces it, so the field is volatile.
     */
    @Volatile
    private lateinit var assets: WebAssets
    private var ota: File? = null   // the overlay served when an update is applied

    @Volatile
    private var laidOut = 0

    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    /** Leanback/TV box. */
    val isTv: Boolean by lazy {
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)
        ota = Ota.dir(this)
        // Edge-to-edge drawing is why the holder pads itself by the insets below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        prefs = Prefs(this)
        // A movable install uses the stored server origin when one exists.
        assets = makeAssets(originNow())

        // Root layout: WebView + native overlay for the player UI.
        val bg = getColor(R.color.bg)
        val root = FrameLayout(this).apply { setBackgroundColor(bg) }
        // A holder the WebView sits in, inset for bars/cutout/keyboard so the
        // page never runs beneath the system chrome.
        webHolder = FrameLayout(this)
        web = WebView(this).apply {
            setBackgroundColor(bg)
            isFocusable = true
            isFocusableInTouchMode = true
        }
        webHolder.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(webHolder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val overlay = layoutInflater.inflate(R.layout.player_overlay, root, false) as FrameLayout
        root.addView(overlay)
        setContentView(root)

        // Pad the holder by bars/cutout/keyboard explicitly and consume the insets.
        ViewCompat.setOnApplyWindowInsetsListener(webHolder) { v, insets ->
            val b = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Consuming the insets stops the WebView from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }

        val ua = "Overcast/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE})"
        player = PlayerController(this, overlay, prefs, ua) { ev -> emitToWeb(ev) }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Standard mobile-WebView viewport semantics; the initial scale is
            // set explicitly by fitPage.
            loadWithOverviewMode = false
            useWideViewPort = true
            textZoom = 100
            setSupportZoom(false)
            // Keep the browser UA and append the app token so the origin can
            // tell this is the app.
            userAgentString = "$userAgentString OvercastApp/${BuildConfig.VERSION_NAME}" + if (isTv) " Android TV" else ""
        }
        // Fit the first load too; before layout the screen's long edge stands in for the width.
        fitPage(screenPx().first)

        web.addJavascriptInterface(NativeBridge(this, prefs), "OvercastNative")

        web.webViewClient = object : WebViewClient() {
            // A null return lets the WebView fetch the URL itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.serve(request.url.toString())

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Only URLs under the current asset prefix load in the WebView. The prefix is read
                // per request, so it follows assets swaps.
                if (url.startsWith(assets.prefix)) return false
                // External links → open in the system browser,
                // never navigate the app away from the embedded UI.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
                // Returns true even when no app handled the intent, so the WebView never leaves
                // the embedded UI.
                return true
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "WebView renderer gone (crash=${detail.didCrash()}); restarting")
                recreate()
                // Returning true tells the system the loss was handled. Returning false would end
                // the app process.
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // JS console → logcat.
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d(TAG, "web: ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                return true
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is refused at once through its
                // own callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customCallback = callback
                view.setBackgroundColor(Color.BLACK)
                view.keepScreenOn = true
                root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Hide the system bars while the fullscreen video owns the screen.
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // A fullscreen video on a handheld phone plays landscape.
                if (resources.configuration.smallestScreenWidthDp < 600) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }

            override fun onHideCustomView() {
                // Returns when nothing is shown, so a repeated hide, including one from onBack,
                // does nothing.
                val v = customView ?: return
                root.removeView(v)
                customView = null
                customCallback?.onCustomViewHidden()
                customCallback = null
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                // Back to the user's default orientation.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        // Android back → __ocBack (SPA history) → exit app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })

        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        }
        // A non-null url means restoreState brought back a page, so a restored activity skips the
        // OTA gate and does not start the update watcher.
        if (web.url == null) {
            // Load the home page once the OTA check has settled which overlay to serve.
            Ota.start(this, root, bg) {
                // The assets are rebuilt only when the check picked a different overlay from the
                // one chosen in onCreate, because the overlay decides the served prefix.
                if (it != ota) { ota = it; assets = makeAssets(originNow()) }
                web.loadUrl(assets.home)
                // Tell the page when a newer pack has been downloaded.
                Ota.watch(this) {
                    web.evaluateJavascript("window.dispatchEvent(new Event('oc-update'))", null)
                }
            }
        }
        // Give the page keyboard focus so D-pad arrows / Enter reach the web UI
        // on first paint (before any touch).
        web.requestFocus()
        checkWebView()
    }

    /**
     * The order is player, then fullscreen video, then SPA history. The JS result arrives as JSON
     * text, so only a literal true keeps the app in front; false, null or a missing __ocBack all
     * move the task back.
     */
    private fun onBack() {
        if (player.onBack()) return
        if (customView != null) { web.webChromeClient?.onHideCustomView(); return }
        // Ask the SPA to step back through its own history; if it can't (root
        // screen), fall through to minimizing the app so the TV Back button
        // brings the user to the Home screen.
        web.evaluateJavascript("window.__ocBack ? window.__ocBack() : false") { res ->
            if (res != "true") moveTaskToBack(true)
        }
    }

    /** Guide key ↔ menu button. Guide triggers the web UI's toggle;
     *  Menu opens the contextual action menu on the focused element. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_GUIDE) {
            // Only the first key-down acts. Key-up and repeats are still consumed so Guide never
            // reaches the WebView.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                if (player.isOpen()) player.close()
                web.evaluateJavascript(
                    "(function(){var a=document.activeElement||document.body;a.dispatchEvent(new KeyboardEvent('keydown',{key:'Guide',bubbles:true,cancelable:true}))})()",
                    null,
                )
            }
            return true
        }
        // When the player is open it sees every key except Guide before the Menu handling.
        if (player.isOpen() && player.dispatchKey(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                web.evaluateJavascript(
                    "(function(){var a=document.activeElement||document.body;a.dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true}))})()",
                    null,
                )
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun makeAssets(origin: String): WebAssets {
        // Served HTML gets the configured app name injected as an
        // application-name meta tag; htmlEncode keeps the attribute intact
        // even for a name with quotes.
        return WebAssets(
            applicationContext.assets, origin, overlay = ota, transform = { html ->
                if (AppConfig.name.isNotEmpty()) {
                    // Only the first exact "<head>" tag is matched. HTML without one is served
                    // unchanged.
                    html.replaceFirst(
                        "<head>",
                        "<head>\n<meta name=\"application-name\" content=\"${TextUtils.htmlEncode(AppConfig.name)}\">",
                    )
                } else html
            },
        )
    }

    /** The origin this launch should use: the stored server for a movable
     *  install when one is set, otherwise the configured origin. */
    private fun originNow(): String = if (AppConfig.global) {
        // Global builds are checked first and fall back to the global origin rather than
        // AppConfig.server.
        prefs.server.ifEmpty { AppConfig.globalOrigin() }
    } else if (movable()) {
        prefs.server.ifEmpty { AppConfig.server }
    } else {
        AppConfig.server
    }

    /** Can this install move to another server? True for a global build or
     *  a build with a mnemonic. */
    private fun movable(): Boolean = AppConfig.global || AppConfig.mnemonic.isNotEmpty()

    /** The origin a reset (forgetServer) returns to. */
    private fun homeOrigin(): String {
        if (AppConfig.global) {
            return AppConfig.globalOrigin()
        }
        return AppConfig.server
    }

    /** Pending login payload for the page; read once, empty when none is set. */
    private var pendingLogin: String? = null

    /**
     * Shares the lock with useServer and forgetServer. Each payload is returned once and later
     * calls get "".
     */
    @Synchronized
    fun takeLogin(): String { val v = pendingLogin ?: ""; pendingLogin = null; return v }

    /** Point a movable install at a different Overcast server. */
    fun useServer(origin: String, login: String) {
        if (!movable()) return
        val u = Uri.parse(origin)
        // Only a bare http(s) origin with a host and no path is accepted.
        if ((u.scheme != "http" && u.scheme != "https") || u.host.isNullOrEmpty()) return
        if (!u.path.isNullOrEmpty()) return
        // The server is stored before loading so later launches use it through originNow.
        prefs.server = origin
        // The login is set before the load so the new page can read it through takeLogin.
        synchronized(this) { pendingLogin = login }
        player.close()
        assets = makeAssets(origin)
        web.loadUrl(assets.home)
    }

    /** Forget the stored server and return to the home origin. */
    fun forgetServer(error: String) {
        if (!movable()) return
        synchronized(this) {
            // An empty error leaves no payload. Otherwise the page receives {"error": ...} as JSON
            // text.
            pendingLogin = if (error.isEmpty()) null
                else JSONObject().put("error", error).toString()
        }
        // An empty server means none is stored, so originNow falls back to the configured origin.
        prefs.server = ""
        player.close()
        assets = makeAssets(homeOrigin())
        web.loadUrl(assets.home)
    }

    fun redeemed(status: Int, body: String) {
        web.evaluateJavascript(
            "window.__ocRedeemed && window.__ocRedeemed(${Redeem.arg(status, body)})",
            null,
        )
    }

    /** Physical screen size in pixels as (long edge, short edge) — used to
     *  size the initial scale. */
    private fun screenPx(): Pair<Int, Int> {
        val (w, h) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            windowManager.maximumWindowMetrics.bounds.let { Pair(it.width(), it.height()) }
        else {
            @Suppress("DEPRECATION")
            val dm = DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
            Pair(dm.widthPixels, dm.heightPixels)
        }
        // The short edge is kept at 1 or more because pageWidth divides by it.
        return maxOf(w, h) to minOf(w, h).coerceAtLeast(1)
    }

    /**
     * The CSS-pixel width the page should be laid out at. Derived from the
     * physical screen aspect regardless of current rotation, but clamped up to
     * a 16:9 floor.
     */
    private fun pageWidth(): Int {
        val (w, h) = screenPx()
        val uiHeight = prefs.uiHeight
        // Worked example: uiHeight 720 on a 2400×1080 screen gives 720·2400/1080 = 1600 CSS px,
        // above the 1280 floor. On a 2048×1536 screen it gives 960, so the 16:9 floor of 720·16/9
        // = 1280 wins.
        val fromAspect = Math.round(uiHeight.toFloat() * w / h)
        return maxOf(fromAspect, uiHeight * 16 / 9)
    }

    /**
     * Set the initial scale so the [pageWidth] layout spans [px] device pixels.
     */
    private fun fitPage(px: Int) {
        if (px > 0) {
            // The value is a percentage. For example, px 1920 over a page width of 1280 gives 150.
            // It is held at 1 or more because setInitialScale(0) means the WebView's default
            // scale.
            web.setInitialScale(
                (100f * px / pageWidth()).toInt().coerceAtLeast(1),
            )
        }
    }

    /**
     * Recompute the scale and reload so the page re-fits the current width.
     * setInitialScale only applies on the next load, so we must reload.
     */
    fun relayout() {
        // web.width is 0 before the first layout, so the screen's long edge stands in until then.
        fitPage(web.width.takeIf { it > 0 } ?: screenPx().first)
        web.reload()
    }

    /** The native player hides the system bars while it is open. */
    fun hideBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        relayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && player.isOpen()) hideBars()
    }

    /** Push a state/back envelope into JS via `__ocNative`. */
    fun emitToWeb(ev: JSONObject) {
        // The JSONObject's text is inlined as a JS object literal.
        web.evaluateJavascript("window.__ocNative && window.__ocNative($ev)", null)
    }

    /** Give keyboard focus back to the web view (e.g. after closing the controls panel). */
    fun focusWeb() { web.requestFocus() }

    /** Warn when the installed WebView's major version is below [MIN_WEBVIEW]. */
    private fun checkWebView() {
        val pkg = WebViewCompat.getCurrentWebViewPackage(this) ?: return
        val versionName = pkg.versionName ?: return
        // For example, "105.0.5195.136" yields 105. A version name that cannot be parsed shows no
        // dialog.
        val major = versionName.substringBefore('.').toIntOrNull() ?: return
        if (major < MIN_WEBVIEW) {
            AlertDialog.Builder(this, R.style.Theme_Overcast_Dialog)
                .setTitle("Update Android System WebView")
                .setMessage("This device's web engine is version $major. Overcast needs version 105 or newer, or some screens may look wrong. Update \"Android System WebView\" (or Chrome) from the app store.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves after super so the WebView's history rides in the same bundle.
        web.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        player.onStart()
    }

    override fun onStop() {
        // The player is stopped before the activity's own stop.
        player.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        Ota.poke()
    }

    /** Point the open page at a newly installed pack. */
    fun applyUpdate() {
        val d = Ota.apply(this) ?: return
        ota = d
        // Keeps the current origin and changes only the overlay.
        assets = makeAssets(assets.origin)   // a different overlay ⇒ a different prefix
        web.loadUrl(assets.home)
    }

    override fun onPause() {
        // The WebView is paused before super.onPause.
        web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The update watcher is removed before the WebView is destroyed so its callback cannot
        // reach a destroyed view.
        Ota.unwatch()
        player.close()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Overcast"
        /** Minimum Android System WebView major; below this a warning is shown. */
        private const val MIN_WEBVIEW = 105
    }
}
