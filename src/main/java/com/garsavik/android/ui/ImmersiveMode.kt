package com.garsavik.android.ui

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Toggles immersive mode for this [Activity]'s window.
 *
 * When [enabled] is true, hides the system bars so the game fills the entire screen.
 * When false, restores the system bars. Bars are only hidden or shown when their
 * current visibility differs from the requested state.
 */
fun Activity.setImmersiveMode(enabled: Boolean) {
    val window = window ?: return
    // Lets content draw behind the system bars, so the game keeps the whole screen.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    // A swipe from the edge shows the bars only briefly before they hide again.
    insetsController.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    // Without root insets the bars are treated as visible. The status and navigation bars are
    // asked for, not systemBars(): its caption bar is never visible outside freeform windows.
    val rootInsets = window.decorView.rootWindowInsets
    val systemBarsVisible = rootInsets?.let {
        WindowInsetsCompat.toWindowInsetsCompat(it, window.decorView)
            .isVisible(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    } ?: true

    // When bars already match the request, no branch runs; without root insets, enabling still
    // hides them.
    when {
        enabled && systemBarsVisible -> {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
        !enabled && !systemBarsVisible -> {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
