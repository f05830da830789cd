/*
 * Posts a redeem request carrying the build's mnemonic on a background thread, then hands the
 * status and response text to MainActivity.redeemed on the UI thread. arg packs those two values
 * into one JSON string.
 */
package tv.overcast.player

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/** Redeems a code at the global service and hands the answer to the page. */
object Redeem {

    /** POSTs the code in the background; an unreachable service answers status 0 and the error. */
    fun start(activity: MainActivity, code: String) {
        // The body is built before the thread starts, so it carries the mnemonic as it was at call
        // time.
        val body = JSONObject().put("code", code).put("mnemonic", AppConfig.mnemonic).toString()
        thread {
            val (status, text) = try {
                val c = URL("${AppConfig.globalOrigin()}/redeem").openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
                val s = c.responseCode
                // For error statuses such as 404 the body is read from errorStream, so the page
                // sees the service's error text rather than an exception.
                s to (c.errorStream ?: c.inputStream).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                // Only I/O failures are caught. Example: a refused connection yields status 0 and
                // its message.
                0 to (e.message ?: e.toString())
            }
            activity.runOnUiThread { activity.redeemed(status, text) }
        }
    }

    fun arg(status: Int, body: String): String = JSONObject().put("status", status).put("body", body).toString()
}
