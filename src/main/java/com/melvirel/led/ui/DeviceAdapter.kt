/*
 * Binds saved devices into list rows that show the name, the MAC with its profile label, and a
 * status text and dot read from statusOf at bind time. Switch toggles, test taps and the popup's
 * profile, rename and delete items are all forwarded to constructor callbacks with the row's
 * SavedDevice. The adapter changes no data itself, and rows only update when they are rebound, for
 * example after submit.
 */
package com.melvirel.led.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.melvirel.led.R
import com.melvirel.led.ble.BleManager
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.databinding.ItemDeviceBinding

/** 设备列表适配器：名称 / 连接状态 / 启用开关 / 测试 / 更多操作。 */
class DeviceAdapter(
    private val statusOf: (mac: String) -> BleManager.Status,
    private val onToggle: (SavedDevice, Boolean) -> Unit,
    private val onTest: (SavedDevice) -> Unit,
    private val onProfile: (SavedDevice) -> Unit,
    private val onRename: (SavedDevice) -> Unit,
    private val onDelete: (SavedDevice) -> Unit,
) : RecyclerView.Adapter<DeviceAdapter.Holder>() {

    /**
     * Replaced wholesale by submit, which keeps the given list reference.
     */
    private var items: List<SavedDevice> = emptyList()

    fun submit(list: List<SavedDevice>) {
        items = list
        // Rebinds every row without diffing. Status is read only in onBindViewHolder, so a status
        // change shows only after a rebind.
        notifyDataSetChanged()
    }

    inner class Holder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = items[position]
        val status = statusOf(device.mac)
        holder.binding.deviceName.text = device.name
        holder.binding.deviceMac.text = "${device.mac} · ${device.profile.label}"
        holder.binding.deviceStatus.text = when (status) {
            BleManager.Status.CONNECTED -> "已连接"
            BleManager.Status.CONNECTING -> "连接中…"
            BleManager.Status.SENDING -> "发送中…"
            BleManager.Status.OK -> "成功"
            BleManager.Status.ERROR -> "失败"
            BleManager.Status.DISCONNECTED -> "未连接"
        }
        // CONNECTED and OK show green, ERROR shows red, and CONNECTING, SENDING and DISCONNECTED
        // show gray.
        holder.binding.statusDot.setBackgroundResource(
            when (status) {
                BleManager.Status.CONNECTED, BleManager.Status.OK -> R.drawable.dot_green
                BleManager.Status.ERROR -> R.drawable.dot_red
                else -> R.drawable.dot_gray
            }
        )
        // switch：先清监听再设值，避免设值时触发 onToggle
        holder.binding.enabledSwitch.setOnCheckedChangeListener(null)
        holder.binding.enabledSwitch.isChecked = device.enabled
        // The listener captures this bind's device, so a recycled view reports the device it
        // currently shows.
        holder.binding.enabledSwitch.setOnCheckedChangeListener { _, checked -> onToggle(device, checked) }

        holder.binding.testButton.setOnClickListener { onTest(device) }
        // The popup is built fresh on each tap and bound to the device of this bind.
        holder.binding.moreButton.setOnClickListener { v -> showMenu(v, device) }
    }

    private fun showMenu(anchor: View, device: SavedDevice) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add("协议档位")
        popup.menu.add("重命名")
        popup.menu.add("删除")
        popup.setOnMenuItemClickListener { item ->
            when (item.title.toString()) {
                "协议档位" -> onProfile(device)
                "重命名" -> onRename(device)
                "删除" -> onDelete(device)
            }
            // Returns true for every click, marking it handled even when no branch matched.
            true
        }
        popup.show()
    }
}
