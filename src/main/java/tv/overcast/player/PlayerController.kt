/*
 * Drives an ExoPlayer shown in an overlay above the page, with its own controls and its resume,
 * up-next and error panels. open builds the player on first use and loads the page's item. The
 * listener and button handlers update the panels and report to the page through send, which wraps
 * state, playing flag, position and duration in JSON for emit. Three main-looper runnables share
 * handler: tick refreshes the clock every second, hide clears the controls after five idle
 * seconds, and count runs the up-next countdown. close releases the player and cancels all three,
 * so the next open builds a fresh player.
 */
package tv.overcast.player

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder

import org.json.JSONObject

/** The native player over the page. State changes and requests go to the page through [emit]. */
class PlayerController(
    private val activity: MainActivity,
    private val overlay: FrameLayout,
    private val prefs: Prefs,
    private val ua: String,
    private val emit: (JSONObject) -> Unit,
) {
    /**
     * Every runnable posts here, so all of them run on the UI thread and one
     * removeCallbacksAndMessages in close stops them together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * find throws for an id missing from overlay, so these lookups fail at construction rather
     * than at first use.
     */
    private val root = find<View>(R.id.player_root)
    private val controls = find<View>(R.id.controls)
    private val seek = find<SeekBar>(R.id.seek)
    /**
     * view outlives close and is reused by build; only the player is released.
     */
    private var view: PlayerView? = null
    private var player: ExoPlayer? = null
    /**
     * The page's current item; the listener and buttons reread its next and position fields after
     * open.
     */
    private var item = JSONObject()
    /**
     * Seconds left on the up-next panel, set to 10 when an item with a next title ends.
     */
    private var countdown = 0
    /**
     * Set by onStop when the player meant to play, and consumed by onStart.
     */
    private var resumeOnStart = false

    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            // Duration is C.TIME_UNSET, a negative value, until known, so it is clamped to 0 for
            // the label and the seek bar.
            val d = p.duration.coerceAtLeast(0)
            text(R.id.pos, hms(p.currentPosition))
            text(R.id.dur, hms(d))
            seek.max = d.toInt()
            seek.progress = p.currentPosition.toInt()
            // Reposts itself each second until open or close removes it.
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * Controls stay up while paused or buffering; only a playing player hides them.
     */
    private val hide = Runnable { if (player?.isPlaying == true) controls.visibility = View.GONE }
    private val count = object : Runnable {
        override fun run() {
            text(R.id.next_count, "$countdown")
            // The post-decrement makes the panel show 10, 9, … 0, and upNext runs on the eleventh
            // run, about 10 s after the first.
            if (countdown-- == 0) upNext() else handler.postDelayed(this, 1000)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // The spinner shows only while buffering.
            show(R.id.spinner, state == Player.STATE_BUFFERING)
            // Up next starts only when an item that named a next title ends; an empty or missing
            // next leaves the ended player as it is.
            if (state == Player.STATE_ENDED && item.optString("next").isNotEmpty()) {
                text(R.id.next_title, item.optString("next"))
                countdown = 10
                panel(R.id.next_panel, R.id.btn_next_now)
                handler.post(count)
            }
            // Every state change, including the one that opens up next, reaches the page as a
            // state envelope.
            send("state")
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            text(R.id.btn_play, if (isPlaying) "Pause" else "Play")
            // Re-arming on play or pause means controls shown during a pause hide 5 s after
            // playback resumes.
            arm()
            send("state")
        }

        override fun onPlayerError(error: PlaybackException) {
            // Shows the exception's code name, such as ERROR_CODE_IO_BAD_HTTP_STATUS; while
            // playerError is set, send reports the state as error.
            text(R.id.error_text, error.errorCodeName)
            panel(R.id.error_panel, R.id.btn_err_retry)
        }
    }

    /**
     * Every button goes through click, which re-arms the hide timer before running its action.
     */
    init {
        root.setOnClickListener { showControls() }
        click(R.id.btn_back) { onBack() }
        click(R.id.btn_prev) { send("prev") }
        click(R.id.btn_rew) { player?.seekBack() }
        click(R.id.btn_play) { toggle() }
        click(R.id.btn_fwd) { player?.seekForward() }
        click(R.id.btn_next) { send("next") }
        click(R.id.btn_tracks) { tracks() }
        click(R.id.btn_aspect) { aspect() }
        click(R.id.btn_action) { send("action") }
        // Reads position at click time, so it resumes where the latest open asked.
        click(R.id.btn_resume) { resume(item.optLong("position")) }
        click(R.id.btn_startover) { resume(0) }
        click(R.id.btn_next_now) { upNext() }
        click(R.id.btn_next_cancel) { handler.removeCallbacks(count); show(R.id.next_panel, false) }
        // prepare retries the same media item, and the panel returns if it fails again.
        click(R.id.btn_err_retry) { show(R.id.error_panel, false); player?.prepare() }
        click(R.id.btn_err_other) { show(R.id.error_panel, false); send("other") }
        click(R.id.btn_err_close) { onBack() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags seek; the tick's own progress updates arrive with fromUser false.
                if (fromUser) player?.seekTo(progress.toLong())
                arm()
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    /**
     * A visible root is the only open flag.
     */
    fun isOpen() = root.visibility == View.VISIBLE

    /** Plays [item] from the page in place of whatever was open; a resume position waits on the user. */
    fun open(item: JSONObject) {
        // The item is stored before build, because the listener that build installs reads it.
        this.item = item
        // An open player is reused, so a new item replaces the old one without a release.
        val p = player ?: build()
        val live = item.optBoolean("live")
        text(R.id.title, item.optString("title"))
        text(R.id.subtitle, item.optString("subtitle"))
        text(R.id.btn_action, item.optString("action"))
        show(R.id.live_pill, live)
        show(R.id.seek_row, !live)
        show(R.id.btn_prev, item.optBoolean("prev"))
        show(R.id.btn_next, item.optString("next").isNotEmpty())
        show(R.id.btn_action, item.optString("action").isNotEmpty())
        // Before the new item loads, a pending countdown from the previous item is cancelled and
        // every panel is hidden.
        handler.removeCallbacks(count)
        for (id in intArrayOf(R.id.resume_panel, R.id.next_panel, R.id.error_panel)) show(id, false)
        val at = item.optLong("position")
        p.setMediaItem(MediaItem.fromUri(item.getString("url")))
        // With a resume position the player prepares paused and the resume panel decides. Example:
        // position 12000 waits for Resume or Start over, while 0 or an absent position plays at
        // once.
        p.playWhenReady = at <= 0
        p.prepare()
        root.visibility = View.VISIBLE
        activity.hideBars()
        if (at > 0) {
            text(R.id.resume_text, "Resume from ${hms(at)}")
            panel(R.id.resume_panel, R.id.btn_resume)
        } else {
            showControls()
        }
        // Removing tick first keeps a second open from running two refresh loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun build(): ExoPlayer {
        // The PlayerView is inflated once into R.id.video and kept in view; later builds attach
        // each new player to it.
        val v = view ?: (activity.layoutInflater.inflate(R.layout.exo_texture_view, overlay, false) as PlayerView)
            .also { find<FrameLayout>(R.id.video).addView(it); view = it }
        // The user agent goes on every HTTP media request, and seek back and forward move 10 s.
        return ExoPlayer.Builder(activity)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent(ua)))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build().also {
                it.addListener(listener)
                v.player = it
                // The saved resize mode is applied to each new player.
                v.resizeMode = prefs.aspect
                player = it
            }
    }

    /** Releases the player and hands the screen back to the page; sends nothing. */
    fun close() {
        // A second close, or a close before any open, does nothing.
        if (!isOpen()) return
        // A null token removes every pending runnable on handler, including tick, hide and count.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        root.visibility = View.GONE
        // The system bars are shown again before focus returns to the page.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).show(WindowInsetsCompat.Type.systemBars())
        activity.focusWeb()
    }

    /** Hides the controls while playing, else tells the page and closes. False when closed. */
    fun onBack(): Boolean {
        if (!isOpen()) return false
        // While playing with controls up, Back only hides them. When paused, or with controls
        // already hidden, Back tells the page and closes.
        if (controls.visibility == View.VISIBLE && player?.isPlaying == true) {
            controls.visibility = View.GONE
        } else {
            // send runs before close because close releases the player, and send needs the player
            // to report.
            send("back")
            close()
        }
        return true
    }

    /** Back is never taken. While the controls are hidden a D-pad or Enter press only shows them. */
    fun dispatchKey(event: KeyEvent): Boolean {
        // Media keys act on key down only, but the up event is still consumed.
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (down) toggle()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (down) player?.seekForward()
            KeyEvent.KEYCODE_MEDIA_REWIND -> if (down) player?.seekBack()
            in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // The range DPAD_UP through DPAD_CENTER covers up, down, left, right and center.
                // With controls up, the key is passed on for focus navigation after resetting the
                // hide timer.
                if (controls.visibility == View.VISIBLE) return false.also { arm() }
                if (down) showControls()
                // Left and right also seek 10 s in the same press that shows the controls.
                if (down && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) player?.seekBack()
                if (down && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) player?.seekForward()
            }
            else -> return false.also { arm() }
        }
        // True consumes the key; every other key, Back among them, returns false to the activity.
        return true
    }

    fun onStart() {
        // Playback resumes only if onStop saw playWhenReady set; a paused player stays paused.
        if (resumeOnStart) player?.play()
        resumeOnStart = false
    }

    fun onStop() {
        // Uses playWhenReady rather than isPlaying, so an item still buffering at stop also
        // resumes.
        resumeOnStart = player?.playWhenReady == true
        player?.pause()
    }

    /**
     * The !! throws at once for an id missing from overlay.
     */
    private fun <T : View> find(id: Int): T = overlay.findViewById<T>(id)!!
    private fun click(id: Int, action: () -> Unit) = find<View>(id).setOnClickListener { arm(); action() }
    private fun text(id: Int, s: CharSequence) { find<TextView>(id).text = s }
    private fun show(id: Int, shown: Boolean) { find<View>(id).visibility = if (shown) View.VISIBLE else View.GONE }

    /**
     * Does nothing when no player exists.
     */
    private fun toggle() = player?.run { playWhenReady = !playWhenReady }

    /**
     * The page learns of the resumed playback through onIsPlayingChanged.
     */
    private fun resume(at: Long) {
        show(R.id.resume_panel, false)
        player?.run { seekTo(at); play() }
    }

    /**
     * Focus goes to play by default, so a D-pad user lands on a button.
     */
    private fun showControls(focus: Int = R.id.btn_play) {
        controls.visibility = View.VISIBLE
        find<View>(focus).requestFocus()
        arm()
    }

    /**
     * A panel shows together with the controls and moves focus to the given button.
     */
    private fun panel(id: Int, focus: Int) {
        show(id, true)
        showControls(focus)
    }

    /** The controls hide 5 s after the last input. */
    private fun arm() {
        // Removing first keeps only one hide pending; each input pushes it to 5 s from now.
        handler.removeCallbacks(hide)
        handler.postDelayed(hide, 5000)
    }

    private fun upNext() {
        // Called by the countdown and by the Next now button, it clears both the timer and the
        // panel whichever one fired.
        handler.removeCallbacks(count)
        show(R.id.next_panel, false)
        send("next")
    }

    private fun tracks() {
        val p = player ?: return
        // Item 0 opens audio track selection and item 1 subtitles, each dialog titled by its
        // label.
        val types = arrayOf("Audio", "Subtitles")
        AlertDialog.Builder(activity, R.style.Theme_Overcast_Dialog).setItems(types) { _, i ->
            TrackSelectionDialogBuilder(activity, types[i], p, if (i == 0) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT)
                .build().show()
        }.show()
    }

    /** Cycles fit → zoom → fill and keeps the choice. */
    private fun aspect() {
        // indexOf gives -1 for a stored value not in ASPECTS, so the next press picks FIT. The
        // cycle is FIT (0), then ZOOM (4), then FILL (3), then back to FIT.
        prefs.aspect = ASPECTS[(ASPECTS.indexOf(prefs.aspect) + 1) % ASPECTS.size]
        view?.resizeMode = prefs.aspect
    }

    private fun send(type: String) {
        // Without a player nothing is sent.
        val p = player ?: return
        // A pending error outranks the playback state.
        val state = if (p.playerError != null) "error" else when (p.playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
        emit(JSONObject().put("type", type).put("state", state).put("playing", p.isPlaying)
            .put("position", p.currentPosition).put("duration", p.duration.coerceAtLeast(0)))
    }

    /**
     * Example: 3723000 ms is 3723 s, shown as 1:02:03; 30000 ms shows as 0:00:30.
     */
    private fun hms(ms: Long) = (ms / 1000).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

    companion object {
        /**
         * The order aspect cycles through; the index wraps with modulo.
         */
        private val ASPECTS = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
        )
    }
}
