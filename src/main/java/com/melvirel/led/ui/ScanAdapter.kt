/*
 * Shows BLE scan results as rows with a name, a MAC and a signal strength, and passes the tapped
 * device to the onClick supplied by its owner. submit swaps in the whole list and redraws every
 * row, so callers pass the complete current list each time.
 */
package com.melvirel.led.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvirel.led.ble.ScannedDevice
import com.melvirel.led.databinding.ItemScanBinding

class ScanAdapter(
    private val onClick: (ScannedDevice) -> Unit,
) : RecyclerView.Adapter<ScanAdapter.Holder>() {

    private var items: List<ScannedDevice> = emptyList()

    fun submit(list: List<ScannedDevice>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemScanBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val d = items[position]
        holder.binding.scanName.text = d.name
        // For example, an rssi of -67 appears as "<mac> · -67 dBm".
        holder.binding.scanMac.text = "${d.mac} · ${d.rssi} dBm"
        // The listener is set again on each bind, so a recycled row reports the device it now
        // shows.
        holder.binding.root.setOnClickListener { onClick(d) }
    }

    inner class Holder(val binding: ItemScanBinding) : RecyclerView.ViewHolder(binding.root)
}
