package com.garsavik.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.garsavik.android.services.BabbelAnonymousAuth
import com.garsavik.android.services.SupabaseService
import com.garsavik.android.standin.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** MainActivity as the launcher opens it; [page] is the bridge the game page calls, [sent] what the app last sent the page. */
internal class OpenGame(compose: ComposeTestRule) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView
    val page: GameViewModel.Bridge
    val viewModel: GameViewModel

    init {
        compose.waitForIdle()
        webView = findView(activity.window.decorView, WebView::class.java)!!
        page = shadowOf(webView).getJavascriptInterface(GameViewModel.BRIDGE_NAME) as GameViewModel.Bridge
        viewModel = ViewModelProvider(activity)[GameViewModel::class.java]
    }

    val sent: String? get() = shadowOf(webView).lastEvaluatedJavascript

    fun close() {
        controller.pause().stop().destroy()
    }
}

/** The script GameViewModel runs in the page for gameCore.[call]. */
internal fun pageCall(call: String) = "window.gameCore && window.gameCore.$call"

internal fun input(key: String, pressed: Boolean) = pageCall("input(\"$key\", $pressed)")

/** The game jobs, from MainActivity as a player reaches them (the start is MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GameJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A key, the stats strip press and a tap on the touch overlay reach the page as press and release. */
    @Test fun controlsReachThePage() {
        val game = OpenGame(compose)
        game.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(input("left", true), game.sent)
        game.activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(input("left", false), game.sent)

        // The action circle at the foot of the strip (right-handed: the right edge).
        compose.onRoot().performTouchInput { down(Offset(width - 28.dp.toPx(), height - 38.dp.toPx())) }
        compose.waitForIdle()
        assertEquals(input("action", true), game.sent)
        compose.onRoot().performTouchInput { up() }
        compose.waitForIdle()
        assertEquals(input("action", false), game.sent)

        // While a game runs, a tap left of the arrow center flashes "left".
        game.page.onGameStarted()
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false
        compose.onRoot().performTouchInput { down(Offset(width * 0.25f, height / 2f)); up() }
        assertEquals(input("left", true), game.sent)
        compose.mainClock.advanceTimeBy(200)
        assertEquals(input("left", false), game.sent)
        compose.mainClock.autoAdvance = true
        game.close()
    }

    /** Start, stats, game over with reason and session stats, retry, pause and resume, static content. */
    @Test fun gameStateReachesTheScreen() {
        val game = OpenGame(compose)
        compose.onNodeWithText("Starta").performClick()
        assertEquals(pageCall("start()"), game.sent)

        game.page.onStaticContent("""{"aboutParagraphs":["Om spelet."]}""")
        game.page.onGameStarted()
        game.page.onStats("""{"fylla":25,"pee":50,"damage":0,"score":7,"leftScore":3,"rightScore":4}""")
        compose.waitForIdle()
        assertEquals(listOf("Om spelet."), game.viewModel.staticContent.value.aboutParagraphs)
        assertTrue(game.viewModel.hasStarted.value)
        compose.onNodeWithText("7").assertExists()
        compose.onNodeWithText("Fylla 25  Kiss 50  Skada 0").assertExists()
        compose.onNodeWithText("Starta").assertDoesNotExist()

        game.controller.pause()
        assertEquals(pageCall("pause()"), game.sent)
        game.controller.resume()
        assertEquals(pageCall("resume()"), game.sent)

        game.page.onGameOver("tooMuchPee", """{"durationMs":4200,"avgFps":60,"minFps":55}""")
        compose.waitForIdle()
        assertTrue(game.viewModel.isGameOver.value)
        assertEquals("tooMuchPee", game.viewModel.gameOverReason.value)
        assertEquals(SessionStats(4200, 60.0, 55.0), game.viewModel.sessionStats.value)
        compose.onNodeWithText("Spela igen").performClick()
        assertEquals(pageCall("start()"), game.sent)
        game.close()
    }

    /**
     * The page's sound calls reach NativeSoundPlayer: the drink's sound, then game over's on the same
     * channel with its haptic, a loop with channel volume and pan, then its stop.
     */
    @Test @Config(shadows = [LoadingSoundPool::class])
    fun soundsTheGameAsksForArePlayed() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        val game = OpenGame(compose)
        val pool = LoadingSoundPool.latest!!
        pool.finishLoading()
        game.page.play("drickaOl", "sfx", 0f)
        compose.waitForIdle()
        assertEquals(1, pool.streams.size)
        assertEquals("[]", vibration())
        game.page.play("dod", "sfx", 0f)
        compose.waitForIdle()
        assertEquals(2, pool.streams.size)
        assertEquals(listOf(1), pool.stopped)
        assertTrue(vibration().contains("DOUBLE_CLICK"))

        val before = players.size
        game.page.playLooping("https://cdn.example/floats/musik.m4a", "music", 0f, 0.5f)
        waitUntil { players.size > before && players[before].state == ShadowMediaPlayer.State.STARTED }
        val loop = players[before]
        game.page.setChannelVolume("music", 0.4f)
        game.page.setChannelPan("music", 0.5f)
        compose.waitForIdle()
        assertEquals(0.2f, loop.leftVolume, 0.001f)
        assertEquals(0.4f, loop.rightVolume, 0.001f)
        game.page.stopLooping("music")
        compose.waitForIdle()
        assertEquals(ShadowMediaPlayer.State.END, loop.state)
        game.close()
    }

    /** The first start opens a session at the score service; game over ends it with the final stats. */
    @Test fun aGameIsTrackedAsASession() {
        StandIns.start()
        try {
            signedOutAtStart()
            val game = OpenGame(compose)
            game.page.onGameStarted()
            game.page.onStats("""{"score":5,"leftScore":2,"rightScore":3}""")
            waitUntil { "POST /sessions" in StandIns.score.served }
            game.page.onGameOver("tooMuchPee", """{"durationMs":1000}""")
            waitUntil { StandIns.score.served.any { it.endsWith("/end") } }
            val scores = runBlocking { SupabaseService.fetchMyScores("", BabbelAnonymousAuth.accessToken(), 10, false) }
            assertEquals(listOf(5 to "tooMuchPee"), scores.map { it.score to it.gameOverReason })
            game.close()
        } finally {
            StandIns.stop()
        }
    }

    /** A file input opens the chooser, a second request answers the pending one with null, picked files reach the page, a cancel answers null. */
    @Test fun fileInputsGetThePickedFiles() {
        val game = OpenGame(compose)
        val chrome = shadowOf(game.webView).webChromeClient!!
        var first: Array<Uri>? = arrayOf()
        var picked: Array<Uri>? = null
        chrome.onShowFileChooser(game.webView, ValueCallback { first = it }, null)
        chrome.onShowFileChooser(game.webView, ValueCallback { picked = it }, null)
        assertNull(first)

        shadowOf(game.activity).nextStartedActivityForResult
        val request = shadowOf(game.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uris = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(game.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        compose.waitForIdle()
        assertEquals(uris, picked?.toList())

        // One picked file comes as the result's data; a cancel answers null.
        chrome.onShowFileChooser(game.webView, ValueCallback { picked = it }, null)
        shadowOf(game.activity).receiveResult(shadowOf(game.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uris[0]))
        compose.waitForIdle()
        assertEquals(uris.take(1), picked?.toList())
        chrome.onShowFileChooser(game.webView, ValueCallback { picked = it }, null)
        shadowOf(game.activity).receiveResult(shadowOf(game.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertNull(picked)
        game.close()
    }
}
