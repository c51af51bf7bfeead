/*
 * Lists the locally saved LED devices and lets the user add them from a BLE scan, enable or
 * disable them, test, rename, change their protocol profile, or delete them. Each edit goes
 * through deviceStore.upsert or remove and is then followed by refresh, which reloads the store
 * into the adapter and prunes stale connection statuses. Statuses come only from the send
 * callbacks of the activity's bleManager. The adapter reads them by MAC through statusOf and falls
 * back to DISCONNECTED. The binding lives only between onViewCreated and onDestroyView, so late
 * send results check _binding before touching the UI.
 */
package com.melvirel.led.ui

import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.melvirel.led.MainActivity
import com.melvirel.led.R
import com.melvirel.led.ble.BleManager
import com.melvirel.led.ble.BleScanner
import com.melvirel.led.ble.CommandCodec
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.ProtocolProfile
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.databinding.DialogScanBinding
import com.melvirel.led.databinding.FragmentDeviceBinding

class DeviceFragment : Fragment(R.layout.fragment_device) {

    private var _binding: FragmentDeviceBinding? = null
    /**
     * Reading binding after onDestroyView has cleared _binding throws, so callbacks that can
     * arrive later must test _binding instead.
     */
    private val binding get() = _binding!!

    private lateinit var mainActivity: MainActivity
    private lateinit var deviceStore: DeviceStore
    private lateinit var settingsStore: SettingsStore
    private lateinit var scanner: BleScanner
    private lateinit var adapter: DeviceAdapter

    /** 每台设备的连接状态，仅内存维护（应用重启即清空）。 */
    private val statuses = mutableMapOf<String, BleManager.Status>()
    private var scanDialog: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentDeviceBinding.bind(view)
        // The cast fails unless the host is MainActivity. The device and settings stores and the
        // bleManager are shared from it rather than created here.
        mainActivity = requireActivity() as MainActivity
        deviceStore = mainActivity.deviceStore
        settingsStore = mainActivity.settingsStore
        scanner = BleScanner(requireContext())

        // The adapter keeps no statuses of its own. statusOf reads this fragment's map on each
        // bind, so a status change only appears after the adapter is notified.
        adapter = DeviceAdapter(
            statusOf = { mac -> statuses[mac] ?: BleManager.Status.DISCONNECTED },
            onToggle = { d, enabled ->
                deviceStore.upsert(d.copy(enabled = enabled))
                refresh()
            },
            onTest = { d -> test(d) },
            onProfile = { d -> chooseProfile(d) },
            onRename = { d -> rename(d) },
            onDelete = { d -> confirmDelete(d) },
        )
        binding.deviceList.layoutManager = LinearLayoutManager(requireContext())
        binding.deviceList.adapter = adapter
        binding.addButton.setOnClickListener { showScanDialog() }

