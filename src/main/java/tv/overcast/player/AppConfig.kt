/*
 * Holds the build's settings as process-wide mutable fields. load fills them once from the bundled
 * config.json. Until load runs, and for any key the file lacks, they read as empty strings or
 * false, because optString and optBoolean fall back to those.
 */
package tv.overcast.player

import android.content.Context

import org.json.JSONObject

/** The build's settings, read from assets/config.json. */
object AppConfig {
    var name = ""
    var server = ""
    /** Non-empty makes the install movable between servers. */
    var mnemonic = ""
    /** A global build starts at, and returns to, the global service. */
    var global = false
    private var globalOrigin = ""

    fun load(ctx: Context) {
        val j = JSONObject(ctx.assets.open("config.json").bufferedReader().use { it.readText() })
        name = j.optString("name")
        server = j.optString("server")
        mnemonic = j.optString("mnemonic")
        global = j.optBoolean("global")
        globalOrigin = j.optString("globalOrigin")
    }

    /** Where Redeem and Ota go too. */
    fun globalOrigin() = globalOrigin
}
