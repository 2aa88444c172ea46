/*
 * MainActivity hosts the game as a landscape, screen-on Compose screen and connects it to the
 * auth, messaging and push services. onCreate does the setup and builds AuthManager before the
 * MessagingService that depends on it. It then records any notification extras in the two state
 * flows, and setContent obtains the GameViewModel. The view model is stored in a field so that
 * lifecycle callbacks and controller keys can reach it. Until the first composition runs, that
 * field is null, so pause, resume and input calls are skipped through safe calls.
 */
package com.garsavik.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garsavik.android.models.Sticker
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.BabbelAnonymousAuth
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.PushNotificationManager
import com.garsavik.android.ui.setImmersiveMode
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class MainActivity : ComponentActivity() {

    /**
     * Assigned only from inside setContent, so it stays null until the first composition and
     * lifecycle or key callbacks before then do nothing.
     */
    private var viewModel: GameViewModel? = null
    private var messagingService: MessagingService? = null
    private var authManager: AuthManager? = null
    /**
     * Remembers the last choice passed to setImmersiveEnabled, so that resume and focus regain
     * reapply that choice rather than always forcing immersive mode.
     */
    private var immersiveEnabled = true

    /** From a tapped notification: the conversation to open, kept until GameScreen opens it. */
    val pendingConversationId = MutableStateFlow<String?>(null)
    /** From a tapped badge notification: open the messages list. */
    val pendingOpenMessages = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Process-wide setup; a recreated activity must not plant a second tree.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        BabbelAnonymousAuth.configure(this)
        PushNotificationManager.createNotificationChannel(this)

        // Transparent status bar, black navigation bar
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK)
        )

        // Force landscape
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Keep screen on during gameplay
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Use the system brightness
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }

        // Enable immersive mode (full screen without system bars)
        // We do this in onResume to ensure it's applied whenever the activity comes to foreground

        // Services
        authManager = AuthManager(this)
        // Depends on the assignment just above; the !! holds only because authManager is created
        // first.
        messagingService = MessagingService(authManager!!, this)
        // The lambda reads the token each time it is invoked, so the value returned follows the
        // current login instead of one captured here.
        PushNotificationManager.configure { authManager?.getCurrentAccessToken() }
        // Covers a cold launch from a notification; onNewIntent covers an activity that is already
        // running.
        handleNotificationIntent(intent)

        // Initialize stickers
        Sticker.initialize(assets)

        setContent {
            val vm: GameViewModel = viewModel()
            // Reassigned on every recomposition, but viewModel() returns the same activity-scoped
            // instance each time, so the field keeps pointing at one object.
            viewModel = vm

            MaterialTheme(
                colorScheme = darkColorScheme()
            ) {
                GameScreen(viewModel = vm, authManager = authManager!!, messagingService = messagingService)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launching intent so later reads of intent see the newest one.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /** Keeps the extras PushNotificationManager puts on its notification intents. */
    private fun handleNotificationIntent(intent: Intent?) {
        // An absent extra leaves any pending id untouched, and openMessages can only set the flag
        // to true, never clear it.
        intent?.getStringExtra("conversationId")?.let { pendingConversationId.value = it }
        if (intent?.getBooleanExtra("openMessages", false) == true) pendingOpenMessages.value = true
    }

    override fun onPause() {
        super.onPause()
        viewModel?.pause()
    }

    override fun onResume() {
        super.onResume()
        setImmersiveMode(immersiveEnabled)
        viewModel?.resume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Only regaining focus reapplies the stored mode; losing focus changes nothing.
            setImmersiveMode(immersiveEnabled)
        }
    }

    fun setImmersiveEnabled(enabled: Boolean) {
        immersiveEnabled = enabled
        setImmersiveMode(enabled)
    }

    // Lifecycle for the messaging service
    override fun onStop() {
        super.onStop()
        // Paired with onStart: messaging is suspended whenever the activity stops being visible.
        messagingService?.suspendForBackground()
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs right after onCreate, so this is called on first launch even without
        // an earlier suspend.
        messagingService?.resumeFromBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The next activity instance builds a fresh MessagingService in its own onCreate.
        messagingService?.release()
    }

    // Handle game controller input
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // This table must match the one in onKeyUp so that each press gets its release; for
        // example, D-pad left sends ("left", true) here and ("left", false) there. Unmapped keys
        // fall through to super and return its result.
        val key = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "down"
            KeyEvent.KEYCODE_DPAD_LEFT -> "left"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_SPACE -> "action"
            else -> return super.onKeyDown(keyCode, event)
        }
        viewModel?.sendInput(key, true)
        // The key is consumed even when viewModel is still null and the input went nowhere.
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val key = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "down"
            KeyEvent.KEYCODE_DPAD_LEFT -> "left"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_SPACE -> "action"
            else -> return super.onKeyUp(keyCode, event)
        }
        viewModel?.sendInput(key, false)
        return true
    }
}