        refresh()
    }

    /**
     * Reloading on resume picks up any store changes made while this page was not in front.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * The store is the single source of truth. For example, if the store holds A and B while
     * statuses still holds A, B and C, retainAll leaves only A and B.
     */
    private fun refresh() {
        val list = deviceStore.load()
        adapter.submit(list)
        binding.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // 清掉已删除设备的残留状态
        statuses.keys.retainAll(list.map { it.mac }.toSet())
        adapter.notifyDataSetChanged()
    }

    /** 弹「扫描灯带」对话框：列扫到的灯带，点一下即收编为已管理设备。 */
    private fun showScanDialog() {
        // Without scan permission it requests the permission and returns. Nothing restarts the
        // scan afterwards, so the user must tap add again.
        if (!scanner.hasScanPermission()) {
            Toast.makeText(requireContext(), "缺少扫描权限，请在系统设置中授予", Toast.LENGTH_LONG).show()
            mainActivity.requestBlePermissions()
            return
        }

        val dialogBinding = DialogScanBinding.inflate(layoutInflater)
        // Duplicates are matched on MAC ignoring case, so a scanned "aa:bb…" counts as existing
        // when "AA:BB…" is saved. A new device gets only mac and name, and its other fields keep
        // the SavedDevice defaults. The dialog stays open, so several devices can be added in one
        // session.
        val scanAdapter = ScanAdapter { scanned ->
            val exists = deviceStore.load().any { it.mac.equals(scanned.mac, ignoreCase = true) }
            if (exists) {
                toast("已经添加过了")
            } else {
                deviceStore.upsert(
                    SavedDevice(mac = scanned.mac, name = scanned.name)
                )
                toast("已添加 ${scanned.name}")
                refresh()
            }
        }
        dialogBinding.scanList.layoutManager = LinearLayoutManager(requireContext())
        dialogBinding.scanList.adapter = scanAdapter

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("扫描灯带")
            .setView(dialogBinding.root)
            .setNegativeButton("关闭", null)
            .create()

        // Scanning starts only once the dialog is shown and stops on any dismissal, whether by the
        // close button, back, or onDestroyView. Each onUpdate replaces the whole list shown.
        dialog.setOnShowListener {
            // 把对话框铺到屏幕宽度的 92%。
            dialog.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.92f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            scanner.start(
                onUpdate = { list ->
                    scanAdapter.submit(list)
                    dialogBinding.scanHint.text =
                        if (list.isEmpty()) "正在扫描附近的 BLE 设备…"
                        else "找到 ${list.size} 台，点击添加"
                },
                onError = { msg ->
                    dialogBinding.scanHint.text = msg
                    toast(msg)
                },
            )
        }
        dialog.setOnDismissListener { scanner.stop() }
        // Kept so that onDestroyView can dismiss the dialog if it is still open.
        scanDialog = dialog
        dialog.show()
    }

    /**
     * Both branches send to this single device with the retry count from settings, so only the
     * first result is read.
     */
    private fun test(device: SavedDevice) {
        val settings = settingsStore.load()
        // The curtain profile sends two raw payloads in order, text then apply, under the
        // curtain's own command ID instead of settings.cmdId.
        if (device.profile == ProtocolProfile.CURTAIN_E2) {
            toast("正在测试幕布…")
            mainActivity.bleManager.sendSequenceToDevices(
                listOf(device),
                listOf(
                    CommandCodec.rawPayload(CurtainCatalog.TEXT_PAYLOAD_HEX),
                    CommandCodec.rawPayload(CurtainCatalog.APPLY_PAYLOAD_HEX),
                ),
                CurtainCatalog.CMD_ID,
                settings.retryCount,
                onStatus = { mac, status ->
                    statuses[mac] = status
                    adapter.notifyDataSetChanged()
                },
                onResult = { results ->
                    // The page may have been left while the test ran.
                    if (_binding == null) return@sendSequenceToDevices
                    val result = results.firstOrNull()
                    val summary = when {
                        // An empty results list gives a null result and the message "测试失败：未知错误".
                        result != null && result.ok -> "测试成功"
                        else -> "测试失败：${result?.message ?: "未知错误"}"
                    }
                    toast(summary)
                    refresh()
                },
            )
            return
        }

        // RAW_HEX sends nothing here. SCENE_E1 uses the first catalog scene as its test pattern,
        // and first() throws if the catalog is empty.
        val payload = when (device.profile) {
            ProtocolProfile.RAW_HEX   -> { toast("原始 Hex 请到「调试」页发送"); return }
            // 幕布已在上方分支处理；when 仍需穷尽枚举分支。
            ProtocolProfile.CURTAIN_E2 -> return
            ProtocolProfile.SCENE_E1  -> CommandCodec.rawPayload(E1SceneCatalog.scenes.first().payloadHex)
        }
        toast("正在测试 ${device.name}…")
        // The status callback updates the shared map for each MAC and redraws the rows, so the
        // device row shows connection progress while the send runs.
        mainActivity.bleManager.sendToDevices(
            listOf(device), payload, settings.cmdId, settings.retryCount,
            onStatus = { mac, status -> statuses[mac] = status; adapter.notifyDataSetChanged() },
            onResult = { results ->
                if (_binding == null) return@sendToDevices
                val result = results.firstOrNull()
                val summary = when {
                    result != null && result.ok -> "测试成功"
                    else -> "测试失败：${result?.message ?: "未知错误"}"
                }
                toast(summary)
                refresh()
            },
        )
    }

    /**
     * The current profile is preselected by its index in values(). Tapping a choice saves it and
     * closes the dialog at once, with no confirm step.
     */
    private fun chooseProfile(device: SavedDevice) {
        val profiles = ProtocolProfile.values()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("「${device.name}」协议档位")
            .setSingleChoiceItems(profiles.map { it.label }.toTypedArray(), profiles.indexOf(device.profile)) { di, which ->
                deviceStore.upsert(device.copy(profile = profiles[which]))
                refresh()
                di.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun rename(device: SavedDevice) {
        val edit = EditText(requireContext()).apply {
            setText(device.name)
            // Places the cursor at the end of the existing name.
            setSelection(text.length)
            setSingleLine()
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("重命名")
            .setView(edit)
            .setPositiveButton("保存") { _, _ ->
                val newName = edit.text.toString().trim()
                // The name is trimmed, so "  Desk  " is saved as "Desk". A blank or
                // whitespace-only entry is ignored and the old name stays.
                if (newName.isNotEmpty()) {
                    deviceStore.upsert(device.copy(name = newName))
                    refresh()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * It removes the device from the store, drops any open connection and clears its status before
     * refresh, so the row and its status disappear together.
     */
    private fun confirmDelete(device: SavedDevice) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("删除「${device.name}」？")
            .setMessage("只会从本机移除，不会影响灯带本身。")
            .setPositiveButton("删除") { _, _ ->
                deviceStore.remove(device.mac)
                mainActivity.bleManager.disconnect(device.mac)
                statuses.remove(device.mac)
                refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * requireContext throws when the fragment is not attached to a context.
     */
    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    override fun onDestroyView() {
        super.onDestroyView()
        // The scanner is stopped even if no dialog is open. Dismissing an open dialog also runs
        // its dismiss listener, which stops the scanner again.
        scanner.stop()
        scanDialog?.dismiss()
        scanDialog = null
        _binding = null
    }
}
