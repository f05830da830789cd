/*
 * Fetches, verifies and unpacks signed web-UI packs, and picks which pack the WebView serves.
 * start covers the screen, runs one check on a worker thread, then on the UI thread applies any
 * newer downloaded pack and passes a folder, or null for the bundle, to its callback. watch
 * registers an activity whose later poke calls run checks and call onNew when one downloads a
 * pack. Versions are compared numerically against the folders, the current file and
 * BuildConfig.WEB_VERSION, so a pack only counts when newer than all of them.
 */
package tv.overcast.player

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Signed web-pack updates: `<globalOrigin>/ota.json` names a version, a zip and its SHA256withECDSA
 * signature by [BuildConfig.OTA_KEY]. Packs unzip to files/ota/<version>/; files/ota/current names
 * the applied one.
 */
object Ota {
    /**
     * Set by watch and cleared by unwatch; while null, poke does nothing.
     */
    private var watcher: Activity? = null
    private var onNew: (() -> Unit)? = null

    private fun root(ctx: Context) = File(ctx.filesDir, "ota")
    private fun current(ctx: Context) = File(root(ctx), "current").takeIf { it.isFile }?.readText()?.toLongOrNull()

    /** A pack gets its numeric folder only once whole. */
    private fun newest(ctx: Context) = root(ctx).list()?.mapNotNull { it.toLongOrNull() }?.maxOrNull()

    /** The applied pack's folder, or null. */
    fun dir(ctx: Context) = current(ctx)?.let { File(root(ctx), "$it") }?.takeIf { it.isDirectory }

    /** Makes a downloaded pack newer than the applied one and the bundle current. */
    fun apply(ctx: Context): File? {
        // The tmp folder is skipped because its name is not a number. Example: folders 5 and 7,
        // current 5, bundle 6: v is 7, which beats max(5, 6), so current becomes 7. With only
        // folder 5 the call returns null and changes nothing.
        val v = newest(ctx) ?: return null
        if (v <= maxOf(current(ctx) ?: 0, BuildConfig.WEB_VERSION)) return null
        // Writing current is the one step that switches packs; the folder already exists because
        // newest found it.
        File(root(ctx), "current").writeText("$v")
        return File(root(ctx), "$v")
    }

    /** Covers [root] until one check has settled, then hands the pack to serve, or null, to [done]. */
    fun start(activity: Activity, root: FrameLayout, bg: Int, done: (File?) -> Unit) {
        // The cover hides what is under root until the check settles, so no page shows before the
        // pack is chosen.
        val cover = View(activity).apply { setBackgroundColor(bg) }
        root.addView(cover)
        thread {
            // The result is ignored here because apply rereads the folders itself.
            check(activity)
            activity.runOnUiThread {
                root.removeView(cover)
                // apply wins when a newer pack is waiting; otherwise dir keeps the applied pack,
                // and null means the bundle.
                done(apply(activity) ?: dir(activity))
            }
        }
    }

    fun watch(activity: Activity, onNew: () -> Unit) {
        watcher = activity
        this.onNew = onNew
    }

    fun unwatch() {
        watcher = null
        onNew = null
    }

    /** Tells the watcher when a background check downloads a newer pack. */
    fun poke() {
        val a = watcher ?: return
        // onNew is read on the UI thread after the check, so an unwatch before then drops the
        // notice.
        thread { if (check(a)) a.runOnUiThread { onNew?.invoke() } }
    }

    /** True when a pack newer than the bundle and every local one was downloaded and verified. */
    @Synchronized
    private fun check(ctx: Context): Boolean = try {
        // Being synchronized, a check from start and one from poke never download and unpack into
        // tmp at the same time.
        val manifest = URL("${AppConfig.globalOrigin()}/ota.json")
        val m = JSONObject(String(get(manifest)))
        val v = m.getLong("version")
        // Comparing against newest rather than current skips a pack already downloaded but not yet
        // applied. The && keeps the zip from being fetched when the version is not newer, and a
        // relative url resolves against the manifest URL.
        v > maxOf(newest(ctx) ?: 0, BuildConfig.WEB_VERSION) && get(URL(manifest, m.getString("url"))).let { zip ->
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.OTA_KEY, Base64.DEFAULT)))
            val ok = Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(zip)
                verify(Base64.decode(m.getString("sig"), Base64.DEFAULT))
            }
            // Only a verified zip is unpacked; a bad signature writes nothing and yields false.
            if (ok) unpack(ctx, v, zip) else Log.w("Overcast", "OTA $v: bad signature, dropped")
            ok
        }
    } catch (e: Exception) {
        // Any failure, including an unreachable service, bad JSON or an unusable key, counts as no
        // new pack.
        Log.w("Overcast", "OTA check failed: $e")
        false
    }

    /**
     * Connects within 3 s and waits at most 5 s between reads; any status but 200 throws, which
     * check turns into false.
     */
    private fun get(url: URL) = (url.openConnection() as HttpURLConnection).run {
        connectTimeout = 3000
        readTimeout = 5000
        if (responseCode != 200) throw IOException("HTTP $responseCode")
        inputStream.use { it.readBytes() }
    }

    internal fun unpack(ctx: Context, version: Long, zip: ByteArray) {
        // tmp is emptied first, so leftovers from an earlier unpack never reach a version folder.
        val tmp = File(root(ctx), "tmp").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                File(tmp, e.name).apply { parentFile?.mkdirs() }.outputStream().use { z.copyTo(it) }
            }
        }
        // The numeric folder appears only after every entry is written, which is what newest
        // relies on.
        tmp.renameTo(File(root(ctx), "$version"))
    }
}
