/*
 * Persists the server, the page's UI height and the player's resize mode in a private
 * SharedPreferences file, writing each change asynchronously through apply. Reads fall back to "",
 * 720 and 0.
 */
package tv.overcast.player

import android.content.Context

/** What the app keeps between launches. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("overcast", Context.MODE_PRIVATE)

    /** "" when none is stored. */
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v).apply()

    var uiHeight: Int
        get() = sp.getInt("uiHeight", 720)
        set(v) = sp.edit().putInt("uiHeight", v).apply()

    /** The player's AspectRatioFrameLayout resize mode. */
    var aspect: Int
        get() = sp.getInt("aspect", 0)
        set(v) = sp.edit().putInt("aspect", v).apply()
}
