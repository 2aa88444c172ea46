/*
 * Plays game audio on Android through two engines, addressed by caller-chosen channel names.
 * Bundled .m4a effects are loaded into a SoundPool at construction and played as one-shots, chains
 * or loops. playLooping and playUrlOnce play assets or URLs through MediaPlayer. SoundPool loads
 * finish asynchronously, so requests for samples not yet ready wait in pendingQueue and are
 * replayed from onPoolSampleLoaded on the main looper. Per-channel generation counters discard
 * downloads and decodes that finish after their channel was stopped or replaced, and some bundled
 * sounds also fire a vibration.
 */
package com.garsavik.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Native Android audio player.
 *
 * Short bundled sound effects are played through SoundPool; looping and URL-based sounds use MediaPlayer.
 */
class NativeSoundPlayer(private val context: Context) {
    /**
     * Generation counter for playUrlOnce: each request captures it at dispatch and drops its work
     * at later stages if it has changed. stopFloatUrlOnceExtras bumps it, which invalidates
     * in-flight one-shot loads on every channel, not only float channels.
     */
    private var urlOnceGen = 0

    /**
     * Logical sound name → SoundPool sample id. A name is present only if its asset opened and
     * SoundPool.load accepted it, so the play methods treat a missing key as a load that will
     * never happen and return without queueing.
     */
    private val soundIds = mutableMapOf<String, Int>()
    /** Pool sample id → logical sound name (load completes on SoundPool’s own thread). */
    private val poolSampleToLogical = mutableMapOf<Int, String>()
    /**
     * Names whose samples finished loading with status 0. Until a name appears here, play requests
     * for it are queued rather than played.
     */
    private val poolReadyIds = mutableSetOf<String>()
    /** Channel → last started stream id (for stop and pan updates). */
    private val streamIds = mutableMapOf<String, Int>()
    /**
     * Length in milliseconds of each bundled sound, read by a temporary MediaPlayer during init.
     * It sets the delay before the chained sound in playThen and in queued chains, with 1000 ms
     * used when it is missing.
     */
    private val soundDurations = mutableMapOf<String, Long>()

    /**
     * A play request held until its sample is loaded. The then* fields carry a playThen chain.
     * withHaptic says whether the vibration must still fire when the request is replayed; play
     * fires it at request time and queues false.
     */
    private data class PendingPoolPlay(
        val channel: String,
        val soundId: String,
        val pan: Float,
        val isLoop: Boolean,
        val thenSoundId: String?,
        val thenChannel: String?,
        val thenPan: Float?,
        val withHaptic: Boolean,
    )

    /**
     * Deferred requests in arrival order. stop(channel) removes those for that channel, and a
     * failed sample load removes those for that sound.
     */
    private val pendingQueue = mutableListOf<PendingPoolPlay>()

    /**
     * Channel → MediaPlayer created by playLooping. Its prepared listener starts the player only
     * if the player is still the entry here.
     */
    private val loopingPlayers = mutableMapOf<String, MediaPlayer>()
    /**
     * Last volume per looping channel, combined with the stored pan when either one changes.
     */
    private val loopingVolumes = mutableMapOf<String, Float>()
    /**
     * Last pan per looping channel, so setChannelVolume can reapply it alongside the new volume.
     */
    private val loopingPans = mutableMapOf<String, Float>()
    /**
     * Per-channel generation, bumped by stopLooping and by each remote .bin request. Background
     * downloads compare it with the value they captured to tell whether they were superseded.
     */
    private val loopingGen = mutableMapOf<String, Int>()
    /**
     * Channel → active one-shot MediaPlayer from playUrlOnce. Entries are removed when that player
     * completes or reports an error.
     */
    private val urlOncePlayers = mutableMapOf<String, MediaPlayer>()

    /**
     * Load callbacks, retries, chained starts and MediaPlayer setup are posted here so they run on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Haptic strength used for a sound. */
    private enum class HapticKind { Heavy, Medium, Light, Error }

