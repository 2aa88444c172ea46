/*
 * Checks the rules beneath the game jobs on an 800x400 dp landscape screen: key codes to gameCore
 * input scripts, clockDir's choice of quarter, how the touch overlay holds, drags and releases,
 * the stored handedness, GameSessionTracker's session calls against the StandIns score service,
 * and NativeSoundPlayer's channels. Most tests open MainActivity through OpenGame and read what
 * the page was sent. The touch tests stop the Compose main clock so timed presses can be checked
 * step by step, and restart it before closing. LoadingSoundPool replaces Robolectric's SoundPool
 * shadow: samples load only when finishLoading runs, and every play, volume change and stop is
 * recorded.
 */
package com.garsavik.android

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.GameSessionTracker
import com.garsavik.android.standin.StandIns
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

/** Keeps every script the app sends the page, in order. */
private class RecordingWebView(context: Context) : WebView(context) {
    /**
     * Holds every script, unlike the shadow's lastEvaluatedJavascript, which keeps only the
     * latest; a drag sends several scripts in one gesture.
     */
    val sent = mutableListOf<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        sent += script
        // The call still goes on to WebView, so the page's own handling is unchanged.
        super.evaluateJavascript(script, resultCallback)
    }
}

/** The rules the game jobs rest on: key mapping, touch outcomes, handedness, session tracking, sound channels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameRulesTest {
    /**
     * The empty rule launches no activity; each test builds MainActivity through OpenGame, and the
     * rule only waits on and drives whatever composition is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun keysMapToGameInputsAndOthersGoToTheSystem() {
        val game = OpenGame(compose)
        val keys = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to "up", KeyEvent.KEYCODE_DPAD_DOWN to "down", KeyEvent.KEYCODE_DPAD_LEFT to "left",
            KeyEvent.KEYCODE_DPAD_RIGHT to "right", KeyEvent.KEYCODE_SPACE to "action", KeyEvent.KEYCODE_BUTTON_A to "action",
        )
        for ((code, key) in keys) {
            game.activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Both KEYCODE_SPACE and KEYCODE_BUTTON_A must yield "action".
            assertEquals(input(key, true), game.sent)
            game.activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
            assertEquals(input(key, false), game.sent)
        }
        // An unmapped key returns false so the system handles it, and no script is sent: the last
        // one is still the release of the final mapped key.
        assertFalse(game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(input("action", false), game.sent)
        game.close()
    }

    @Test fun clockDirPicksTheQuarterOutsideTheDeadZone() {
        // (10, -10) falls in the dead zone and gives null; the other pairs show that when the
        // parts are equal, as in (30, -30), up or down wins, with screen y growing downward.
        assertNull(clockDir(10f, -10f))
        assertEquals("left", clockDir(-50f, 20f))
        assertEquals("right", clockDir(50f, -20f))
        assertEquals("up", clockDir(30f, -30f))
        assertEquals("down", clockDir(-30f, 30f))
    }

    @Test fun touchesHoldDragAndReleaseOneDirectionAtATime() {
        val game = OpenGame(compose)
        // Attaching the recording view makes the view model send its scripts here, while game.page
        // still drives the game state.
        val page = RecordingWebView(game.activity).also { game.viewModel.attachWebView(it) }
        game.page.onGameStarted()
        compose.waitForIdle()
        // With the clock stopped, the 400 ms hold and the later release happen only when the test
        // advances time.
        compose.mainClock.autoAdvance = false

        // Long press: the direction under the first touch is held until the finger lifts.
        compose.onRoot().performTouchInput { down(Offset(width * 0.25f, height / 2f)) }
        compose.mainClock.advanceTimeBy(400)
        // After 400 ms of holding, "left" has been pressed once and not released, unlike a tap.
        assertEquals(listOf(input("left", true)), page.sent)
        compose.onRoot().performTouchInput { up() }
        assertEquals(input("left", false), page.sent.last())

        // Drag: each move past the threshold releases the old direction before pressing the new one.
        page.sent.clear()
        // The down alone sends nothing. The second move, 60 px right of where the first one ended,
        // gives "right" even though the total from the first touch is an even diagonal.
        compose.onRoot().performTouchInput { down(Offset(width / 2f, height / 2f)); moveBy(Offset(0f, -60f)); moveBy(Offset(60f, 0f)) }
        assertEquals(listOf(input("up", true), input("up", false), input("right", true)), page.sent)

        // The game stops while "right" is held: the overlay goes and releases it.
        game.page.onGameOver("tooMuchDamage", "{}")
        // The clock must run again so the recomposition that removes the overlay happens.
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        assertEquals(input("right", false), page.sent.last())
        game.close()
    }

    @Test fun leftHandedMovesTheStripAndLastsAcrossRestarts() {
        var game = OpenGame(compose)
        // The only toggleable node on screen is taken to be the handedness switch.
        compose.onNode(isToggleable()).performClick()
        // The stored setting is written and read back asynchronously, so the state is polled
        // rather than asserted once.
        waitUntil { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        game.close()

        game = OpenGame(compose)
        waitUntil { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        // The arrow center is now at the left edge, so a tap in the middle of the screen is "right".
        game.page.onGameStarted()
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false
        compose.onRoot().performTouchInput { down(Offset(width / 2f, height / 2f)); up() }
        assertEquals(input("right", true), game.sent)
        compose.mainClock.autoAdvance = true

        game.close()
        // Back to right-handed for the other tests, once the stored setting has loaded.
        game = OpenGame(compose)
        // Waiting for the loaded "on" state first keeps the click from racing the load and ending
        // up left-handed again.
        waitUntil { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        compose.onNode(isToggleable()).performClick()
        waitUntil { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
        game.close()
    }

    @Test fun trackerWaitsForAuthAndEndsEachGameOnce() {
        StandIns.start()
        try {
            signedOutAtStart()
            val auth = AuthManager(RuntimeEnvironment.getApplication())
            waitUntil { !auth.isLoading.value }
            // After the first load finishes, the private _isLoading flag is forced back to true to
            // act as an auth that is still loading.
            val authLoading = ReflectionHelpers.getField<MutableStateFlow<Boolean>>(auth, "_isLoading").apply { value = true }
            val started = MutableStateFlow(false)
            val over = MutableStateFlow(false)
            val stats = MutableStateFlow(GameStats())
            val reason = MutableStateFlow("")
            val tracker = GameSessionTracker(auth)
            tracker.configure(started, over, stats, reason, MutableStateFlow(SessionStats()))
            // Idling the main looper lets the tracker start collecting the flows before they
            // change.
            shadowOf(Looper.getMainLooper()).idle()
            val served = StandIns.score.served

            started.value = true
            // The score service is called off the main thread, so real time must pass before the
            // absence of a POST means anything.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse("no session while auth loads", "POST /sessions" in served)
            authLoading.value = false
            // Once loading ends, the waiting start opens its session.
            waitUntil { tracker.currentSessionId != null }

            stats.value = GameStats(score = 9)
            reason.value = "tooMuchDamage"
            over.value = true
            started.value = false
            // A cleared session id shows the end was sent.
            waitUntil { tracker.currentSessionId == null }
            stats.value = GameStats(score = 12)
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            // A stats change after the end must not send a second end.
            assertEquals(1, served.count { it.endsWith("/end") })

            // The next game is a new session and a second end.
            over.value = false
            started.value = true
            waitUntil { tracker.currentSessionId != null }
            // Here only over turns true while started stays true, and the session still ends.
            over.value = true
            waitUntil { tracker.currentSessionId == null }
            // Each game opens its own session: two POSTs in all.
            assertEquals(listOf("POST /sessions", "POST /sessions"), served.filter { it == "POST /sessions" })
            assertEquals(2, served.count { it.endsWith("/end") })
            tracker.release()
        } finally {
            StandIns.stop()
        }
    }

    @Test fun soundChannelsHoldOnePlayerEach() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        val sound = NativeSoundPlayer(RuntimeEnvironment.getApplication())
        // URL players prepare asynchronously, so this waits until the player created by start
        // reaches STARTED and returns it; MediaInfo(500, 0) gives each URL 500 ms of length and no
        // prepare delay.
        fun next(start: () -> Unit): ShadowMediaPlayer {
            val before = players.size
            start()
            waitUntil { players.size > before && players[before].state == ShadowMediaPlayer.State.STARTED }
            return players[before]
        }

        // A second loop on a channel replaces the first; stop(channel) ends a loop too.
        val first = next { sound.playLooping("https://cdn.example/a.m4a", "music", 0f, 1f) }
        val second = next { sound.playLooping("https://cdn.example/b.m4a", "music", 0f, 1f) }
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, first.state)
        sound.stop("music")
        assertEquals(ShadowMediaPlayer.State.END, second.state)

        // stopFloatUrlOnceExtras ends the one-shots on float channels only.
        val float = next { sound.playUrlOnce("https://cdn.example/f.m4a", "float_extra_1", 0f, 1f) }
        val other = next { sound.playUrlOnce("https://cdn.example/o.m4a", "fx", 0f, 1f) }
        sound.stopFloatUrlOnceExtras()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.END, float.state)
        assertEquals(ShadowMediaPlayer.State.STARTED, other.state)
        // A one-shot that fails while playing is released.
        val failing = next { sound.playUrlOnce("https://cdn.example/e.m4a", "fx2", 0f, 1f) }
        // An IO error while playing must release the player.
        failing.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        assertEquals(ShadowMediaPlayer.State.END, failing.state)
        sound.release()
    }

    @Test @Config(shadows = [LoadingSoundPool::class])
    fun soundPoolPlaysWaitForTheirSamplesThenChainPanAndStop() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val sound = NativeSoundPlayer(RuntimeEnvironment.getApplication())
        val pool = LoadingSoundPool.latest!!
        // Reads the private map from sound names to sample ids, so streams can be matched to
        // names.
        val ids = ReflectionHelpers.getField<Map<String, Int>>(sound, "soundIds")
        // single fails if the sample has no stream or more than one.
        fun stream(id: String) = pool.streams.single { it.sample == ids[id] }

        // Plays wait for their samples; a stop drops the waiting play of its channel.
        sound.play("plask", "a", -0.5f)
        sound.playLoopingSoundId("jet", "loop", 0f)
        sound.playOnceSoundId("pop", "b", 0f)
        // Stopping b drops pop's waiting play, so three streams start, not four.
        sound.stop("b")
        sound.playThen("duns", "c", 0.3f, "ahh", "d", 0f)
        assertEquals(0, pool.streams.size)
        pool.finishLoading()
        shadowOf(Looper.getMainLooper()).idle()
        // Pan lowers only the far side: pan -0.5 gives left 1, right 0.5, and pan 0.3 gives left
        // 0.7, right 1; loop -1 repeats without end.
        assertEquals(LoadingSoundPool.Stream(ids["plask"]!!, 1f, 0.5f, 0), stream("plask"))
        assertEquals(LoadingSoundPool.Stream(ids["jet"]!!, 1f, 1f, -1), stream("jet"))
        assertEquals(LoadingSoundPool.Stream(ids["duns"]!!, 0.7f, 1f, 0), stream("duns"))
        assertEquals(3, pool.streams.size)
        assertTrue(vibration().contains("HEAVY_CLICK"))

        // The chained sound follows once the first one's length has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(LoadingSoundPool.Stream(ids["ahh"]!!, 1f, 1f, 0), pool.streams.last())
        // A channel's pan moves its stream; stop ends the channel's stream only.
        sound.setChannelPan("a", 0.5f)
        assertEquals(0.5f to 1f, stream("plask").left to stream("plask").right)
        sound.stop("loop")
        // Stream ids are 1-based positions in streams, so jet's id is its index plus one.
        assertEquals(listOf(pool.streams.indexOf(stream("jet")) + 1), pool.stopped)
        sound.release()
    }
}

/** The segments of the last vibration, e.g. "Prebaked{effect=DOUBLE_CLICK, ...}". */
internal fun vibration() = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments").toString()

