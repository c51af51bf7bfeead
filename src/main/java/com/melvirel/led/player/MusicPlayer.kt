/*
 * Plays one bundled track at a time and drives lighting sends through SceneDispatcher as playback
 * moves on: it sends the track's initial mode on start, switches to rhythm once at a progress
 * point, and sends normal on completion. All MediaPlayer and focus callbacks are posted to one
 * main-thread Handler, which also runs a 500 ms progress ticker. A sendGeneration counter is
 * captured by every send callback. releasePlayer and each new start bump it, so results from an
 * earlier playback are dropped before they reach the Listener. Audio focus is requested on start
 * and abandoned on every release path.
 */
package com.melvirel.led.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.melvirel.led.R
import com.melvirel.led.ble.BleManager
import com.melvirel.led.ble.SceneDispatcher
import java.io.File
import java.io.FileOutputStream

/**
 * 音效播放器。
 *
 * 核心职责：
 *  - 持有 [MediaPlayer]，在主线程上调度播放进度。
 *  - 基于播放进度（2:30 = 150000ms）触发「Carnival」自动切律动；
 *    播完（completion）自动发送 NORMAL 平时模式。
 *  - 音频焦点：播放时请求焦点，短暂失去时暂停，永久失去时停播。
 *
 * 状态只经 [Listener] 回调给 UI：不要持有长生命周期 View/控件。
 */
