/*
 * Exercises PlayerController through the activity against a stub media server. It covers item
 * fields and state envelopes, seeking, track pick and aspect, the resume panel, the up-next
 * countdown, the error panel, and Back, D-pad, media and lifecycle keys. Each test gets a fresh
 * activity with the stub running and stops the stub afterwards. The helpers read views by id and
 * the last envelope the page received.
 */
package tv.overcast.player

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.media3.ui.PlayerView
import androidx.test.platform.app.InstrumentationRegistry

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Playback here outruns real time, so "while playing" is checked before the clock moves on. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Fields initialise per test in this order, so the stub is up before launch.
     */
    private val server = StubServer()
    private val a = launch()

    @After
    fun stop() = server.stop()

    private fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
    private fun shown(id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun click(id: Int) = assertTrue(a.findViewById<View>(id)!!.performClick())
    private fun last() = a.envelopes().last()
    private fun key(code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun play(extra: String = "", file: String = "tone.wav") =
        a.bridge.play("""{"url":"http://127.0.0.1:8077/media/$file","title":"T"$extra}""")
    /**
     * Waits until the last envelope reports the given state.
     */
    private fun until(state: String) = until { last()["state"] == state }

    @Test
    fun playsTheItemAndReportsItsState() {
        play(""","subtitle":"S","prev":true,"next":"N","action":"A"""")
        // The item plays to its end; the 30000 ms duration and the final 0:00:30 show it lasts 30
        // s.
        until("ended")
        assertEquals("T S A", listOf(R.id.title, R.id.subtitle, R.id.btn_action).joinToString(" ") { text(it) })
        assertTrue(shown(R.id.btn_prev) && shown(R.id.btn_next) && shown(R.id.seek_row) && !shown(R.id.live_pill))
        // The first playing envelope reports state ready and the full duration.
        val playing = a.envelopes().first { it.getBoolean("playing") }
        assertEquals("state ready 30000", "${playing["type"]} ${playing["state"]} ${playing["duration"]}")
        until { text(R.id.pos) == "0:00:30" }

        // Reopening with only live set hides the seek row and the optional buttons the previous
        // item showed.
        play(""","live":true""")
        assertTrue(shown(R.id.live_pill) && !shown(R.id.seek_row))
        assertFalse(shown(R.id.btn_prev) || shown(R.id.btn_next) || shown(R.id.btn_action))
    }

    @Test
    fun controlsSeekPickTracksAndKeepTheAspect() {
        play(""","position":1""")
        val seek = a.findViewById<SeekBar>(R.id.seek)!!
        // A drag to 5 s, then +10, +10 and −10, ends at 15 s.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 5000, true)
        for (id in intArrayOf(R.id.btn_fwd, R.id.btn_fwd, R.id.btn_rew)) click(id)
        until("ready")
        until { text(R.id.pos) == "0:00:15" }
        click(R.id.btn_play)
        // While playing the button reads Pause, and the position is 15000.
        assertEquals("Pause" to 15000, text(R.id.btn_play) to last()["position"])
        click(R.id.btn_play)
        assertEquals(false, last()["playing"])

        click(R.id.btn_tracks)
        // Picking item 1 opens the subtitle dialog.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertEquals("Subtitles", shadowOf(ShadowDialog.getLatestDialog()).title)

        // One press from the default FIT stores ZOOM, and a new activity's player view picks it
        // up.
        click(R.id.btn_aspect)
        val b = launch()
        b.bridge.play("""{"url":""}""")
        assertEquals(4, (b.findViewById<ViewGroup>(R.id.video)!!.getChildAt(0) as PlayerView).resizeMode) // zoom
    }

    @Test
    fun aResumePositionWaitsForResumeOrStartOver() {
        // 3723000 ms shows as 1:02:03, and the player waits paused.
        play(""","position":3723000""")
        until("ready")
        assertEquals("Resume from 1:02:03" to false, text(R.id.resume_text) to last()["playing"])
        // Start over seeks to 0.
        click(R.id.btn_startover)
        assertEquals(0, last()["position"])

        play(""","position":12000""")
        until("ready")
        click(R.id.btn_resume)
        // Resume hides the panel and seeks to the stored 12000.
        assertEquals(false to 12000, shown(R.id.resume_panel) to last()["position"])
        until("ended")
    }

    @Test
    fun upNextCountsDownOrIsCancelled() {
        play(""","next":"N"""")
        until { shown(R.id.next_panel) }
        assertEquals("N 10", text(R.id.next_title) + " " + text(R.id.next_count))
        click(R.id.btn_next_cancel)
        // Idling past the 10 s countdown shows that no next was sent.
        idle(11000)
        assertFalse(a.envelopes().any { it["type"] == "next" } || shown(R.id.next_panel))

        play(""","next":"N"""")
        // Without a cancel the countdown sends next and hides the panel.
        until { last()["type"] == "next" }
        assertFalse(shown(R.id.next_panel))
    }

    @Test
    fun aFailedUrlOffersRetryOtherAndClose() {
        // The missing file fails with a bad HTTP status.
        play(file = "none.wav")
        until { shown(R.id.error_panel) }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS" to "error", text(R.id.error_text) to last()["state"])
        // Retry hides the panel until prepare fails again.
        click(R.id.btn_err_retry)
        assertFalse(shown(R.id.error_panel))
        until { shown(R.id.error_panel) }
        click(R.id.btn_err_other)
        assertEquals("other", last()["type"])
        // Close sends back and closes the player.
        click(R.id.btn_err_close)
        assertEquals("back" to false, last()["type"] to a.player.isOpen())
    }

    @Test
    fun backKeysGuideAndStopStart() {
        play(""","position":1""")
        until("ready")
        click(R.id.btn_play)
        // Stop pauses and reports it; start plays again because playWhenReady was set.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a)
        assertEquals(false, last()["playing"])
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a)
        assertEquals(true, last()["playing"])

        // While playing with controls up, Back only hides them.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.player.isOpen() && !shown(R.id.controls))
        // Right with controls hidden shows them and seeks to 10 s.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT) && shown(R.id.controls))
        assertEquals(10000, last()["position"])
        // Play/pause is consumed and pauses playback.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        until("ready")
        assertEquals(false, last()["playing"])
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("back" to false, last()["type"] to a.player.isOpen())

        play()
        // The player returns false for GUIDE, and the test shows the player closed afterwards.
        key(KeyEvent.KEYCODE_GUIDE)
        assertFalse(a.player.isOpen())
    }
}
