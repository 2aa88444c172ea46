package com.garsavik.android

import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        controller.pause().stop().destroy()
    }
}