    /**
     * Resolved once. API 31 and later go through VibratorManager, older releases use the
     * deprecated service lookup, and any exception leaves null so triggerHaptic does nothing.
     */
    private val vibrator: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(VibratorManager::class.java)
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Exception) {
        null
    }

    /** soundId -> haptic kind. */
    private val haptics: Map<String, HapticKind> = mapOf(
        "duns" to HapticKind.Heavy,
        "stekpanna" to HapticKind.Heavy,
        "ramlaNer" to HapticKind.Medium,
        "krossaGlas" to HapticKind.Medium,
        "dod" to HapticKind.Error,
        "ahh" to HapticKind.Light,
        "grodTraff" to HapticKind.Light,
    )

    /** All sound IDs bundled as .m4a in gamecore/assets/sounds/. */
    private val soundFiles = listOf(
        "drickaOl", "glghsh", "plask", "kissa", "ahh", "riksSpya",
        "krossaGlas", "nuDjavlar", "gaHemOchLas", "fornojtSton", "stekpanna", "studentadjavel",
        "stockholmMotala", "duns", "dod", "puss", "raaap", "ramlaNer",
        "grodTraff", "tobias", "kanskeHemmaDa", "vecklaUt",
        "hjalpHjalpHjalp", "nejLaggAv", "nejNejNej", "nejStickABrinn", "stickABrinn",
        "woow1", "woow2", "woow3", "wowHjalp",
        "jet", "pop", "halleuja", "skjutivag", "award", "award2",
    )

    /**
     * Built before init runs. It first deletes loop_*.m4a files left in the cache, then creates a
     * pool of at most 8 streams with game/sonification attributes. The load listener posts each
     * completion to mainHandler, so onPoolSampleLoaded and the pool bookkeeping run on the main
     * thread.
     */
    private val soundPool: SoundPool = run {
        // Delete leftover loop cache files.
        context.cacheDir.listFiles()
            ?.filter { it.name.startsWith("loop_") && it.name.endsWith(".m4a") }
            ?.forEach { it.delete() }

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(attrs)
            .build()
    }.also { pool ->
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            mainHandler.post { onPoolSampleLoaded(sampleId, status) }
        }
    }

    /**
     * Loads every name in soundFiles in list order. A failure for one name is logged and skipped,
     * which leaves it out of soundIds, so later play calls for it log and return.
     */
    init {
        for (soundId in soundFiles) {
            try {
                val path = "gamecore/assets/sounds/$soundId.m4a"
                val afd = context.assets.openFd(path)
                // Loaded at priority 1. The sample id is mapped in both directions so the
                // asynchronous load callback can turn it back into the logical name.
                val sampleId = soundPool.load(afd, 1)
                soundIds[soundId] = sampleId
                poolSampleToLogical[sampleId] = soundId
                // MediaPlayer for estimated duration used by `playThen`.
                try {
                    // The same descriptor range feeds a throwaway MediaPlayer only to read the
                    // duration. A failure here loses only the duration, and chained sounds then
                    // wait 1000 ms.
                    val mp = MediaPlayer()
                    mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    mp.prepare()
                    soundDurations[soundId] = mp.duration.toLong()
                    mp.release()
                } catch (_: Exception) { }
                // Closed only after both SoundPool.load and the duration probe have read from it.
                afd.close()
            } catch (e: Exception) {
                Log.w("NativeSoundPlayer", "Failed to load sound: $soundId", e)
            }
        }
    }

    /**
     * Runs on the main thread through the load listener, and unknown sample ids are ignored. A
     * non-zero status means the sample will never be ready, so its queued requests are dropped
     * instead of waiting forever. On success the name is marked ready and the queue is replayed.
     */
    private fun onPoolSampleLoaded(sampleId: Int, status: Int) {
        val soundId = poolSampleToLogical[sampleId] ?: return
        if (status != 0) {
            Log.w("NativeSoundPlayer", "SoundPool load failed: $soundId status=$status")
            pendingQueue.removeAll { it.soundId == soundId }
            return
        }
        poolReadyIds.add(soundId)
        flushPendingQueue()
    }

    /**
     * Walks the queue with a manual index because removeAt shifts later items down, and i advances
     * only past items still waiting. Example: for [a not ready, b ready, c ready], a is skipped
     * with i = 1, then b is removed and played, which moves c to index 1, where it is handled next
     * without incrementing.
     */
    private fun flushPendingQueue() {
        var i = 0
        while (i < pendingQueue.size) {
            val p = pendingQueue[i]
            if (!poolReadyIds.contains(p.soundId)) {
                i++
                continue
            }
            val item = pendingQueue.removeAt(i)
            if (item.isLoop) {
                doPlayLoopingSoundId(item.soundId, item.channel, item.pan)
            } else {
                doPlayOneShot(item.soundId, item.channel, item.pan)
            }
            // Only requests queued by playThen carry withHaptic; play already vibrated when it
            // queued.
            if (item.withHaptic) triggerHaptic(item.soundId)
            val nextId = item.thenSoundId
            val nextChannel = item.thenChannel
            if (nextId != null && nextChannel != null) {
                // The chain delay is measured from now, when the first sound actually starts, not
                // from the original request.
                val ms = soundDurations[item.soundId] ?: 1000L
                val nextPan = item.thenPan ?: 0f
                // The chained start goes through play, so it stops thenChannel, queues again if
                // its own sample is not ready, and fires its own vibration.
                mainHandler.postDelayed({ play(nextId, nextChannel, nextPan) }, ms)
            }
        }
    }

    /**
     * Plays a loaded sample once at priority 1 and normal rate. Pan becomes per-side volume with
     * the near side at full: pan 0.5 gives left 0.5 and right 1, pan -0.25 gives left 1 and right
     * 0.75, and pan 0 gives 1 and 1. Out-of-range values clamp, so pan 2 gives left 0. A stream id
     * of 0 means the pool did not start it, so it retries once after 50 ms and then logs an error.
     */
    private fun doPlayOneShot(soundId: String, channel: String, pan: Float, isRetry: Boolean = false) {
        val poolId = soundIds[soundId] ?: return
        val left = if (pan < 0f) 1f else (1f - pan).coerceIn(0f, 1f)
        val right = if (pan > 0f) 1f else (1f + pan).coerceIn(0f, 1f)
        val streamId = soundPool.play(poolId, left, right, 1, 0, 1f)
        if (streamId != 0) {
            // Stored so stop and setChannelPan can reach this stream. A later play on the same
            // channel overwrites the entry.
            streamIds[channel] = streamId
        } else if (!isRetry) {
            Log.w("NativeSoundPlayer", "SoundPool.play returned 0 for $soundId channel=$channel, retrying once")
            mainHandler.postDelayed({ doPlayOneShot(soundId, channel, pan, isRetry = true) }, 50)
        } else {
            Log.e("NativeSoundPlayer", "SoundPool.play still 0 after retry for $soundId channel=$channel")
        }
    }

    /**
     * Same pan mapping and single 50 ms retry as doPlayOneShot, but with loop count -1, so the
     * stream repeats until stopped through the id stored in streamIds.
     */
    private fun doPlayLoopingSoundId(soundId: String, channel: String, pan: Float, isRetry: Boolean = false) {
        val poolId = soundIds[soundId] ?: return
        val left = if (pan < 0f) 1f else (1f - pan).coerceIn(0f, 1f)
        val right = if (pan > 0f) 1f else (1f + pan).coerceIn(0f, 1f)
        val streamId = soundPool.play(poolId, left, right, 1, -1, 1f)
        if (streamId != 0) {
            streamIds[channel] = streamId
        } else if (!isRetry) {
            Log.w("NativeSoundPlayer", "SoundPool.play(loop) returned 0 for $soundId channel=$channel, retrying once")
            mainHandler.postDelayed({ doPlayLoopingSoundId(soundId, channel, pan, isRetry = true) }, 50)
        } else {
            Log.e("NativeSoundPlayer", "SoundPool.play(loop) still 0 after retry for $soundId channel=$channel")
        }
    }

    /**
     * Play a bundled sound effect with optional stereo panning.
     * Stops any existing sound on the same channel first.
     *
     * @param soundId Asset name without extension (e.g. "plask")
     * @param channel Audio channel — one sound at a time per channel
     * @param pan -1.0 = full left, 0 = center, 1.0 = full right
     */
    fun play(soundId: String, channel: String, pan: Float) {
        // Clears the channel first, including its pool stream, any looping MediaPlayer and queued
        // requests, so only the new sound remains on it.
        stop(channel)
        // A missing sample id means the asset failed during init. Nothing is queued because it
        // could never become ready.
        if (soundIds[soundId] == null) {
            Log.w("NativeSoundPlayer", "No SoundPool sample for soundId=$soundId (asset load failed?)")
            return
        }
        // The sample is still loading, so the request waits in pendingQueue and is replayed by
        // flushPendingQueue; a later stop on this channel cancels it.
        if (!poolReadyIds.contains(soundId)) {
            pendingQueue.add(
                PendingPoolPlay(
                    channel = channel,
                    soundId = soundId,
                    pan = pan,
                    isLoop = false,
                    thenSoundId = null,
                    thenChannel = null,
                    thenPan = null,
                    withHaptic = false,
                ),
            )
            // Haptics fire at request time, once, even when the sound itself is deferred until its
            // sample is ready.
            triggerHaptic(soundId)
            return
        }
        // Ready samples play immediately and the mapped vibration, if any, fires alongside.
        doPlayOneShot(soundId, channel, pan)
        triggerHaptic(soundId)
    }

    /**
     * Play a bundled sound, then start a second sound on another channel once the
     * first one's estimated duration (1 s if unknown) has passed.
     *
     * @param soundId     First sound id
     * @param channel     Channel for the first sound
     * @param pan         Stereo pan for the first sound
     * @param thenSoundId Sound id to play after [soundId] finishes
     * @param thenChannel Channel for the chained sound
     * @param thenPan     Stereo pan for the chained sound
     */
    fun playThen(
        soundId: String,
        channel: String,
        pan: Float,
        thenSoundId: String,
        thenChannel: String,
        thenPan: Float,
    ) {
        // Only the first channel is stopped here; thenChannel is stopped later by play, when the
        // chained sound starts.
        stop(channel)
        if (soundIds[soundId] == null) {
            Log.w("NativeSoundPlayer", "No SoundPool sample for playThen first soundId=$soundId")
            return
        }
        // Queued with the chain and withHaptic = true, so flushPendingQueue vibrates and schedules
        // the second sound only once the first really starts.
        if (!poolReadyIds.contains(soundId)) {
            pendingQueue.add(
                PendingPoolPlay(
                    channel = channel,
                    soundId = soundId,
                    pan = pan,
                    isLoop = false,
                    thenSoundId = thenSoundId,
                    thenChannel = thenChannel,
                    thenPan = thenPan,
                    withHaptic = true,
                ),
            )
            return
        }
        doPlayOneShot(soundId, channel, pan)
        triggerHaptic(soundId)
        // Approximate the chained start using the previously estimated duration.
        val ms = soundDurations[soundId] ?: 1000L
        // The delayed start is not linked to channel state, so stop(channel) does not cancel an
        // already scheduled chained sound.
        mainHandler.postDelayed({ play(thenSoundId, thenChannel, thenPan) }, ms)
    }

    /**
     * Loops a bundled pool sample on the channel without haptics, deferring it like play while the
     * sample is still loading.
     */
    fun playLoopingSoundId(soundId: String, channel: String, pan: Float) {
        stop(channel)
        if (soundIds[soundId] == null) {
            Log.w("NativeSoundPlayer", "No SoundPool sample for playLoopingSoundId=$soundId")
            return
        }
        if (!poolReadyIds.contains(soundId)) {
            pendingQueue.add(
                PendingPoolPlay(
                    channel = channel,
                    soundId = soundId,
                    pan = pan,
                    isLoop = true,
                    thenSoundId = null,
                    thenChannel = null,
                    thenPan = null,
                    withHaptic = false,
                ),
            )
            return
        }
        doPlayLoopingSoundId(soundId, channel, pan)
    }

    /**
     * Stop whatever is playing on the given channel.
     */
    fun stop(channel: String) {
        // Queued requests are removed first so a sample that finishes loading later cannot restart
        // the channel. Then the pool stream is stopped, then any looping MediaPlayer; one-shot
        // players in urlOncePlayers are not touched.
        pendingQueue.removeAll { it.channel == channel }
        streamIds.remove(channel)?.let { soundPool.stop(it) }
        stopLooping(channel)
    }

    /**
     * Play a looping background sound from an asset path or URL, with volume and pan control
     * applied directly to the MediaPlayer.
     *
     * @param url     Bundled asset path / WebView asset URL, or a remote URL
     * @param channel Channel key
     * @param pan     Stereo pan -1.0 … 1.0 (applied alongside volume)
     * @param volume  0.0 … 1.0
     */
    fun playLooping(url: String, channel: String, pan: Float, volume: Float) {
        // Everything runs in a post to the main looper, so the call returns at once and successive
        // calls are applied in order.
        mainHandler.post {
            try {
                // Also bumps the channel generation, so a download started by an earlier request
                // on this channel will drop its result.
                stopLooping(channel)

                // Anything after '?' is dropped before classification, so a .bin URL with a query
                // string is still treated as .bin.
                val normalized = url.trim().substringBefore('?')
                // http(s) URLs on the WebView asset host count as bundled and are read through the
                // AssetManager below instead of over the network.
                val isAbsoluteRemote =
                    (normalized.startsWith("http://", ignoreCase = true) ||
                        normalized.startsWith("https://", ignoreCase = true)) &&
                        !normalized.contains("appassets.androidplatform.net/assets/", ignoreCase = true)

                if (isAbsoluteRemote) {
                    val remoteUrl = normalized
                    // Remote .bin files are downloaded on a worker thread, each byte is XORed with
                    // 0x5A, and the result is written to a per-channel cache file and played from
                    // there. Other remote URLs are streamed by MediaPlayer directly.
                    if (remoteUrl.endsWith(".bin", ignoreCase = true)) {
                        Log.d("NativeSoundPlayer", "playLooping remote .bin: $remoteUrl on channel $channel")
                        // stopLooping has already bumped the generation once. This second bump
                        // marks this download as the current one, and stopLooping or a newer
                        // request bumps it again to invalidate it.
                        val myGen = (loopingGen[channel] ?: 0) + 1
                        loopingGen[channel] = myGen
                        Thread {
                            var decoded: ByteArray? = null
                            // Up to three attempts, with 400 ms and then 800 ms pauses between
                            // them. A failure after the channel was superseded ends the thread
                            // without retrying.
                            for (attempt in 1..3) {
                                try {
                                    decoded = URL(remoteUrl).readBytes()
                                    break
                                } catch (e: Exception) {
                                    if (loopingGen[channel] != myGen) return@Thread
                                    Log.w("NativeSoundPlayer", "playLooping .bin attempt $attempt failed, retrying: $remoteUrl", e)
                                    if (attempt < 3) Thread.sleep(attempt * 400L)
                                }
                            }
                            // decoded is still null only if all three attempts threw.
                            val rawBytes = decoded ?: run {
                                Log.e("NativeSoundPlayer", "playLooping .bin download failed after 3 attempts: $url")
                                return@Thread
                            }
                            val xorBytes = ByteArray(rawBytes.size) { i -> (rawBytes[i].toInt() xor 0x5A).toByte() }
                            // One cache file per channel, so a newer download on the same channel
                            // overwrites it. release and the next construction delete loop_ files.
                            val cachedFile = File(context.cacheDir, "loop_${channel}_remote.m4a")
                            cachedFile.writeBytes(xorBytes)
                            mainHandler.post {
                                // Rechecked on the main thread because stopLooping or a newer
                                // request may have run while the download was in progress.
                                if (loopingGen[channel] != myGen) return@post
                                val player = MediaPlayer()
                                player.setDataSource(cachedFile.absolutePath)
                                player.isLooping = true
                                player.setOnPreparedListener {
                                    // prepareAsync can finish after the channel was stopped or
                                    // replaced. Only the player still registered for the channel
                                    // starts, and any other player is released.
                                    if (loopingPlayers[channel] == player) {
                                        applyVolumePan(player, volume, pan)
                                        player.start()
                                    } else {
                                        player.release()
                                    }
                                }
                                player.setOnErrorListener { _, what, extra ->
                                    Log.e("NativeSoundPlayer", "MediaPlayer .bin error: what=$what extra=$extra url=$remoteUrl")
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not go on to call a completion listener.
                                    true
                                }
                                player.prepareAsync()
                                // Registered right after prepareAsync in the same main-thread
                                // task; the prepared callback arrives later, so the identity check
                                // above sees this entry.
                                loopingPlayers[channel] = player
                                loopingVolumes[channel] = volume
                                loopingPans[channel] = pan
                            }
                        }.start()
                        return@post
                    }
                    Log.d("NativeSoundPlayer", "playLooping remote: $remoteUrl on channel $channel")
                    // Non-.bin remote URLs are streamed by MediaPlayer, with the same identity
                    // check in the prepared listener.
                    val player = MediaPlayer()
                    player.setDataSource(context, Uri.parse(remoteUrl))
                    player.isLooping = true
                    player.setOnPreparedListener {
                        if (loopingPlayers[channel] == player) {
                            applyVolumePan(player, volume, pan)
                            player.start()
                        } else {
                            player.release()
                        }
                    }
                    player.setOnErrorListener { _, what, extra ->
                        Log.e("NativeSoundPlayer", "MediaPlayer remote error: what=$what extra=$extra url=$remoteUrl")
                        true
                    }
                    player.prepareAsync()
                    loopingPlayers[channel] = player
                    loopingVolumes[channel] = volume
                    loopingPans[channel] = pan
                    return@post
                }

                val assetPath = urlToBundledAssetPath(url)
                Log.d("NativeSoundPlayer", "playLooping asset: $assetPath on channel $channel (from $url)")
                // Cache file name reused per channel, so each call on the channel overwrites the
                // previous contents.
                val cachedFile = File(context.cacheDir, "loop_${channel}.m4a")

                // Reads the whole asset into memory on the main thread. .bin assets are XORed with
                // 0x5A byte by byte, and other assets are used unchanged.
                val rawBytes = context.assets.open(assetPath).use { it.readBytes() }
                val outputBytes: ByteArray = if (assetPath.endsWith(".bin", ignoreCase = true)) {
                    ByteArray(rawBytes.size) { i -> (rawBytes[i].toInt() xor 0x5A).toByte() }
                } else {
                    rawBytes
                }

                // Written completely before MediaPlayer is pointed at the path.
                FileOutputStream(cachedFile).use { it.write(outputBytes) }

                val player = MediaPlayer()
                player.setDataSource(cachedFile.absolutePath)
                player.isLooping = true
                player.setOnPreparedListener {
                    // Guard: only start if this channel was not stopped/replaced in the meantime.
                    if (loopingPlayers[channel] == player) {
                        applyVolumePan(player, volume, pan)
                        player.start()
                    } else {
                        player.release()
                    }
                }
                player.setOnErrorListener { _, what, extra ->
                    Log.e("NativeSoundPlayer", "MediaPlayer error: what=$what extra=$extra")
                    true
                }
                player.prepareAsync()
                loopingPlayers[channel] = player
                loopingVolumes[channel] = volume
                loopingPans[channel] = pan
            } catch (e: Exception) {
                // A missing asset, an IO error or a setDataSource failure is logged. stopLooping
                // has already run by then, so the channel is left silent with no player
                // registered.
                Log.e("NativeSoundPlayer", "playLooping failed: $url", e)
            }
        }
    }

    /** Releases one-shot players on float channels and invalidates one-shot loads still in flight. */
    fun stopFloatUrlOnceExtras() {
        // Posted, so it takes effect after playUrlOnce calls made before it. The generation bump
        // affects loads on all channels, while only players on float-prefixed channels are
        // released.
        mainHandler.post {
            urlOnceGen++
            for (ch in urlOncePlayers.keys.filter { isFloatUrlOnceChannel(it) }) {
                // filter builds a separate list of keys first, so removing entries inside the loop
                // does not disturb iteration.
                urlOncePlayers.remove(ch)?.run { try { release() } catch (_: Exception) {} }
            }
        }
    }

    /**
     * Channels with any of these three prefixes count as float one-shot channels for
     * stopFloatUrlOnceExtras.
     */
    private fun isFloatUrlOnceChannel(ch: String): Boolean =
        ch.startsWith("float_extra_") || ch.startsWith("float_tl_") || ch.startsWith("float_fx_")

    /**
     * One-shot MediaPlayer for a bundled asset or URL on the given [channel].
     * [urlOnceGen] ensures in-flight loads are dropped after [stopFloatUrlOnceExtras].
     */
    @Suppress("NAME_SHADOWING")
    fun playUrlOnce(url: String, channel: String, pan: Float, volume: Float) {
        // The generation is captured when the post runs, and each later stage compares it with
        // urlOnceGen before continuing.
        mainHandler.post {
            val myGen = urlOnceGen
            try {
                val normalized = url.trim().substringBefore('?')
                val isAbsoluteRemote =
                    (normalized.startsWith("http://", ignoreCase = true) ||
                        normalized.startsWith("https://", ignoreCase = true)) &&
                        !normalized.contains("appassets.androidplatform.net/assets/", ignoreCase = true)

                // Bundled assets are read and decoded on a worker thread, written to a temporary
                // file, and then played on the main thread. The temporary file is deleted on
                // completion, on error, or when the generation changed before playback was set up.
                if (!isAbsoluteRemote) {
                    val assetPath = urlToBundledAssetPath(url)
                    Thread {
                        if (myGen != urlOnceGen) return@Thread
                        try {
                            val rawBytes = context.assets.open(assetPath).use { it.readBytes() }
                            val outputBytes: ByteArray = if (assetPath.endsWith(".bin", ignoreCase = true)) {
                                ByteArray(rawBytes.size) { i -> (rawBytes[i].toInt() xor 0x5A).toByte() }
                            } else {
                                rawBytes
                            }
                            // The timestamp in the name keeps overlapping one-shots on the same
                            // channel in separate files.
                            val tmp =
                                File(context.cacheDir, "once_${channel.hashCode()}_${System.currentTimeMillis()}.m4a")
                            tmp.writeBytes(outputBytes)
                            mainHandler.post {
                                if (myGen != urlOnceGen) {
                                    tmp.delete()
                                    return@post
                                }
                                try {
                                    val player = MediaPlayer()
                                    player.setDataSource(tmp.absolutePath)
                                    player.isLooping = false
                                    player.setOnPreparedListener {
                                        applyVolumePan(player, volume, pan)
                                        player.start()
                                    }
                                    // On a normal finish the player leaves the map, is released,
                                    // and its temporary file is deleted.
                                    player.setOnCompletionListener {
                                        urlOncePlayers.remove(channel)
                                        try { player.release() } catch (_: Exception) {}
                                        try { tmp.delete() } catch (_: Exception) {}
                                    }
                                    player.setOnErrorListener { _, what, extra ->
                                        urlOncePlayers.remove(channel)
                                        Log.e("NativeSoundPlayer", "playUrlOnce bundled error: what=$what extra=$extra")
                                        try { tmp.delete() } catch (_: Exception) {}
                                        true
                                    }
                                    player.prepareAsync()
                                    urlOncePlayers[channel] = player
                                } catch (e: Exception) {
                                    Log.e("NativeSoundPlayer", "playUrlOnce bundled MediaPlayer: $assetPath", e)
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("NativeSoundPlayer", "playUrlOnce bundled asset open failed: $assetPath", e)
                        }
                    }.start()
                    return@post
                }

                val absUrl = normalized
                if (myGen != urlOnceGen) return@post

                // Non-.bin remote URLs are streamed directly. .bin URLs are downloaded, XORed with
                // 0x5A and cached, as in playLooping.
                val dl = absUrl.endsWith(".bin", ignoreCase = true)
                if (!dl) {
                    if (myGen != urlOnceGen) return@post
                    val player = MediaPlayer()
                    player.setDataSource(context, Uri.parse(absUrl))
                    player.isLooping = false
                    player.setOnPreparedListener {
                        // Rechecks the generation once buffering is done, so a stop during
                        // preparation keeps the sound silent.
                        if (myGen != urlOnceGen) return@setOnPreparedListener
                        applyVolumePan(player, volume, pan)
                        player.start()
                    }
                    player.setOnCompletionListener {
                        urlOncePlayers.remove(channel)
                        try { player.release() } catch (_: Exception) {}
                    }
                    player.setOnErrorListener { _, what, extra ->
                        urlOncePlayers.remove(channel)
                        Log.e("NativeSoundPlayer", "playUrlOnce error: what=$what extra=$extra url=$absUrl")
                        try { player.release() } catch (_: Exception) {}
                        true
                    }
                    player.prepareAsync()
                    urlOncePlayers[channel] = player
                    return@post
                }

                // Three download attempts with 400 ms and 800 ms pauses. The generation is checked
                // only after the bytes arrive, before anything is written.
                Thread {
                    var decoded: ByteArray? = null
                    for (attempt in 1..3) {
                        try {
                            decoded = URL(absUrl).readBytes()
                            break
                        } catch (e: Exception) {
                            Log.w("NativeSoundPlayer", "playUrlOnce .bin attempt $attempt: $absUrl", e)
                            if (attempt < 3) Thread.sleep(attempt * 400L)
                        }
                    }
                    val rawBytes = decoded ?: run {
                        Log.e("NativeSoundPlayer", "playUrlOnce .bin download failed: $url")
                        return@Thread
                    }
                    if (myGen != urlOnceGen) return@Thread
                    val xorBytes = ByteArray(rawBytes.size) { i -> (rawBytes[i].toInt() xor 0x5A).toByte() }
                    val tmp =
                        File(context.cacheDir, "once_${channel.hashCode()}_${System.currentTimeMillis()}.m4a")
                    tmp.writeBytes(xorBytes)
                    // Setup returns to the main thread. If the generation moved during the write,
                    // the temporary file is deleted and nothing plays.
                    mainHandler.post {
                        if (myGen != urlOnceGen) {
                            try {
                                tmp.delete()
                            } catch (_: Exception) {}
                            return@post
                        }
                        try {
                            val player = MediaPlayer()
                            player.setDataSource(tmp.absolutePath)
                            player.isLooping = false
                            player.setOnPreparedListener {
                                if (myGen != urlOnceGen) {
                                    return@setOnPreparedListener
                                }
                                applyVolumePan(player, volume, pan)
                                player.start()
                            }
                            player.setOnCompletionListener {
                                urlOncePlayers.remove(channel)
                                try {
                                    player.release()
                                } catch (_: Exception) {}
                                try {
                                    tmp.delete()
                                } catch (_: Exception) {}
                            }
                            player.setOnErrorListener { _, what, extra ->
                                urlOncePlayers.remove(channel)
                                Log.e("NativeSoundPlayer", "playUrlOnce .bin error: what=$what extra=$extra")
                                try {
                                    player.release()
                                } catch (_: Exception) {}
                                try {
                                    tmp.delete()
                                } catch (_: Exception) {}
                                true
                            }
                            player.prepareAsync()
                            urlOncePlayers[channel] = player
                        } catch (e: Exception) {
                            Log.e("NativeSoundPlayer", "playUrlOnce .bin MediaPlayer", e)
                        }
                    }
                }.start()
            } catch (e: Exception) {
                Log.e("NativeSoundPlayer", "playUrlOnce failed: $url", e)
            }
        }
    }

    /** Maps JS `./assets/…`, `game://localhost/…` or WebView asset URL → path for the AssetManager. */
    private fun urlToBundledAssetPath(url: String): String {
        val stripped = url.trim().substringBefore('?')
        return when {
            stripped.startsWith("game://localhost/") ->
                stripped.removePrefix("game://localhost/")
            stripped.startsWith("https://appassets.androidplatform.net/assets/") ->
                stripped.removePrefix("https://appassets.androidplatform.net/assets/")
            stripped.startsWith("http://appassets.androidplatform.net/assets/") ->
                stripped.removePrefix("http://appassets.androidplatform.net/assets/")
            stripped.startsWith("./") -> stripped.removePrefix("./")
            else -> stripped
        }
    }

    /**
     * One-shot bundled sound via SoundPool, without haptics.
     */
    fun playOnceSoundId(soundId: String, channel: String, pan: Float) {
        // Same flow as play, including deferral while loading, but with no vibration at request
        // time or on replay.
        stop(channel)
        if (soundIds[soundId] == null) {
            Log.w("NativeSoundPlayer", "No SoundPool sample for playOnceSoundId=$soundId")
            return
        }
        if (!poolReadyIds.contains(soundId)) {
            pendingQueue.add(
                PendingPoolPlay(
                    channel = channel,
                    soundId = soundId,
                    pan = pan,
                    isLoop = false,
                    thenSoundId = null,
                    thenChannel = null,
                    thenPan = null,
                    withHaptic = false,
                ),
            )
            return
        }
        doPlayOneShot(soundId, channel, pan)
    }

    /**
     * Stop whatever is looping on the given channel.
     */
    fun stopLooping(channel: String) {
        // Bump the generation so any in-flight download callback is discarded.
        loopingGen[channel] = (loopingGen[channel] ?: 0) + 1
        // The player is released whether or not it was playing. Exceptions from stop or release
        // are logged so the map entries below are still removed.
        loopingPlayers[channel]?.let { player ->
            try {
                if (player.isPlaying) player.stop()
                player.release()
            } catch (e: Exception) {
                Log.w("NativeSoundPlayer", "Error stopping loop: $channel", e)
            }
        }
        loopingPlayers.remove(channel)
        loopingVolumes.remove(channel)
        loopingPans.remove(channel)
    }

    /** Set the volume of a looping channel (for ducking). */
    fun setChannelVolume(channel: String, volume: Float) {
        // Stored even when no loop player exists. playLooping overwrites it when it registers a
        // player, so an early value matters only to a later setChannelPan. Example: volume 0.5
        // with pan 0.5 gives left 0.25 and right 0.5.
        loopingVolumes[channel] = volume
        loopingPlayers[channel]?.let { player ->
            val pan = loopingPans[channel] ?: 0f
            applyVolumePan(player, volume, pan)
        }
    }

    /** Update stereo pan on a channel that is currently active. */
    fun setChannelPan(channel: String, pan: Float) {
        // Updates the looping MediaPlayer with its remembered volume, defaulting to 1, and also
        // any pool stream on the channel.
        loopingPans[channel] = pan
        loopingPlayers[channel]?.let { player ->
            val vol = loopingVolumes[channel] ?: 1f
            applyVolumePan(player, vol, pan)
        }
        // Pool streams get pan-only side volumes, using the same mapping as doPlayOneShot, with no
        // channel volume factor.
        streamIds[channel]?.let { streamId ->
            val left = if (pan < 0f) 1f else (1f - pan).coerceIn(0f, 1f)
            val right = if (pan > 0f) 1f else (1f + pan).coerceIn(0f, 1f)
            soundPool.setVolume(streamId, left, right)
        }
    }

    /**
     * The side factor from pan is multiplied by the overall volume. For volume 0.8 and pan -0.5,
     * left is 0.8 × 1 = 0.8 and right is 0.8 × 0.5 = 0.4.
     */
    private fun applyVolumePan(player: MediaPlayer, volume: Float, pan: Float) {
        val left = if (pan < 0f) 1f else (1f - pan).coerceIn(0f, 1f)
        val right = if (pan > 0f) 1f else (1f + pan).coerceIn(0f, 1f)
        player.setVolume(volume * left, volume * right)
    }

    /**
     * Clears the queue so no deferred play is replayed, releases the pool, stops every loop
     * through stopLooping so the generations are bumped, and releases the one-shot players. It
     * then deletes the loop_ and once_ cache files.
     */
    fun release() {
        pendingQueue.clear()
        soundPool.release()
        // toList copies the keys because stopLooping removes entries from loopingPlayers while the
        // loop runs.
        for (ch in loopingPlayers.keys.toList()) {
            stopLooping(ch)
        }
        for (player in urlOncePlayers.values) {
            try { player.release() } catch (_: Exception) {}
        }
        urlOncePlayers.clear()
        // Delete all extracted temp files for looping and one-shot channels.
        context.cacheDir.listFiles()
            ?.filter { (it.name.startsWith("loop_") || it.name.startsWith("once_")) && it.name.endsWith(".m4a") }
            ?.forEach { it.delete() }
    }

    /**
     * Only names listed in haptics vibrate, and nothing happens without a vibrator. Exceptions
     * from the vibration call are logged and never reach the caller.
     */
    private fun triggerHaptic(soundId: String) {
        val kind = haptics[soundId] ?: return
        val vib = vibrator ?: return
        try {
            if (!vib.hasVibrator()) return
        } catch (_: Exception) {
            // Ignored; the vibration is still attempted.
        }
        try {
            // API 29 and later use platform predefined effects chosen by strength.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val predefinedId = when (kind) {
                    HapticKind.Heavy -> VibrationEffect.EFFECT_HEAVY_CLICK
                    HapticKind.Medium -> VibrationEffect.EFFECT_CLICK
                    HapticKind.Light -> VibrationEffect.EFFECT_TICK
                    HapticKind.Error -> VibrationEffect.EFFECT_DOUBLE_CLICK
                }
                val effect = VibrationEffect.createPredefined(predefinedId)
                vib.vibrate(effect)
            } else {
                // Fallback pairs are milliseconds and amplitude on the 1–255 scale; Error is the
                // longest at 60 ms.
                val (ms, amp) = when (kind) {
                    HapticKind.Heavy -> 35L to 255
                    HapticKind.Medium -> 25L to 180
                    HapticKind.Light -> 15L to 120
                    HapticKind.Error -> 60L to 255
                }
                @Suppress("DEPRECATION")
                vib.vibrate(VibrationEffect.createOneShot(ms, amp))
            }
        } catch (e: Exception) {
            Log.w("NativeSoundPlayer", "Haptic failed for soundId=$soundId", e)
        }
    }
}
