/*
 * Launches MainActivity as the launcher does and checks its start: the game WebView loads
 * GAME_URL, orientation is sensor landscape, the screen stays on and immersive mode hides the
 * system bars with swipe-to-show. setImmersiveEnabled then shows or hides the bars, and the choice
 * survives a pause and resume. It also checks that the sticker data is loaded.
 */
package com.garsavik.android

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.garsavik.android.models.Sticker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsTheGameScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        compose.waitForIdle()
        val webView = findView(controller.get().window.decorView, WebView::class.java)
        assertNotNull("the game WebView is on screen", webView)
        assertEquals(GameViewModel.GAME_URL, shadowOf(webView).lastLoadedUrl)
        val activity = controller.get()
        // Sensor landscape follows the device in either landscape direction.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Immersive: setImmersiveMode ran on resume and set the swipe behaviour.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).systemBarsBehavior)
        // Immersive follows setImmersiveEnabled, and a resume keeps the choice.
        val bars = WindowInsets.Type.systemBars()
        // Idles the main looper so pending inset requests apply, then masks to the system bars: 0
        // means hidden, bars means all shown.
        fun barsShown(): Int { shadowOf(Looper.getMainLooper()).idle(); return activity.window.insetsController!!.requestedVisibleTypes and bars }
        assertEquals(0, barsShown())
        activity.setImmersiveEnabled(false)
        assertEquals(bars, barsShown())
        // Resume runs the immersive setup again, yet the disabled choice must stay.
        controller.pause().resume()
        assertEquals(bars, barsShown())
        activity.setImmersiveEnabled(true)
        assertEquals(0, barsShown())
        // Finding a known sticker shows stickers.json was read.
        assertNotNull("stickers.json is read at start", Sticker.find("student_drink"))
        controller.pause().stop().destroy()
    }
}
