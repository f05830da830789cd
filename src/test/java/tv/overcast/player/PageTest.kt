/*
 * Tests the page side: serving the bundled UI and rewriting its HTML, the link policy, moving
 * between servers with the one-time login handoff, UI height scaling, and what redeem hands the
 * page.
 */
package tv.overcast.player

import android.content.Intent
import android.webkit.WebSettings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {

    /** No server runs here, so the OTA check finds its service unreachable and the bundle is served. */
    @Test
    fun servesTheBundledUiAndSendsOtherLinksOut() {
        val a = launch()
        assertEquals(HOME, a.shadow.lastLoadedUrl)
        // Mixed content stays blocked.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.web.settings.mixedContentMode)
        val client = a.shadow.webViewClient
        // A name with an apostrophe and quotes checks that transform escapes it into the
        // application-name meta tag.
        AppConfig.name = "Tom's \"TV\""
        // The query and fragment are dropped before the asset lookup.
        val html = client.shouldInterceptRequest(a.web, request("$HOME?x#y"))!!.data.reader().readText()
        assertTrue(html, html.contains("<head>\n<meta name=\"application-name\" content=\"Tom&#39;s &quot;TV&quot;\">"))
        // Same-origin paths outside the prefix, and assets that do not exist, return null and are
        // left to the WebView.
        assertNull(client.shouldInterceptRequest(a.web, request("http://127.0.0.1:8077/api")))
        assertNull(client.shouldInterceptRequest(a.web, request(HOME.replace("index", "none"))))

        // Page URLs stay in the WebView; other URLs go out through an ACTION_VIEW intent while the
        // page stays put.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(HOME)))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.com/")))
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", shadowOf(a).nextStartedActivity.run { action to dataString })
        assertEquals(HOME, a.shadow.lastLoadedUrl)
    }

    @Test
    fun movesBetweenServersAndBack() {
        val a = launch()
        // Playback is opened first so the move can be seen to close it.
        a.bridge.play("""{"url":"http://127.0.0.1:8077/media/tone.wav"}""")
        // A non-http scheme, an origin with a path and an empty host are each refused without a
        // reload.
        for (refused in listOf("ftp://media.lan", "http://media.lan/ui", "http://")) a.bridge.useServer(refused, "L0")
        assertEquals(HOME, a.shadow.lastLoadedUrl)
        a.bridge.useServer("http://media.lan:8096", "L1")
        val moved = HOME.replace("127.0.0.1:8077", "media.lan:8096")
        assertEquals(moved, a.shadow.lastLoadedUrl)
        assertFalse(a.player.isOpen())
        // takeLogin hands the login over once; the second call returns empty.
        assertEquals("L1" to "", a.bridge.takeLogin() to a.bridge.takeLogin())

        // A second launch restores the stored server.
        val b = launch()
        assertEquals(moved, b.shadow.lastLoadedUrl)
        b.bridge.forgetServer("gone")
        assertEquals(HOME, b.shadow.lastLoadedUrl)
        // forgetServer goes home and passes the error as JSON through takeLogin, again only once.
        assertEquals("""{"error":"gone"}""" to "", b.bridge.takeLogin() to b.bridge.takeLogin())

        // With an empty mnemonic the build cannot move, so useServer keeps home and leaves no
        // login.
        AppConfig.mnemonic = ""
        b.bridge.useServer("http://media.lan:8096", "L2")
        assertEquals(HOME to "", b.shadow.lastLoadedUrl to b.bridge.takeLogin())
    }

    @Test
    fun uiHeightRefitsThePage() {
        // The unlaid-out WebView's width is the screen's 470 px long edge; 720 and 1080 CSS px
        // high lay the page out 1280 and 1920 wide (16:9).
        val a = launch()
        // Integer division: 47000 / 1280 is 36, and later 47000 / 1920 is 24.
        assertEquals(100 * 470 / 1280, a.shadow.scale)
        val reloads = a.shadow.reloadInvocations
        a.bridge.setUiHeight(1080)
        assertEquals(1080 to 100 * 470 / 1920, Prefs(a).uiHeight to a.shadow.scale)
        a.onConfigurationChanged(a.resources.configuration)
        // Together, the height change and the configuration change add two reloads.
        assertEquals(reloads + 2, a.shadow.reloadInvocations)
    }

    /** What the page's __ocRedeemed receives for [code]. */
    private fun redeem(a: MainActivity, code: String): Pair<Int, String> {
        val n = a.shadow.scripts.size
        a.bridge.redeem(code)
        // Waits for the script evaluated with the redeem answer.
        until { a.shadow.scripts.size > n }
        // Parses the JSON argument of the last evaluated script.
        val arg = JSONObject(a.shadow.scripts.last().substringAfter("__ocRedeemed(").dropLast(1))
        return arg.getInt("status") to arg.getString("body")
    }

    @Test
    fun aKnownCodeHandsOriginAndLoginToThePage() {
        val server = StubServer()
        val (status, body) = redeem(launch(), "DEMO-1234")
        server.stop()
        assertEquals(200, status)
        assertEquals("http://127.0.0.1:8077 demo-login", JSONObject(body).run { getString("origin") + " " + getString("login") })
    }

    @Test
    fun anUnknownCodeOrADownServiceAnswersItsStatus() {
        val a = launch()
        // Before the stub starts nothing listens, so the status is 0 and the body is the exception
        // message.
        assertEquals(0 to "Connection refused", redeem(a, "DEMO-1234"))
        val server = StubServer()
        val unknown = redeem(a, "NOPE")
        server.stop()
        // The 404 body is the service's JSON text, read from the error stream.
        assertEquals(404 to "{\n  \"error\": \"unknown code: NOPE\"\n}\n", unknown)
    }
}
