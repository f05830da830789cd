/*
 * Checks OTA against a stub server and packs unpacked before launch. A pack whose signature fails
 * is logged and never written. A pre-unpacked pack is applied and served, replaced by a newer one
 * through applyUpdate, and kept across launches.
 */
package tv.overcast.player

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    /**
     * One above the bundle, so the pack counts as newer.
     */
    private val v = BuildConfig.WEB_VERSION + 1

    /**
     * A zip holding a single index.html with the given text.
     */
    private fun pack(html: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write(html.toByteArray()) }
    }.toByteArray()

    private fun home(version: Long) = HOME.replace("${BuildConfig.WEB_VERSION}", "$version")

    @Test
    fun aPackThatFailsTheKeyIsDropped() {
        val dir = Files.createTempDirectory("ota").toFile()
        File(dir, "pack.zip").writeBytes(pack("<head>"))
        // A well-formed ECDSA signature (r = s = 0x0101…01) that the app's key refuses.
        val der = byteArrayOf(2, 32) + ByteArray(32) { 1 }
        val sig = Base64.getEncoder().encodeToString(byteArrayOf(48, 68) + der + der)
        File(dir, "ota.json").writeText(JSONObject().put("version", v).put("url", "pack.zip").put("sig", sig).toString())
        val server = StubServer(ota = dir)
        val a = launch()
        // Stopping right after launch is enough, because launch waits until the page has loaded.
        server.stop()
        assertTrue(ShadowLog.getLogsForTag("Overcast").any { it.msg == "OTA $v: bad signature, dropped" })
        assertEquals(HOME, a.shadow.lastLoadedUrl)
        // No ota folder at all means unpack never ran, not even its tmp step.
        assertFalse(File(a.filesDir, "ota").exists())
    }

    @Test
    fun anAppliedPackIsServedAndKept() {
        // Unpacking before launch leaves folder v downloaded but not applied, so start applies it.
        Ota.unpack(RuntimeEnvironment.getApplication(), v, pack("<head>pack"))
        val a = launch()
        assertEquals(home(v), a.shadow.lastLoadedUrl)
        // The pack's HTML is served under its own version prefix, and the body's tail survives
        // transform.
        assertTrue(a.shadow.webViewClient.shouldInterceptRequest(a.web, request(home(v)))!!.data.reader().readText().endsWith("pack"))

        Ota.unpack(a, v + 1, pack("<head>"))
        // applyUpdate switches to v + 1 without a restart, and a fresh launch keeps it.
        a.bridge.applyUpdate()
        assertEquals(home(v + 1), a.shadow.lastLoadedUrl)
        assertEquals(home(v + 1), launch().shadow.lastLoadedUrl)
        // Nothing newer is left, so apply returns null.
        assertNull(Ota.apply(a))
    }
}
