package com.garsavik.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.garsavik.android.standin.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stand-in servers, opens
 * MainActivity the way the launcher does, waits for the first screen (the app asks the update host
 * for its manifest) and writes a picture of it to target/start/game-screen.png. Then it taps Starta
 * and plays the game page's side of the start, so the app makes an anonymous session at the chat
 * server and a game session at the score service. At game over the player signs up from the panel's
 * login button, so the app loads the conversation list; it prints what each stand-in served.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StandIns.start()
        // Robolectric's network has no internet until told so; without it the app serves chat from its cache.
        connectToInternet(RuntimeEnvironment.getApplication())
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
            waitUntil { StandIns.update.served.isNotEmpty() }
            compose.waitForIdle()
            val decor = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val out = File("target/start/game-screen.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("first screen: ${out.absolutePath}")

            compose.onNodeWithText("Starta").performClick()
            val vm = ViewModelProvider(controller.get())[GameViewModel::class.java]
            vm.bridge.onGameStarted()
            waitUntil { "POST /sessions" in StandIns.score.served }
            vm.bridge.onGameOver("damage", "{}")
            waitUntil { compose.onAllNodesWithText("Logga in").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Logga in").performClick()
            compose.onNodeWithText("Inget konto? Skapa ett").performClick()
            compose.onNodeWithText("E-post").performTextInput("spelare@example.com")
            compose.onNodeWithText("Lösenord").performTextInput("hemligt")
            compose.onAllNodes(hasText("Skapa konto") and hasClickAction()).onLast().performClick()
            compose.waitUntil(10_000) { "GET /v1/conversations" in StandIns.chat.served }
            println("chat server served: ${StandIns.chat.served}")
            println("score service served: ${StandIns.score.served}")
            println("update host served: ${StandIns.update.served}")
            controller.pause().stop().destroy()
        } finally {
            StandIns.stop()
        }
    }
}
