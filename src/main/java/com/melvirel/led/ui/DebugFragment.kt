/*
 * Builds a debug screen that encodes a payload for the chosen protocol profile and then sends it
 * to the selected saved devices, or connects them, through the activity's BLE manager. Every step
 * is written to a text log. onViewCreated wires up the spinners and buttons and fills the device
 * list. send and connectTargets get their targets from selectedDevices and report back through
 * log. The binding is usable only between onViewCreated and onDestroyView, but the log buffer
 * belongs to the fragment and outlives its view.
 */
package com.melvirel.led.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.melvirel.led.MainActivity
import com.melvirel.led.R
import com.melvirel.led.ble.CommandCodec
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.ProtocolProfile
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.databinding.FragmentDebugBinding
import com.melvirel.led.util.Hex

/**
 * 调试页：按所选协议档位组包，向选中目标发送或连接，并实时输出日志
 * （payload 与分包十六进制、每台的发送结果）。
 *
 * 每次发送 / 连接前都重新读 [DeviceStore]，避免用上陈旧列表。
 */
class DebugFragment : Fragment(R.layout.fragment_debug) {

    private var _binding: FragmentDebugBinding? = null
    /**
     * Throws if used outside the view lifecycle, so the asynchronous paths (log and the send
     * callback) check _binding directly instead.
     */
    private val binding get() = _binding!!
    private lateinit var main: MainActivity
    private lateinit var deviceStore: DeviceStore
    private lateinit var settingsStore: SettingsStore
    /**
     * Spinner position N (N ≥ 1) maps to index N-1 of this list, because position 0 is the
     * all-enabled entry.
     */
    private var savedDevices: List<SavedDevice> = emptyList()
    private val logBuffer = StringBuilder()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentDebugBinding.bind(view)
        main = requireActivity() as MainActivity
        deviceStore = main.deviceStore
        settingsStore = main.settingsStore

        // The saved command id is shown as decimal text, which send parses back with toIntOrNull.
        binding.cmdIdInput.setText(settingsStore.load().cmdId.toString())

        // Spinner positions follow the order of ProtocolProfile.entries, so send maps the selected
        // position straight back to an entry.
        binding.profileSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            ProtocolProfile.entries.map { it.label },
        )

        binding.sendButton.setOnClickListener { send() }
        binding.connectButton.setOnClickListener { connectTargets() }

        refreshDevices()
        log("就绪。默认档位：幻彩情景 E1。")
    }

    override fun onResume() {
        super.onResume()
        // Reloads so that changes to the store made while this fragment was paused are listed.
        refreshDevices()
    }

    private fun refreshDevices() {
        savedDevices = deviceStore.load()
        // The old position is restored only by index and only if still in range. For example, 3
        // devices give 4 items, so an old position of 4 is dropped and the new adapter starts at
        // 0.
        val current = binding.deviceSpinner.selectedItemPosition
        val items = listOf("全部启用设备（${savedDevices.count { it.enabled }}）") +
            savedDevices.map { "${it.name}  ${it.mac}" }
        binding.deviceSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, items,
        )
        if (current in items.indices) binding.deviceSpinner.setSelection(current)
    }

    /** 被选中的目标；位置 0 = 全部启用设备，其余 = 单台。 */
    private fun selectedDevices(): List<SavedDevice> {
        savedDevices = deviceStore.load() // 永远读最新列表
        val index = binding.deviceSpinner.selectedItemPosition
        // A position of -1 (nothing selected) also means all enabled devices. A position past the
        // end gives an empty list through getOrNull.
        return if (index <= 0) savedDevices.filter { it.enabled }
        else listOfNotNull(savedDevices.getOrNull(index - 1))
    }

    private fun send() {
        // An out-of-range position falls back to SCENE_E1.
        val profile = ProtocolProfile.entries.getOrElse(binding.profileSpinner.selectedItemPosition) {
            ProtocolProfile.SCENE_E1
        }
        // Empty or non-numeric input falls back to 0x0B. The same value goes to the logged frames
        // and to sendToDevices.
        val cmdId = binding.cmdIdInput.text.toString().toIntOrNull() ?: 0x0B
        val payload = when (profile) {
            ProtocolProfile.SCENE_E1 -> {
                val raw = CommandCodec.rawPayload(binding.rawInput.text.toString())
                // 输入为空或无效时改用内置的第一个情景包
                if (raw.isEmpty()) CommandCodec.rawPayload(E1SceneCatalog.scenes.first().payloadHex) else raw
            }
            ProtocolProfile.CURTAIN_E2 -> {
                val raw = CommandCodec.rawPayload(binding.rawInput.text.toString())
                // 输入为空或无效时改用内置的 E2 示例包
                if (raw.isEmpty()) CommandCodec.rawPayload(CurtainCatalog.TEXT_PAYLOAD_HEX) else raw
            }
            // RAW_HEX has no built-in fallback, so bad input reaches the empty check below and
            // stops the send.
            ProtocolProfile.RAW_HEX -> CommandCodec.rawPayload(binding.rawInput.text.toString())
        }
        if (payload.isEmpty()) {
            log("✗ payload 为空或 hex 格式无效")
            return
        }
        val targets = selectedDevices()
        if (targets.isEmpty()) {
            log("✗ 没有可用设备，请先在「设备」页添加并启用")
            return
        }
        log("→ ${profile.label} · ${targets.size} 台")
        log("payload: ${Hex.bytesToHex(payload)}")
        // The logged frames use the same seq 1 and cmdId that sendToDevices receives below.
        log("frame(seq=1): " + CommandCodec.frames(payload, 1, cmdId, 20).joinToString(" | ") {
            Hex.bytesToHex(it)
        })
        // Progress callbacks are ignored. Only the final per-device results are logged; the device
        // list is reloaded only while the view exists.
        main.bleManager.sendToDevices(targets, payload, cmdId, 1, { _, _ -> }) { results ->
            results.forEach { result ->
                log(if (result.ok) "✓ ${result.name} 发送成功" else "✗ ${result.name} ${result.message ?: "失败"}")
            }
            if (_binding != null) refreshDevices()
        }
    }

    private fun connectTargets() {
        val targets = selectedDevices()
        if (targets.isEmpty()) {
            log("✗ 没有可用设备")
            return
        }
        log("→ 连接 ${targets.size} 台…")
        // Progress is ignored, and completion is logged without any per-device outcome.
        main.bleManager.connectAll(targets, { _, _ -> }) {
            log("连接流程结束")
        }
    }

    private fun log(line: String) {
        logBuffer.append(line).append('\n')
        // Once the log passes 12000 chars, only the last 10000 are kept. For example, 12050 chars
        // drops the first 2050, so the text may start mid-line. Lines that arrive with no view are
        // only kept in the buffer.
        if (logBuffer.length > 12000) logBuffer.delete(0, logBuffer.length - 10000)
        // The whole trimmed buffer is rewritten each time, not appended.
        _binding?.logText?.setText(logBuffer.toString())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the binding getter fails fast and the null checks skip UI updates from
        // late callbacks.
        _binding = null
    }
}
