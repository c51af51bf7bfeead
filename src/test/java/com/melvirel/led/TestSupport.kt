package com.melvirel.led

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import com.melvirel.led.ble.GattSession
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.util.Hex
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper for [ms] of virtual time, and everything that falls due in it. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** What a user grants in the system's permission dialog. */
fun grantBle() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.ACCESS_FINE_LOCATION,
)

fun saveDevices(vararg devices: SavedDevice) = DeviceStore(RuntimeEnvironment.getApplication()).save(devices.toList())

/**
 * An LED strip at [mac] as Robolectric's Bluetooth shadows give it: it accepts a link with the
 * 0xFFFF service and 0xFF01 characteristic, or refuses it.
 */
fun strip(mac: String, accept: Boolean = true) {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    shadowOf(device).setGattConnectionInterceptor { gatt ->
        if (accept) {
            val service = BluetoothGattService(GattSession.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    GattSession.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                )
            )
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(mac)
        } else {
            // 133 is the status Android reports when a device does not answer a connect.
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
    }
}

/** The frames of each send that GattSession logged, in order, as hex. */
fun sentFrames(): List<String> = ShadowLog.getLogsForTag("MelviRel").map { it.msg.substringAfter(" frames=").substringAfter(" ") }

fun hex(bytes: ByteArray) = Hex.bytesToHex(bytes)
