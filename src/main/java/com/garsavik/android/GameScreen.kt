/*
 * Hosts the game page in a WebView and layers native Compose controls over it, driven by flows
 * from GameViewModel, AuthManager and an optional MessagingService. The view model's hasStarted
 * and isGameOver decide which layer shows: the steering overlay only while a game runs, the start
 * column before any game has begun, and the game over panel with its fun facts once a game ends.
 * Effects tie the session tracker, the OTA check on each resume, messaging setup and the score
 * refresh to the lifecycle and sign-in state. Sheets and the update dialog are driven by
 * remembered flags that buttons set and each sheet's close callback clears.
 */
package com.garsavik.android

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garsavik.android.services.AuthManager
import com.garsavik.android.services.GameSessionTracker
import com.garsavik.android.services.GameSettingsRepository
import com.garsavik.android.services.MessagingService
import com.garsavik.android.services.OtaUpdateAvailable
import com.garsavik.android.services.OtaUpdateManager
import com.garsavik.android.services.PushNotificationManager
import com.garsavik.android.ui.AboutSheet
import com.garsavik.android.ui.AuthSheet
import com.garsavik.android.ui.Dashboard
import com.garsavik.android.ui.GameOverStatsPanel
import com.garsavik.android.ui.MessagesButton
import com.garsavik.android.ui.MessagesSheet
import com.garsavik.android.ui.PendingScoreData
import com.garsavik.android.ui.HighScoresSheet
import com.garsavik.android.ui.HowToPlayPlatform
import com.garsavik.android.ui.HowToPlaySheet
import com.garsavik.android.ui.NeonColors
import com.garsavik.android.ui.SheetLink
import com.garsavik.android.ui.SheetLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Width of the stats strip at the screen edge; the arrow center sits in its middle. */
private val STRIP_WIDTH = 56.dp

