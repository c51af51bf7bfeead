package com.melvirel.led

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvirel.led.ble.GattSession
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.util.Hex
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Runs the main looper for [ms] of virtual time, and everything that falls due in it. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Chooses a tab in the bottom navigation, as a tap on it does. */
fun MainActivity.tab(id: Int) {
    view<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
    idle()
}

/** Starts a job with [start], leaves for tab [away] before it ends, lets it end, and comes back to [home]. */
fun MainActivity.leaveWhileRunning(home: Int, away: Int, start: () -> Unit) {
    start()
    tab(away)
    idle(3000)
    tab(home)
}

/** The shown rows of a list, each as the texts of its TextViews. */
fun RecyclerView.rows(): List<List<String>> = (0 until childCount).map { i ->
    val row = getChildAt(i)
    val texts = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView && v !is Button) texts += v.text.toString()
        if (v is ViewGroup) for (j in 0 until v.childCount) walk(v.getChildAt(j))
    }
    walk(row)
    texts
}

/** Exceptions that reach the main thread uncaught from now on, each of which ends the app on a phone. */
fun crashes(): List<Throwable> = mutableListOf<Throwable>().also { list ->
    Thread.currentThread().setUncaughtExceptionHandler { _, e -> list += e }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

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
