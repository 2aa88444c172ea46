package com.garsavik.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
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

/** Finds the first view of the given type below [view]. */
fun <T : View> findView(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
    return null
}

/** The launcher intent, as the home screen opens the app. */
fun launcherIntent(): Intent =
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.garsavik.android", MainActivity::class.java.name)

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
