/*
 * Drives a screen that connects or disconnects all saved LED strips, starts or stops music, and
 * adjusts a sensitivity setting loaded from and saved to the activity's settings store. Device
 * lists come from the device store and BLE work goes through the activity's BLE manager and scene
 * dispatcher, whose callbacks write per-MAC results into one shared statuses map that the summary
 * text reads. A music listener is attached in onViewCreated and detached in onDestroyView.
 * Callbacks can arrive when there is no view, so they check _binding before touching views.
 */
package com.melvirel.led.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.melvirel.led.MainActivity
import com.melvirel.led.R
import com.melvirel.led.ble.BleManager
import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.databinding.FragmentSceneBinding
import com.melvirel.led.player.MusicPlayer
import java.util.Locale

/**
 * 「场景」页：连接 / 断开全部灯带，
 * 音乐播放控制（播放 Carnival / 播放 Found Key / 停止音乐），律动灵敏度。
 * 「停止音乐」会切回「平时」灯效。
 */
class SceneFragment : Fragment(R.layout.fragment_scene) {

    private var _binding: FragmentSceneBinding? = null
    /**
     * Throws if read before onViewCreated or after onDestroyView, which is why the callbacks read
     * _binding directly.
     */
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated from the host activity; the cast at that point fails unless the host is
     * a MainActivity.
     */
    private lateinit var activity: MainActivity
    private lateinit var deviceStore: DeviceStore
    private lateinit var settingsStore: SettingsStore
    private var settings: AppSettings = AppSettings()

    /** 连接状态缓存，用来在「已连接 x/y」里统计 */
    private val statuses = mutableMapOf<String, BleManager.Status>()

    /** 缓存当前音乐状态，用来判断是否要显示实时进度而非静态状态 */
    private var musicState: MusicPlayer.State = MusicPlayer.State.IDLE

    /** 监听 MusicPlayer 状态 + 自动发送状态/结果。视图创建时挂上，视图销毁时摘掉。 */
    private val musicListener = object : MusicPlayer.Listener {
        override fun onStateChanged(state: MusicPlayer.State, track: MusicPlayer.Track?) {
            musicState = state
            // musicState is updated before this early return, so the onProgress check stays
            // correct while there is no view.
            val b = _binding ?: return
            val playing = state == MusicPlayer.State.PLAYING
            // Only IDLE disables Stop, so it stays enabled after STOPPED, COMPLETED or ERROR.
            b.stopMusicButton.isEnabled = state != MusicPlayer.State.IDLE
            // 播放中由 onProgress 刷新时间，这里只在非播放态时更新文案
            if (!playing) {
                val title = track?.label ?: "音乐"
                b.musicStatusText.text = when (state) {
                    MusicPlayer.State.IDLE -> "音乐：未播放"
                    // This branch is never reached under the !playing check, but the when must
                    // still cover every state.
                    MusicPlayer.State.PLAYING -> "$title：播放中"
                    MusicPlayer.State.STOPPED -> "$title：已停止"
                    MusicPlayer.State.COMPLETED -> "$title：播放结束"
                    MusicPlayer.State.ERROR -> "$title：播放失败"
                }
            }
        }

        /** 音乐播放中，实时显示当前进度和总时长（再附带曲目的状态后缀） */
        override fun onProgress(track: MusicPlayer.Track, positionMs: Int, durationMs: Int) {
            // Ignores late ticks after the state has left PLAYING, so they cannot overwrite the
            // stopped or finished text.
            if (musicState != MusicPlayer.State.PLAYING) return
            val b = _binding ?: return
            // For example, 75000 and 215000 ms give "1:15 / 3:35".
            val time = "${formatTime(positionMs)} / ${formatTime(durationMs)}"
            b.musicStatusText.text = "${track.label}：播放中 $time${track.statusSuffix}"
        }

        override fun onAutoSendStatus(mac: String, status: BleManager.Status) {
            // The status is cached even without a view, so the next refreshStatus still counts it.
            statuses[mac] = status
            if (_binding != null) refreshStatus()
        }

        override fun onAutoSendResult(label: String, results: List<BleManager.Result>) {
            if (_binding == null) return
            showResult(label, results)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentSceneBinding.bind(view)
        activity = requireActivity() as MainActivity
        deviceStore = activity.deviceStore
        settingsStore = activity.settingsStore
        settings = settingsStore.load()

        // 灵敏度滑块：用户拖动时保存
        binding.sensitivitySlider.value = settings.sensitivity.toFloat()
        updateSensitivityLabel()
        binding.sensitivitySlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                // toInt truncates the slider value, and it is then clamped to 1..100 before
                // saving.
                settings = settings.copy(sensitivity = value.toInt().coerceIn(1, 100))
                settingsStore.save(settings)
                updateSensitivityLabel()
            }
        }

