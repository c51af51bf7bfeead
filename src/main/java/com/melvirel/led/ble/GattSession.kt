/*
 * Keeps one BLE link to a single device. connect() starts connectGatt, and the callback object
 * then moves through connection, service discovery, an MTU request and notification setup. After
 * that it marks the session ready and answers every queued connect callback on the main thread.
 * send() splits a payload into frames with CommandCodec and writes them one at a time on the main
 * handler, with a fixed gap between frames. The ready flag, the connecting guard and the gatt
 * reference are shared by both paths. disconnect and fail reset them, and the delayed steps ignore
 * a gatt that is no longer current.
 */
package com.melvirel.led.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.melvirel.led.util.Hex
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onState runs on whichever thread triggers the change: the caller of connect or disconnect, the
 * GATT callback, or the main handler.
 */
class GattSession(
    private val context: Context,
    private val device: BluetoothDevice,
    private val onState: (State, String?) -> Unit
) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, READY, ERROR }

    val mac: String get() = device.address

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds connect callbacks waiting on the attempt in flight, guarded by lock and emptied only
     * by finishConnect.
     */
    private val connectCallbacks = mutableListOf<(Boolean, String?) -> Unit>()
    /**
     * Volatile because the GATT callback and main-handler tasks write it, while any caller thread
     * reads it.
     */
    @Volatile private var ready = false
    private val lock = Any()

    fun isReady(): Boolean = ready

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Only a connected state together with GATT_SUCCESS counts; any other state or status
            // falls through to cleanup.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                onState(State.CONNECTED, null)
                if (!g.discoverServices()) fail("服务发现启动失败")
            } else {
                ready = false
                connecting.set(false)
                try { g.disconnect(); g.close() } catch (_: Throwable) {}
                // The identity check keeps a late callback from an old gatt from clearing a newer
                // connection.
                if (gatt === g) gatt = null
                // A disconnect reports DISCONNECTED; any other state reports ERROR with the raw
                // status in the message.
                val msg = if (newState == BluetoothProfile.STATE_DISCONNECTED) "连接断开" else "连接失败：$status"
                onState(if (newState == BluetoothProfile.STATE_DISCONNECTED) State.DISCONNECTED else State.ERROR, msg)
                finishConnect(false, msg)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("服务发现失败：$status"); return
            }
            val service = g.getService(SERVICE)
            if (service == null) {
                fail("设备不兼容：缺少 0xFFFF 服务"); return
            }
            writeChar = service.getCharacteristic(WRITE)
            // notifyChar may stay null and is optional; only the write characteristic is required.
            notifyChar = service.getCharacteristic(NOTIFY)
            if (writeChar == null) {
                fail("设备不兼容：缺少 0xFF01 写入特征"); return
            }
            // A thrown requestMtu counts as not started, so notification setup runs at once.
            // Otherwise it waits for onMtuChanged, and a 1500 ms timer runs setup anyway if that
            // reply never comes.
            val reqOk = runCatching { g.requestMtu(REQUEST_MTU) }.getOrDefault(false)
            if (!reqOk) enableNotify(g)
            else mainHandler.postDelayed({ if (!ready && gatt === g) enableNotify(g) }, 1500)
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The MTU is stored whatever the status, and send uses it to size frames.
            negotiatedMtu = mtu
            enableNotify(g)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // 暂不处理 notify 回包
        }
    }

    /**
     * Stays 23 until onMtuChanged reports a value.
     */
    private var negotiatedMtu = 23
    /**
     * The frame sequence number, advanced once per send and wrapping from 255 to 0.
     */
    private var seq = 1
    /**
     * Allows only one connectGatt attempt in flight; every terminal path clears it.
     */
    private val connecting = AtomicBoolean(false)

    @SuppressLint("MissingPermission")
    fun connect(callback: (Boolean, String?) -> Unit) {
        if (!hasConnectPermission()) {
            callback(false, "缺少蓝牙连接权限")
            return
        }
        if (ready) {
            // Answers synchronously on the caller's thread, unlike queued callbacks, which are
            // posted.
            callback(true, null)
            return
        }
        // The callback is queued before the compare-and-set, so callers arriving mid-attempt share
        // that attempt's outcome.
        synchronized(lock) { connectCallbacks.add(callback) }
        if (!connecting.compareAndSet(false, true)) return
        onState(State.CONNECTING, null)
        gatt = runCatching {
            device.connectGatt(
                context,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
        }.getOrNull()

        if (gatt == null) {
            connecting.set(false)
            // Resolves every queued callback with failure, since no GATT callback will follow.
            finishConnect(false, "connectGatt 失败")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        ready = false
        connecting.set(false)
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Throwable) {
        }
        gatt = null
        writeChar = null
        notifyChar = null
        onState(State.DISCONNECTED, null)
        // Queued connect callbacks get false, and DISCONNECTED is reported even if no link
        // existed.
        finishConnect(false, "已断开")
    }

    @SuppressLint("MissingPermission")
    fun send(payload: ByteArray, cmdId: Int, callback: (Boolean, String?) -> Unit) {
        if (!ready) {
            callback(false, "未连接")
            return
        }
        if (!hasConnectPermission()) {
            callback(false, "缺少蓝牙连接权限")
            return
        }
        val g = gatt
        val ch = writeChar
        if (g == null || ch == null) {
            callback(false, "GATT 未就绪")
            return
        }
        // For example, MTU 186 gives 182 bytes, 300 gives 296 clamped to 255, 24 gives 20 raised
        // to the floor, and 23 gives 20.
        val effective = if (negotiatedMtu > 23) (negotiatedMtu - 4).coerceIn(FALLBACK_WRITE_LEN, 255) else FALLBACK_WRITE_LEN
        // Writes without response when the characteristic advertises it, otherwise with the
        // default type.
        val writeType = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val frames = CommandCodec.frames(payload, seq, cmdId, effective)
        Log.i(TAG, "send cmdId=$cmdId seq=$seq mtu=$negotiatedMtu writeType=${writeType} frames=${frames.size} ${frames.joinToString(" | ") { Hex.bytesToHex(it) }}")
        // Advanced even if the writes later fail, e.g. 255 becomes (256 and 0xFF) = 0.
        seq = (seq + 1) and 0xFF

        var next = 0
        fun sendNext() {
            // Checked before every frame, so a disconnect between frames ends with failure; g and
            // ch stay the values captured above.
            if (!ready || gatt == null) {
                callback(false, "连接已断开")
                return
            }
            // Reached only when CommandCodec returned no frames, which is reported as success
            // immediately.
            if (next >= frames.size) {
                callback(true, null)
                return
            }
            val frame = frames[next++]
            val ok = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(ch, frame, writeType) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    ch.writeType = writeType
                    @Suppress("DEPRECATION")
                    ch.value = frame
                    @Suppress("DEPRECATION")
                    g.writeCharacteristic(ch)
                }
            } catch (_: Throwable) {
                false
            }
            if (!ok) {
                callback(false, "写入失败")
                return
            }
            // Frames are spaced 60 ms apart. Success is reported 40 ms after the last write is
            // queued, not on a write-complete callback.
            if (next < frames.size) mainHandler.postDelayed({ sendNext() }, FRAME_GAP_MS)
            else mainHandler.postDelayed({ callback(true, null) }, 40)
        }
        // Frames are written from the main looper; the earlier checks answer on the caller's
        // thread.
        mainHandler.post { sendNext() }
    }

    @SuppressLint("MissingPermission")
    private fun enableNotify(g: BluetoothGatt) {
        // Can run twice, once from onMtuChanged and once from the fallback timer; the delayed
        // check below still marks ready only once.
        if (ready) return
        notifyChar?.let { nc ->
            try {
                g.setCharacteristicNotification(nc, true)
                val d = nc.getDescriptor(CCCD)
                // Without a CCCD, notifications are enabled only on the local side.
                if (d != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    } else {
                        @Suppress("DEPRECATION")
                        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        g.writeDescriptor(d)
                    }
                }
            } catch (_: Throwable) {
            }
        }
        // 不等待 descriptor 回调；允许无 notify 继续
        mainHandler.postDelayed({
            // Skips if the session was torn down or replaced, or if an earlier call already made
            // it ready.
            if (gatt !== g || ready) return@postDelayed
            ready = true
            connecting.set(false)
            onState(State.READY, null)
            finishConnect(true, null)
        }, 250)
    }

    @SuppressLint("MissingPermission")
    private fun fail(message: String) {
        ready = false
        connecting.set(false)
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Throwable) {
        }
        gatt = null
        writeChar = null
        notifyChar = null
        // Same teardown as disconnect, but reports ERROR with the given message.
        onState(State.ERROR, message)
        finishConnect(false, message)
    }

    private fun finishConnect(ok: Boolean, message: String?) {
        // Takes a snapshot under the lock and clears the list, so each queued callback fires
        // exactly once. Callbacks added afterwards wait for the next attempt.
        val callbacks = synchronized(lock) {
            val snapshot = connectCallbacks.toList()
            connectCallbacks.clear()
            snapshot
        }
        callbacks.forEach { cb -> mainHandler.post { cb(ok, message) } }
    }

    /**
     * Below Android 12 no runtime BLUETOOTH_CONNECT grant is needed.
     */
    private fun hasConnectPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        /**
         * The standard Client Characteristic Configuration descriptor, 0x2902.
         */
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * If the device never answers this request, the 1500 ms fallback timer still starts
         * notification setup.
         */
        private const val REQUEST_MTU = 186
        private const val FALLBACK_WRITE_LEN = 20
        private const val FRAME_GAP_MS = 60L
        private const val TAG = "MelviRel"
    }
}
