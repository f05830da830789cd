/*
 * Answers the WebView's requests for the UI. serve strips the versioned prefix, query and
 * fragment, reads the file from the pack folder or falls back to the bundled asset, and rewrites
 * HTML through transform before returning it.
 */
package tv.overcast.player

import android.content.res.AssetManager
import android.webkit.WebResourceResponse

import java.io.File
import java.io.IOException
import java.net.URLConnection

/**
 * Serves the web UI under [origin]: a file of the [overlay] pack when it holds it, else the
 * bundled asset web/<path>. HTML passes through [transform].
 */
class WebAssets(
    private val am: AssetManager,
    val origin: String,
    private val overlay: File?,
    private val transform: (String) -> String,
) {
    /** The pack version in the prefix changes with the overlay, so the WebView never mixes packs. */
    val prefix = "$origin/_oc/${overlay?.name ?: BuildConfig.WEB_VERSION}/"
    val home = prefix + "index.html"

    /** The response for [url], or null to let the WebView fetch it from the origin. */
    fun serve(url: String): WebResourceResponse? {
        // URLs outside the prefix, such as API calls on the same origin, go to the network.
        if (!url.startsWith(prefix)) return null
        // Example: prefix + "index.html?x#y" becomes index.html.
        val path = url.substring(prefix.length).substringBefore('#').substringBefore('?')
        val file = overlay?.let { File(it, path) }
        val bytes = try {
            // A pack without the file falls back to the bundle; a file found in neither returns
            // null.
            if (file != null && file.isFile) file.readBytes() else am.open("web/$path").use { it.readBytes() }
        } catch (_: IOException) {
            return null
        }
        // Unknown extensions are sent as octet-stream, and only an exact text/html type goes
        // through transform.
        val type = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        val body = if (type == "text/html") transform(String(bytes)).toByteArray() else bytes
        return WebResourceResponse(type, "UTF-8", body.inputStream())
    }
}