/** A SoundPool whose samples load when [finishLoading] is called (Robolectric's loads none from a file descriptor); streams are recorded. */
@Implements(SoundPool::class)
class LoadingSoundPool : ShadowSoundPool() {
    // The volumes are var so setVolume can update a stream in place.
    data class Stream(val sample: Int, var left: Float, var right: Float, val loop: Int)

    // The real pool, handed back to the load listener.
    @RealObject private lateinit var pool: SoundPool
    private var listener: SoundPool.OnLoadCompleteListener? = null
    // Counts load calls; sample ids run from 1 to samples.
    private var samples = 0
    val streams = mutableListOf<Stream>()
    val stopped = mutableListOf<Int>()

    // Returns the next id without loading anything; nothing is reported loaded until
    // finishLoading.
    @Implementation fun load(afd: AssetFileDescriptor, priority: Int): Int = ++samples

    @Implementation public override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) {
        this.listener = listener
        // NativeSoundPlayer sets its listener on construction, so latest is the pool of the player
        // built most recently.
        latest = this
    }

    @Implementation public override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float): Int {
        streams += Stream(soundID, leftVolume, rightVolume, loop)
        // The id is the 1-based position, never 0.
        return streams.size
    }

    @Implementation fun setVolume(streamID: Int, leftVolume: Float, rightVolume: Float) {
        // Relies on ids from _play being position plus one.
        streams[streamID - 1].apply { left = leftVolume; right = rightVolume }
    }

    @Implementation fun stop(streamID: Int) { stopped += streamID }

    // Reports each sample as loaded with status 0, in id order; it throws if no listener has been
    // set.
    fun finishLoading() = (1..samples).forEach { listener!!.onLoadComplete(pool, it, 0) }

    companion object { var latest: LoadingSoundPool? = null }
}