        // 音乐控制
        binding.playCarnivalButton.setOnClickListener { activity.musicPlayer.start(MusicPlayer.Track.CARNIVAL) }
        binding.playFoundKeyButton.setOnClickListener { activity.musicPlayer.start(MusicPlayer.Track.FOUND_KEY) }
        binding.stopMusicButton.setOnClickListener {
            activity.musicPlayer.stop()   // 停音乐，再落到「平时」灯效
            // Runs after stop() even if the toast path inside sendNormal returns early, so the
            // music stops either way.
            sendNormal()
        }

        binding.connectAllButton.setOnClickListener { connectAll() }
        binding.disconnectAllButton.setOnClickListener {
            activity.bleManager.disconnectAll()
            // Clears the cache locally so the summary drops to 0 connected at once.
            statuses.clear()
            refreshStatus()
            binding.resultText.text = "已断开全部连接"
        }

        activity.musicPlayer.attachListener(musicListener)
        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        // 重新读取设置并刷新摘要
        settings = settingsStore.load()
        binding.sensitivitySlider.value = settings.sensitivity.toFloat()
        updateSensitivityLabel()
        refreshStatus()
    }

    private fun updateSensitivityLabel() {
        binding.sensitivityLabel.text = "律动灵敏度：${settings.sensitivity}（1–100）"
    }

    private fun refreshStatus() {
        val devices = deviceStore.load()
        val present = devices.map { it.mac }.toSet()
        // Drops statuses for MACs no longer in the store, so removed devices stop counting as
        // connected.
        statuses.keys.retainAll(present)

        val connected = onlineCount()
        val enabled = devices.count { it.enabled }

        // The denominator counts every stored device, disabled ones included.
        binding.statusText.text = "已连接 ${connected}/${devices.size}"
        binding.subStatusText.text = when {
            devices.isEmpty() -> "还没有添加灯带，去「设备」页扫描添加"
            enabled == 0 -> "所有灯带都被禁用了，去「设备」页启用"
            else -> "已启用 $enabled 台 · 开始：平时→2:30律动 · Found Key：律动"
        }
    }

    /** Both CONNECTED and OK count as online, in the summary and in the connect-all result. */
    private fun onlineCount(): Int = statuses.values.count {
        it == BleManager.Status.CONNECTED || it == BleManager.Status.OK
    }

    /** 连接每一台已启用的灯带 */
    private fun connectAll() {
        // Only enabled devices are connected, and the onFinish total uses this filtered count.
        val targets = deviceStore.load().filter { it.enabled }
        if (targets.isEmpty()) {
            toast("请先在「设备」页添加并启用灯带")
            return
        }
        binding.resultText.text = "正在连接 ${targets.size} 台设备…"
        activity.bleManager.connectAll(
            devices = targets,
            onStatus = ::onStatus,
            onFinish = {
                val b = _binding ?: return@connectAll
                val ok = onlineCount()
                b.resultText.text = "连接完成：$ok/${targets.size} 台在线"
            },
        )
    }

    /** 发「平时」灯效 */
    private fun sendNormal() {
        val count = activity.sceneDispatcher.enabledDeviceCount()
        if (count == 0) {
            toast("没有已启用的设备")
            return
        }
        binding.resultText.text = "正在发送「平时」到 $count 台设备…"
        // Results are shown only if the view still exists when they arrive.
        activity.sceneDispatcher.sendNormal(onStatus = ::onStatus, onResult = { if (_binding != null) showResult("平时", it) })
    }

    /** onStatus 回调：缓存状态 + 刷新摘要 */
    private fun onStatus(mac: String, status: BleManager.Status) {
        statuses[mac] = status
        if (_binding != null) refreshStatus()
    }

    /**
     * 把一次发送结果显示到结果文字：成功数 + 每台失败设备的详情。
     */
    private fun showResult(name: String, results: List<BleManager.Result>) {
        // An empty result list is reported as having no enabled devices.
        if (results.isEmpty()) {
            binding.resultText.text = "「$name」：没有已启用的设备"
            return
        }
        val ok = results.count { it.ok }
        val content = buildString {
            append("「$name」发送完成：$ok/${results.size} 台成功")
            // Each failed device gets its own line, with "失败" when it has no message. With 3
            // results and 1 failure, the text is the "2/3" header plus one bullet.
            for (r in results.filter { !it.ok }) {
                appendLine()
                append("• ${r.name}（${r.mac}）：${r.message ?: "失败"}")
            }
        }
        binding.resultText.text = content
        // Sends may have changed the cached statuses, so the summary is redrawn.
        refreshStatus()
    }

    override fun onDestroyView() {
        // Detaches before the binding is cleared, pairing one detach with the attach in
        // onViewCreated.
        activity.musicPlayer.detachListener(musicListener)
        super.onDestroyView()
        _binding = null
    }

    /**
     * 毫秒格式化成「分:秒」。
     */
    private fun formatTime(ms: Int): String {
        // Negative input clamps to 0, and integer division drops leftover milliseconds, so 59999
        // gives "0:59". Locale.US fixes the digit format.
        val secs = (ms / 1000).coerceAtLeast(0)
        return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60)
    }

    /** 起一条轻提示。 */
    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
}
