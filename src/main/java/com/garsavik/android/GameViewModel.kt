package com.garsavik.android

import android.annotation.SuppressLint
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.AndroidViewModel
import com.garsavik.android.services.SupabaseService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber

/**
 * Owns the link to the game page, which runs in the WebView that GameScreen hands to [attachWebView].
 *
 * Native → page: the page defines `window.gameCore` with
 * - `input(key, pressed)`: key is "up", "down", "left", "right" or "action" ([sendInput])
 * - `start()`, `pause()`, `resume()` ([startGame], [pause], [resume])
 * - `setFloatDefinitions(json)`: the float definitions published to the signed-in user, as received
 *   ([setFloatDefinitions])
 *
 * Page → native: the page calls `window.AndroidBridge` ([BRIDGE_NAME], see [Bridge]):
 * - `onStaticContent(json)`: StaticContent JSON, once the page has loaded
 * - `onFunFacts(json)`: a JSON array of `{"text": …}` (regular) or `{"floatId": …, "description": …}`
 *   (float fact) entries, whenever the list changes
 * - `onGameStarted()`: a game has begun
 * - `onStats(json)`: GameStats JSON, whenever the stats change
 * - `onGameOver(reason, sessionStatsJson)`: the game ended; SessionStats JSON
 * - sounds, handed on to NativeSoundPlayer with the same names and arguments: `play`, `playThen`,
 *   `playLooping`, `playLoopingSoundId`, `playOnceSoundId`, `playUrlOnce`, `stop`, `stopLooping`,
 *   `setChannelVolume`, `setChannelPan`, `stopFloatUrlOnceExtras`. Haptics come with `play` and
 *   `playThen` as NativeSoundPlayer gives them.
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val soundPlayer = NativeSoundPlayer(application)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val json = Json { ignoreUnknownKeys = true }
    private var webView: WebView? = null

    /** Supplies the token for like calls; GameScreen sets it from the AuthManager. */
    var accessToken: () -> String? = { null }

    private val _hasStarted = MutableStateFlow(false)
    val hasStarted: StateFlow<Boolean> = _hasStarted.asStateFlow()
    private val _isGameOver = MutableStateFlow(false)
    val isGameOver: StateFlow<Boolean> = _isGameOver.asStateFlow()
    private val _stats = MutableStateFlow(GameStats())
    val stats: StateFlow<GameStats> = _stats.asStateFlow()
    private val _gameOverReason = MutableStateFlow("")
    val gameOverReason: StateFlow<String> = _gameOverReason.asStateFlow()
    private val _sessionStats = MutableStateFlow(SessionStats())
    val sessionStats: StateFlow<SessionStats> = _sessionStats.asStateFlow()
    private val _staticContent = MutableStateFlow(StaticContent())
    val staticContent: StateFlow<StaticContent> = _staticContent.asStateFlow()
    private val _funFacts = MutableStateFlow<List<FunFactEntry>>(emptyList())
    val funFacts: StateFlow<List<FunFactEntry>> = _funFacts.asStateFlow()
    /** floatId → (like count, liked by me), as the last toggle returned it. */
    private val _likeCache = MutableStateFlow<Map<String, Pair<Int, Boolean>>>(emptyMap())
    val likeCache: StateFlow<Map<String, Pair<Int, Boolean>>> = _likeCache.asStateFlow()

    val bridge = Bridge()

    /** Must run before the page loads, so the page finds the bridge at load time. */
    @SuppressLint("JavascriptInterface")
    fun attachWebView(view: WebView) {
        webView = view
        view.addJavascriptInterface(bridge, BRIDGE_NAME)
    }

    fun sendInput(key: String, pressed: Boolean) = callPage("input(${JsonPrimitive(key)}, $pressed)")

    fun startGame() = callPage("start()")

    fun pause() = callPage("pause()")

    fun resume() = callPage("resume()")

    /** May be called from any thread (realtime callbacks). */
    fun setFloatDefinitions(definitions: String) = callPage("setFloatDefinitions(${JsonPrimitive(definitions)})")

    suspend fun toggleLike(id: String?) {
        // A fact without a float id cannot be liked.
        if (id == null) return
        try {
            val result = SupabaseService.toggleFloatLike(id, accessToken())
            _likeCache.value = _likeCache.value + (id to result)
        } catch (e: Exception) {
            Timber.e(e, "toggleLike failed for $id")
        }
    }

    private fun callPage(call: String) {
        // The guard drops calls made before the page has defined gameCore.
        val script = "window.gameCore && window.gameCore.$call"
        if (Looper.myLooper() == Looper.getMainLooper()) webView?.evaluateJavascript(script, null)
        else mainHandler.post { webView?.evaluateJavascript(script, null) }
    }

    override fun onCleared() {
        webView = null
        soundPlayer.release()
    }

    /** The page's calls arrive on the WebView's bridge thread; state and sounds move to the main thread. */
    inner class Bridge {
        @JavascriptInterface
        fun onStaticContent(content: String) {
            val decoded = decode<StaticContent>(content) ?: return
            mainHandler.post { _staticContent.value = decoded }
        }

        @JavascriptInterface
        fun onFunFacts(entries: String) {
            val parsed = try {
                Json.parseToJsonElement(entries).jsonArray.map {
                    val entry = it.jsonObject
                    val description = entry["description"]?.jsonPrimitive?.contentOrNull
                    if (description != null) FunFactEntry.FloatFact(entry["floatId"]?.jsonPrimitive?.contentOrNull, description)
                    else FunFactEntry.Regular(entry["text"]?.jsonPrimitive?.contentOrNull ?: "")
                }
            } catch (e: Exception) {
                Timber.w(e, "Bad fun facts from the game page")
                return
            }
            mainHandler.post { _funFacts.value = parsed }
        }

        @JavascriptInterface
        fun onGameStarted() {
            mainHandler.post {
                _isGameOver.value = false
                _gameOverReason.value = ""
                _sessionStats.value = SessionStats()
                _hasStarted.value = true
            }
        }

        @JavascriptInterface
        fun onStats(stats: String) {
            val decoded = decode<GameStats>(stats) ?: return
            mainHandler.post { _stats.value = decoded }
        }

        @JavascriptInterface
        fun onGameOver(reason: String, sessionStats: String) {
            val decoded = decode<SessionStats>(sessionStats) ?: SessionStats()
            mainHandler.post {
                // Reason and session stats are set first, so whoever sees isGameOver also sees them.
                _gameOverReason.value = reason
                _sessionStats.value = decoded
                _isGameOver.value = true
                // Back to false, so the next game's start is a change again.
                _hasStarted.value = false
            }
        }

        @JavascriptInterface
        fun play(soundId: String, channel: String, pan: Float) =
            onMain { soundPlayer.play(soundId, channel, pan) }

        @JavascriptInterface
        fun playThen(soundId: String, channel: String, pan: Float, thenSoundId: String, thenChannel: String, thenPan: Float) =
            onMain { soundPlayer.playThen(soundId, channel, pan, thenSoundId, thenChannel, thenPan) }

        @JavascriptInterface
        fun playLooping(url: String, channel: String, pan: Float, volume: Float) =
            soundPlayer.playLooping(url, channel, pan, volume)

        @JavascriptInterface
        fun playLoopingSoundId(soundId: String, channel: String, pan: Float) =
            onMain { soundPlayer.playLoopingSoundId(soundId, channel, pan) }

        @JavascriptInterface
        fun playOnceSoundId(soundId: String, channel: String, pan: Float) =
            onMain { soundPlayer.playOnceSoundId(soundId, channel, pan) }

        @JavascriptInterface
        fun playUrlOnce(url: String, channel: String, pan: Float, volume: Float) =
            soundPlayer.playUrlOnce(url, channel, pan, volume)

        @JavascriptInterface
        fun stop(channel: String) = onMain { soundPlayer.stop(channel) }

        @JavascriptInterface
        fun stopLooping(channel: String) = onMain { soundPlayer.stopLooping(channel) }

        @JavascriptInterface
        fun setChannelVolume(channel: String, volume: Float) = onMain { soundPlayer.setChannelVolume(channel, volume) }

        @JavascriptInterface
        fun setChannelPan(channel: String, pan: Float) = onMain { soundPlayer.setChannelPan(channel, pan) }

        @JavascriptInterface
        fun stopFloatUrlOnceExtras() = soundPlayer.stopFloatUrlOnceExtras()

        // playLooping, playUrlOnce and stopFloatUrlOnceExtras post to the main thread themselves.
        private fun onMain(block: () -> Unit) {
            mainHandler.post(block)
        }

        private inline fun <reified T> decode(text: String): T? = try {
            json.decodeFromString<T>(text)
        } catch (e: Exception) {
            Timber.w(e, "Bad ${T::class.simpleName} from the game page")
            null
        }
    }

    companion object {
        const val BRIDGE_NAME = "AndroidBridge"
        const val GAME_URL = "file:///android_asset/gamecore/index.html"
    }
}