class MusicPlayer(
    private val context: Context,
    private val dispatcher: SceneDispatcher,
) {

    /** 播放状态，供 UI 同步显示。 */
    enum class State { IDLE, PLAYING, STOPPED, COMPLETED, ERROR }

    /** 曲目元数据：资源、初始发送模式、按进度切律动的时间点、状态文案后缀。 */
    enum class Track(
        val label: String,
        val resId: Int,
        val initialMode: Mode,
        val switchAtMs: Int? = null,
        val statusSuffix: String = "",
    ) {
        /**
         * switchAtMs works out to 2*60000+30000 = 150000 ms.
         */
        CARNIVAL(
            label = "Carnival",
            resId = R.raw.carnival,
            initialMode = Mode.NORMAL,
            switchAtMs = 2 * 60_000 + 30_000,
            statusSuffix = " · 2:30 自动切律动",
        ),
        /**
         * With no switchAtMs, the ticker never sends a timed switch, so rhythm is sent only once,
         * at start.
         */
        FOUND_KEY(
            label = "Found Key",
            resId = R.raw.found_key,
            initialMode = Mode.RHYTHM,
            statusSuffix = " · 律动模式",
        ),
    }

    /** 发送模式。 */
    enum class Mode { NORMAL, RHYTHM }

    interface Listener {
        fun onStateChanged(state: State, track: Track?)
        /** 进度回调，播放中约每 500ms 一次。 */
        fun onProgress(track: Track, positionMs: Int, durationMs: Int)
        /** 播放链路内部自动发送（切律 / 平时）的状态与结果回传。 */
        fun onAutoSendStatus(mac: String, status: BleManager.Status)
        fun onAutoSendResult(label: String, results: List<BleManager.Result>)
    }

    /**
     * Every posted callback and the ticker run on this main-looper handler, so the mutable fields
     * below are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        onAudioFocusChange(change)
    }

    private var player: MediaPlayer? = null
    private var currentTrack: Track? = null
    private var state: State = State.IDLE
    private var listener: Listener? = null
    /** 按进度切律是否已触发；重置于 [start]。 */
    private var timedSwitchDone = false
    /** 焦点短暂丢失（暂停）时记录，恢复后自动续播。 */
    private var pausedForFocus = false
    /** 发送世代号，每次新发送或释放播放器时递增；用于丢弃过期的自动发送回调。 */
    private var sendGeneration = 0
    /** 当前焦点请求句柄（API 26+）。 */
    private var focusRequest: Any? = null

    /**
     * Stops itself by returning without reposting once the player is gone or state leaves PLAYING.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val mp = player ?: return
            val track = currentTrack ?: return
            if (state != State.PLAYING) return
            // Reads are wrapped because MediaPlayer can throw in invalid states, and 0 is reported
            // instead.
            val pos = runCatching { mp.currentPosition }.getOrDefault(0)
            val dur = runCatching { mp.duration }.getOrDefault(0)
            listener?.onProgress(track, pos, dur)
            val switchAt = track.switchAtMs
            // For example, with CARNIVAL a tick at 150200 ms passes the 150000 check. The switch
            // fires once, tagged with the current generation, so a later stop voids its callbacks.
            if (switchAt != null && !timedSwitchDone && pos >= switchAt) {
                timedSwitchDone = true
                autoSendRhythm(sendGeneration)
            }
            handler.postDelayed(this, TICK_MS)
        }
    }

    /**
     * Replays the current state and progress right away, so a newly attached UI syncs without
     * waiting for the next tick.
     */
    fun attachListener(l: Listener) {
        listener = l
        l.onStateChanged(state, currentTrack)
        val track = currentTrack
        val mp = player
        if (mp != null && track != null) {
            runCatching {
                l.onProgress(track, mp.currentPosition, mp.duration)
            }
        }
    }

    fun detachListener(l: Listener) {
        // Identity check, so a stale listener detaching late cannot clear a newer one.
        if (listener === l) listener = null
    }

    // --- 播放控制 ---

    /** 重置状态、构建播放器并播放，首发 [Track.initialMode] 对应发送。 */
    fun start(track: Track) {
        // Tears down any previous player silently, bumping the generation so the old track's
        // pending send callbacks are ignored.
        releasePlayer(State.IDLE, notify = false)
        currentTrack = track
        // A track that starts in rhythm mode counts as already switched, so the ticker never
        // re-sends rhythm.
        timedSwitchDone = track.initialMode == Mode.RHYTHM
        pausedForFocus = false
        requestFocus()
        val mp = try {
            createPlayer(track)
        } catch (e: Throwable) {
            // The player was never assigned, so focus must be abandoned here; releasePlayer is not
            // on this path.
            abandonFocus()
            state = State.ERROR
            notifyState()
            return
        }
        player = mp
        state = State.PLAYING
        try {
            mp.start()
        } catch (e: Throwable) {
            // releasePlayer abandons focus, clears the player and notifies ERROR.
            releasePlayer(State.ERROR)
            return
        }
        notifyState()
        // Removing before posting keeps a single ticker loop running.
        handler.removeCallbacks(ticker)
        handler.post(ticker) // 立即刷新一次进度
        // Bumped after releasePlayer's own increment; the timed rhythm switch reuses this same
        // value, so both sends report back.
        sendGeneration++
        val gen = sendGeneration
        when (track.initialMode) {
            Mode.NORMAL -> dispatcher.sendNormal(
                onStatus = { mac, status -> if (gen == sendGeneration) notifyAutoStatus(mac, status) },
                onResult = { results -> if (gen == sendGeneration) notifyAutoResult("平时", results) },
            )
            Mode.RHYTHM -> dispatcher.sendRhythm(
                onStatus = { mac, status -> if (gen == sendGeneration) notifyAutoStatus(mac, status) },
                onResult = { results -> if (gen == sendGeneration) notifyAutoResult("律动", results) },
            )
        }
    }

    /** 停播并通知 STOPPED 状态。 */
    fun stop() {
        releasePlayer(State.STOPPED)
        // 不在此处发送 NORMAL：releasePlayer 已递增世代，使所有飞行中的自动发送回调作废。
    }

    /** 释放播放器，并清空当前曲目与监听器。 */
    fun release() {
        releasePlayer(State.IDLE, notify = false)
        currentTrack = null
        listener = null
    }

    // --- 内部工具 ---

    private fun createPlayer(track: Track): MediaPlayer {
        // Prepares synchronously. On any failure the half-built player is released and the error
        // is rethrown to start, which reports ERROR.
        val mp = MediaPlayer()
        return try {
            mp.setAudioAttributes(audioAttributes)
            mp.isLooping = false
            // 先尝试 AssetFileDescriptor；拿不到时把资源复制到缓存文件再播放。
            val afd = context.resources.openRawResourceFd(track.resId)
            if (afd != null) {
                afd.use {
                    mp.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    mp.prepare()
                }
            } else {
                // One cache file per resource id, overwritten on every start.
                val cache = File(context.cacheDir, "track_${track.resId}.mp3")
                context.resources.openRawResource(track.resId).use { input ->
                    FileOutputStream(cache).use { input.copyTo(it) }
                }
                mp.setDataSource(cache.absolutePath)
                mp.prepare()
            }
            // Completion and error are posted to the handler and checked with player === mp, so
            // events from a player already released or replaced are ignored.
            mp.setOnCompletionListener {
                handler.post {
                    if (player === mp) onTrackCompleted()
                }
            }
            mp.setOnErrorListener { _, _, _ ->
                handler.post {
                    if (player === mp) releasePlayer(State.ERROR)
                }
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener.
                true
            }
            mp
        } catch (t: Throwable) {
            runCatching { mp.release() }
            throw t
        }
    }

    /**
     * The release comes first, bumping the generation and setting COMPLETED. autoSendNormal then
     * bumps it again, so only the normal send's callbacks stay live.
     */
    private fun onTrackCompleted() {
        releasePlayer(State.COMPLETED)
        autoSendNormal()
    }

    /** 自动发送 RHYTHM（进度切律），参与回传。 */
    private fun autoSendRhythm(gen: Int) {
        // Uses the generation passed in rather than bumping it, so callbacks from start's initial
        // send are not voided by the switch.
        dispatcher.sendRhythm(
            onStatus = { mac, status -> if (gen == sendGeneration) notifyAutoStatus(mac, status) },
            onResult = { results -> if (gen == sendGeneration) notifyAutoResult("律动", results) },
        )
    }

    /** 自动发送 NORMAL（播完），参与回传。 */
    private fun autoSendNormal() {
        sendGeneration++
        val gen = sendGeneration
        dispatcher.sendNormal(
            onStatus = { mac, status -> if (gen == sendGeneration) notifyAutoStatus(mac, status) },
            onResult = { results -> if (gen == sendGeneration) notifyAutoResult("平时", results) },
        )
    }

    /** @param notify 是否派发 onStateChanged。 */
    private fun releasePlayer(newState: State, notify: Boolean = true) {
        // Order matters: the ticker stops first, then the generation bump voids pending callbacks.
        // The player field is cleared before stop/release, so posted listeners fail the player ===
        // mp check.
        handler.removeCallbacks(ticker)
        sendGeneration++ // 作废一切飞行中的自动发送回调
        val mp = player
        player = null
        mp?.let {
            // stop can throw in some player states; it is wrapped so release still runs.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        pausedForFocus = false
        abandonFocus()
        state = newState
        if (notify) notifyState()
    }

    private fun notifyState() {
        listener?.onStateChanged(state, currentTrack)
    }

    private fun notifyAutoStatus(mac: String, status: BleManager.Status) {
        listener?.onAutoSendStatus(mac, status)
    }

    private fun notifyAutoResult(label: String, results: List<BleManager.Result>) {
        listener?.onAutoSendResult(label, results)
    }

    // --- 音频焦点 ---

    @Suppress("DEPRECATION")
    private fun requestFocus() {
        // The focus request result is not checked, so playback starts either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestFocusO()
        } else {
            runCatching {
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestFocusO() {
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener(focusListener, handler)
            .build()
        // Kept so abandonFocusO can hand back the same request object.
        focusRequest = req
        runCatching { audioManager.requestAudioFocus(req) }
    }

    @Suppress("DEPRECATION")
    private fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            abandonFocusO()
        } else {
            runCatching { audioManager.abandonAudioFocus(focusListener) }
        }
        focusRequest = null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun abandonFocusO() {
        // Does nothing when no request was stored, for example after an earlier abandon.
        val req = focusRequest as? AudioFocusRequest ?: return
        runCatching { audioManager.abandonAudioFocusRequest(req) }
    }

    private fun onAudioFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Pausing leaves state as PLAYING, so the ticker keeps reporting a frozen position
                // and start is not called again.
                pausedForFocus = true
                runCatching { player?.pause() }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only a pause this listener caused, not one from any other source.
                if (pausedForFocus) {
                    pausedForFocus = false
                    runCatching { player?.start() }
                }
            }
            // stop goes through releasePlayer, which also abandons focus and voids pending sends.
            AudioManager.AUDIOFOCUS_LOSS -> stop() // 永久失去焦点时主动停播
        }
    }

    private companion object {
        /**
         * Progress interval for the ticker, matching the documented roughly 500 ms onProgress
         * rate.
         */
        const val TICK_MS = 500L
    }
}