/**
 * The game page in a WebView with the native touch overlay, the stats strip, the start button,
 * the game over panel with the fun facts, and the OTA update offer.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, authManager: AuthManager, messagingService: MessagingService?) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val hasStarted by viewModel.hasStarted.collectAsState()
    val isGameOver by viewModel.isGameOver.collectAsState()
    val stats by viewModel.stats.collectAsState()
    val funFacts by viewModel.funFacts.collectAsState()
    val likeCache by viewModel.likeCache.collectAsState()
    val isAuthenticated by authManager.isAuthenticated.collectAsState()
    val currentUser by authManager.currentUser.collectAsState()
    val statistics by authManager.statistics.collectAsState()
    val leaderboard by authManager.leaderboard.collectAsState()
    val displayName by authManager.displayName.collectAsState()
    // Without a messaging service the list is empty, so both unread counts shown on screen add up
    // to zero.
    val conversations = messagingService?.conversations?.collectAsState()?.value.orEmpty()
    val settingsRepository = remember { GameSettingsRepository(context) }
    // The initial false draws the right-handed layout until the stored setting arrives.
    val leftHanded by settingsRepository.leftHanded.collectAsState(initial = false)
    // Both flags are needed: onGameOver clears hasStarted and onGameStarted clears isGameOver, so
    // between a game over and the next start this is false and steering stops.
    val isRunning = hasStarted && !isGameOver
    // Holds the names of the directions a swipe currently holds; each Arrow lights up when its
    // name is in this set.
    val swipeActiveDirs = remember { mutableStateOf(emptySet<String>()) }
    val statsStripPressed = remember { mutableStateOf(false) }
    // Keyed on the view model, so a new view model gets a new forwarder and start action instead
    // of ones bound to the old instance.
    val onInput = remember(viewModel) { GameInputForwarder(viewModel) }
    val startGame = remember(viewModel) { StartGameAction(viewModel) }
    // Like toggles run in the screen's scope and are cancelled if GameScreen leaves the
    // composition mid-call.
    val onToggleLike: (String) -> Unit = { id -> scope.launch { toggleLikeFor(viewModel, id) } }
    // checkForOtaUpdate and downloadAndInstallOta write these four states from the IO dispatcher;
    // a non-null otaUpdate is what shows the update dialog.
    val otaChecking = remember { mutableStateOf(false) }
    val otaError = remember { mutableStateOf<String?>(null) }
    val otaUpdate = remember { mutableStateOf<OtaUpdateAvailable?>(null) }
    val otaDownloading = remember { mutableStateOf(false) }
    // Keeps the page's pending file-chooser callback until the picker answers;
    // FileChooserChromeClient stores it and the launcher result below consumes it.
    val fileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val showAuthSheet = remember { mutableStateOf(false) }
    val openSheet = remember { mutableStateOf<SheetLink?>(null) }
    val showMessages = remember { mutableStateOf(false) }
    // A tapped notification (MainActivity keeps its extras) opens the messages, at its conversation if it names one.
    val notifiedConversation = (context as? MainActivity)?.pendingConversationId?.collectAsState()?.value
    // Both values come from MainActivity; in any other host context they stay null and false.
    val openMessagesRequested = (context as? MainActivity)?.pendingOpenMessages?.collectAsState()?.value == true
    // The effect reruns only when one of the two values changes, so a second notification for the
    // same conversation opens the sheet again only after closing it has reset them.
    LaunchedEffect(notifiedConversation, openMessagesRequested) { if (notifiedConversation != null || openMessagesRequested) showMessages.value = true }
    // Score offered from the game over panel's share button; MessagesSheet receives it and it is
    // cleared once sent or when the sheet closes.
    val pendingScore = remember { mutableStateOf<PendingScoreData?>(null) }
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // A cancelled pick answers null, which tells the page's file input that nothing was chosen.
        // Several picked files come as clip data, one as the result's data.
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
        // For example, picking three images yields clip data with itemCount 3, so the page
        // receives three URIs.
        val clip = data?.clipData
        fileChooserCallback.value?.onReceiveValue(
            if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
            else data?.data?.let { arrayOf(it) }
        )
        // Cleared after answering, so each callback is answered at most once even if another
        // result arrives.
        fileChooserCallback.value = null
    }

    // The lambda is stored rather than a token, so each like call reads the token that is current
    // at that moment.
    LaunchedEffect(authManager) { viewModel.accessToken = { authManager.getCurrentAccessToken() } }
    // Reruns on every change of isRunning and receives the new value.
    LaunchedEffect(isRunning) { resetSwipeDirsWhenStopped(isRunning, swipeActiveDirs) }

    // The tracker watches the view model's flows itself; SessionTrackerDisposable is returned as
    // the cleanup, run when the view model changes or the screen leaves.
    DisposableEffect(viewModel) {
        val tracker = GameSessionTracker(authManager)
        tracker.configure(viewModel.hasStarted, viewModel.isGameOver, viewModel.stats, viewModel.gameOverReason, viewModel.sessionStats)
        SessionTrackerDisposable(tracker)
    }

    // OtaUpdateManager throttles the check, so it can run on every resume.
    DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME starts a check on the IO dispatcher in the screen's scope, not in the
        // observer.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch(Dispatchers.IO) { checkForOtaUpdate(context, otaChecking, otaError, otaUpdate) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returning this disposable removes the observer from this owner's lifecycle, so a new
        // owner never leaves the old observer attached.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The display name arrives after the session; messages are sent under it, so it reconfigures.
    LaunchedEffect(isAuthenticated, currentUser, displayName) {
        // Copied to a local so the null check smart-casts and user.id can be read.
        val user = currentUser
        if (isAuthenticated && user != null) {
            // Configured before subscribing and loading, so those calls already run with this
            // user's token, id and name.
            messagingService?.configure(authManager.getCurrentAccessToken(), user.id, displayName)
            // Float definitions published to this user reach the game page as they change.
            messagingService?.subscribeToFloatPublish(user.id) { viewModel.setFloatDefinitions(it) }
            // Push registration is only attempted while signed in, since the token is tied to the
            // user.
            PushNotificationManager.requestTokenAndRegister()
            // A token that arrived before the session (onNewToken) is registered now.
            PushNotificationManager.reregisterTokenIfNeeded()
            // The unread counts of the messages button and the game over panel come with the list.
            // It loads in the screen's scope: a restart of this effect must not cancel it, since a
            // cancelled load reports a load failure.
            scope.launch { messagingService?.loadConversations() }
        } else {
            // Signing out drops the messaging configuration and the float subscription; the page
            // keeps the definitions it last received.
            messagingService?.configure(null)
            messagingService?.unsubscribeFromFloatPublish()
        }
    }

    // The stored statistics and ranking are refreshed for the game over panel before a game ends, so
    // they never count the game whose result GameSessionTracker saves at game over.
    LaunchedEffect(isGameOver, isAuthenticated) {
        // runCatching swallows a failed load, leaving the previously loaded statistics and
        // leaderboard on screen.
        if (!isGameOver && isAuthenticated) runCatching { authManager.loadScoresAndLeaderboard() }
    }

    // Children stack in order: the WebView at the bottom, then the overlay, strip, start column,
    // game over panel, sheets, and the update dialog on top.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript and DOM storage let the page run and keep its data; media may
                    // start without a user tap, which game sounds need.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = SimpleWebViewClient()
                    webChromeClient = FileChooserChromeClient(fileChooserLauncher, fileChooserCallback)
                    // Called before loadUrl, so the bridge is already present when the page loads
                    // and looks for it.
                    viewModel.attachWebView(this)
                    loadUrl(GameViewModel.GAME_URL)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Touches anywhere steer while a game runs; the direction is taken from the arrow center.
        if (isRunning) {
            // pointerInput is keyed on leftHanded, so flipping the setting restarts the gesture
            // handler with the new side.
            Box(
                Modifier.fillMaxSize().pointerInput(leftHanded) {
                    awaitEachGesture {
                        // Thresholds are converted to pixels here: at a density of 3, the 12dp
                        // drag threshold is 36px.
                        touchOverlayGesture(
                            stripWidth = STRIP_WIDTH,
                            stripCenterX = 0.dp,
                            leftHanded = leftHanded,
                            arrowCenterY = 0.dp,
                            scope = scope,
                            onInput = onInput,
                            onSwipeActiveDirectionsChanged = { swipeActiveDirs.value = it },
                            dragThreshold = 12.dp.toPx(),
                            longPressMs = 300L,
                        )
                    }
                }
            )
        }

        // Stats strip: the stats card turned a quarter, the arrows, and the action circle.
        Box(
            Modifier.width(STRIP_WIDTH).fillMaxHeight()
                .align(if (leftHanded) Alignment.CenterStart else Alignment.CenterEnd)
                .background(Color.Black.copy(alpha = 0.5f))
        ) {
            // The row is measured by RightHandedStatsSwipeStripMeasurePolicy and limited to the
            // top 40% of the strip's height.
            Layout(
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${stats.score}", color = NeonColors.Cyan, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 6.dp))
                        // The values are truncated by toInt, so a fylla of 2.9 shows as 2.
                        Text(
                            "Fylla ${stats.fylla.toInt()}  Kiss ${stats.pee.toInt()}  Skada ${stats.damage.toInt()}",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 11.sp,
                        )
                    }
                },
                measurePolicy = RightHandedStatsSwipeStripMeasurePolicy,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.4f).align(Alignment.TopCenter),
            )
            // All four arrows read the same set, so a diagonal hold can light two at once.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Arrow("▲", "up", swipeActiveDirs.value)
                Row { Arrow("◀", "left", swipeActiveDirs.value); Arrow("▶", "right", swipeActiveDirs.value) }
                Arrow("▼", "down", swipeActiveDirs.value)
            }
            // The action circle rises from 0.25 to 0.6 alpha while statsStripPressed is true;
            // onStatsStripPress receives that flag and the forwarder.
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp).size(44.dp)
                    .background(NeonColors.Cyan.copy(alpha = if (statsStripPressed.value) 0.6f else 0.25f), CircleShape)
                    .pointerInput(Unit) { detectTapGestures(onPress = { onStatsStripPress(onInput, statsStripPressed) }) }
            )
        }

        // Shown only before the first game: after a game over, isGameOver stays true until the
        // page reports a new start.
        if (!hasStarted && !isGameOver) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Button(onClick = startGame) { Text("Starta") }
                SheetLinks(isAuthenticated) { openSheet.value = it }
                // Missing counts count as zero; conversations with 2, null and 3 unread show 5.
                if (isAuthenticated && messagingService != null) MessagesButton(conversations.sumOf { it.unreadCount ?: 0 }) { showMessages.value = true }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Vänsterhänt", color = Color.White, modifier = Modifier.padding(end = 8.dp))
                    // The switch writes through the repository; the shown value changes only when
                    // the leftHanded flow emits the stored value.
                    Switch(checked = leftHanded, onCheckedChange = { scope.launch { applyLeftHanded(settingsRepository, it) } })
                }
            }
        }

        // The panel fades and slides in whenever isGameOver turns true.
        AnimatedVisibility(
            visible = isGameOver,
            enter = fadeIn() + slideInVertically(initialOffsetY = NegativeQuarter),
        ) {
            // Two equal halves: the stats panel and buttons on the left, the fun facts list on the
            // right.
            Row(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).padding(16.dp)) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // An empty game over reason is passed to the shared score as null.
                    GameOverStatsPanel(
                        score = stats.score,
                        leftScore = stats.leftScore,
                        rightScore = stats.rightScore,
                        isLoggedIn = isAuthenticated,
                        statistics = statistics,
                        leaderboard = leaderboard,
                        currentUserId = currentUser?.id,
                        unreadMessages = conversations.sumOf { it.unreadCount ?: 0 },
                        // Login, share and messages open their sheets, hosted below.
                        onLoginClick = { showAuthSheet.value = true },
                        onShareClick = {
                            pendingScore.value = PendingScoreData(stats.score, stats.leftScore, stats.rightScore, viewModel.gameOverReason.value.ifEmpty { null })
                            showMessages.value = true
                        },
                        onMessagesClick = { showMessages.value = true },
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = startGame) { Text("Spela igen") }
                    SheetLinks(isAuthenticated) { openSheet.value = it }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // Captured here because inside LazyColumn the receiver is the lazy list scope,
                    // while FunFactItemContent needs this column's scope.
                    val column = this
                    LazyColumn {
                        // One instance serves every item, reading entries by index from the
                        // current funFacts list.
                        val content = FunFactItemContent(funFacts, column, funFacts, likeCache, onToggleLike)
                        // Keys are the positions, so an existing index keeps its remembered
                        // visibility state and does not replay its enter animation when the list
                        // updates; only new indices animate.
                        items(
                            count = funFacts.size,
                            key = FunFactItemKey({ index, _ -> index }, funFacts),
                            contentType = FunFactItemContentType(funFacts),
                        ) { index -> content(this, index) }
                    }
                }
            }
        }

        // Only one sheet link is open at a time; each sheet's close callback sets openSheet back
        // to null.
        when (openSheet.value) {
            SheetLink.HIGH_SCORES -> HighScoresSheet(authManager, messagingService, onCreateAccount = { showAuthSheet.value = true }) { openSheet.value = null }
            SheetLink.DASHBOARD -> Dashboard(authManager, messagingService) { openSheet.value = null }
            // The paragraphs come from the page's onStaticContent; until it arrives the list is
            // empty.
            SheetLink.ABOUT -> AboutSheet(viewModel.staticContent.collectAsState().value.aboutParagraphs.orEmpty()) { openSheet.value = null }
            SheetLink.HOW_TO_PLAY -> HowToPlaySheet(HowToPlayPlatform.MOBILE) { openSheet.value = null }
            null -> {}
        }
        // Drawn after the link sheets, so opening it from the high scores sheet places it on top.
        if (showAuthSheet.value) AuthSheet(authManager) { showAuthSheet.value = false }
        if (showMessages.value && messagingService != null) {
            // Opens at the notified conversation when there is one.
            MessagesSheet(messagingService, pendingScore.value, onScoreSent = { pendingScore.value = null }, openConversation = notifiedConversation) {
                showMessages.value = false
                (context as? MainActivity)?.run { pendingConversationId.value = null; pendingOpenMessages.value = false }
                pendingScore.value = null
            }
        }

        // The dialog stays open until dismissed, even after a check error or during a download.
        otaUpdate.value?.let { update ->
            AlertDialog(
                onDismissRequest = { otaUpdate.value = null },
                title = { Text("Ny version ${update.availableVersionName}") },
                text = { Text(otaError.value ?: if (otaDownloading.value) "Laddar ner…" else "En uppdatering finns att installera.") },
                confirmButton = {
                    TextButton(enabled = !otaDownloading.value, onClick = {
                        if (!OtaUpdateManager.canRequestPackageInstalls(context)) {
                            // Without install permission the button only opens the settings
                            // screen; the user taps again after granting it.
                            context.startActivity(OtaUpdateManager.unknownSourcesSettingsIntent(context))
                        } else {
                            // Set before launching, so the button is disabled at once and a second
                            // tap cannot start another download.
                            otaDownloading.value = true
                            otaError.value = null
                            scope.launch(Dispatchers.IO) { downloadAndInstallOta(context, update, otaError, otaDownloading) }
                        }
                    }) { Text("Uppdatera") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        OtaUpdateManager.rememberDismissedUpdate(context, update.availableVersionCode)
                        otaUpdate.value = null
                    }) { Text("Senare") }
                },
            )
        }
    }
}

/** One arrow of the strip, lit while its direction is held. */
@Composable
private fun Arrow(glyph: String, dir: String, active: Set<String>) {
    // A lit arrow is cyan; the rest are white at 35% opacity.
    Text(glyph, color = if (dir in active) NeonColors.Cyan else Color.White.copy(alpha = 0.35f), fontSize = 16.sp, modifier = Modifier.padding(2.dp))
}
