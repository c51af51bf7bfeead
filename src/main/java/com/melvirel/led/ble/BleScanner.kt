/*
 * Runs at most one LE scan at a time and gathers what it finds for the add-device dialog. start
 * first stops any running scan. It then checks, in order, for an adapter, for Bluetooth being on
 * with an LE scanner, and for permission, and reports the first failure through onError. If all
 * pass, it registers a callback. Each result goes into found under its MAC, and a snapshot of the
 * whole list is posted to onUpdate on the main thread. stop uses the stored callback and scanner
 * to unregister. The permission list lives in the companion object so the activity can request the
 * same set.
 */
package com.melvirel.led.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * LE scan for the add-device dialog. Results are kept by MAC and handed on whole, on the main
 * thread, after each one.
 */
class BleScanner(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion ordered, so devices stay in first-seen order. A repeat MAC replaces its value,
     * with the new name and RSSI, but keeps its position.
     */
    private val found = LinkedHashMap<String, ScannedDevice>()
    /**
     * Both are set only once startScan is reached, and a non-null callback is what stop takes as
     * the sign that a scan is running.
     */
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null

    /** BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12 on, ACCESS_FINE_LOCATION before. */
    fun hasScanPermission(): Boolean = scanPermissions().all {
        // All entries must be granted. On Android 12 and later, holding BLUETOOTH_SCAN without
        // BLUETOOTH_CONNECT gives false.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun start(onUpdate: (List<ScannedDevice>) -> Unit, onError: (String) -> Unit) {
        // Restarting replaces the earlier scan, so two callbacks never feed the same map.
        stop()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // These early errors reach onError directly on the caller's thread, unlike scan errors,
        // which are posted.
        if (adapter == null) return onError("此设备不支持蓝牙")
        val le = adapter.bluetoothLeScanner
        if (!adapter.isEnabled || le == null) return onError("蓝牙未开启")
        if (!hasScanPermission()) return onError("缺少扫描权限")
        // Cleared only after every check passes, so a failed start leaves no stale results and a
        // new scan lists only its own.
        found.clear()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val mac = result.device.address
                // The name falls back from the device name to the advertised name, and then to the
                // MAC itself, so a device with no name is listed under its address.
                val name = result.device.name?.takeIf { it.isNotBlank() }
                    ?: result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                    ?: mac
                found[mac] = ScannedDevice(name, mac, result.rssi)
                // The snapshot is copied on the callback thread, so the posted lambda sees a fixed
                // list even if later results change the map.
                val list = found.values.toList()
                mainHandler.post { onUpdate(list) }
            }

            override fun onScanFailed(errorCode: Int) {
                // The numeric error code is shown in the message as it is.
                mainHandler.post { onError("扫描失败：$errorCode") }
            }
        }
        scanner = le
        callback = cb
        le.startScan(cb)
    }

    /** Ends a running scan; with none running it does nothing. */
    @SuppressLint("MissingPermission")
    fun stop() {
        // The callback is cleared before stopScan, so a second stop returns at once.
        val cb = callback ?: return
        callback = null
        // Any exception from stopScan is dropped, so scanner is still cleared afterward.
        runCatching { scanner?.stopScan(cb) }
        scanner = null
    }

    companion object {
        /**
         * S is API 31, Android 12, where the split Bluetooth permissions start.
         */
        fun scanPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
