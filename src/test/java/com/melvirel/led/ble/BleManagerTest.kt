/*
 * Drives BleManager against Robolectric's Bluetooth shadows. One strip accepts a link and the
 * other refuses it. idle(5000) runs the manager's main-thread coroutines and the shadow callbacks
 * in virtual time before anything is checked. The tests cover name-sorted results and the written
 * frame bytes, the spacing of a sequence, and the final status of each device after connectAll.
 */
package com.melvirel.led.ble

import android.bluetooth.BluetoothAdapter
import android.os.SystemClock
import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.grantBle
import com.melvirel.led.hex
import com.melvirel.led.idle
import com.melvirel.led.sentFrames
import com.melvirel.led.strip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    /**
     * Each test gets a new manager over a new settings store, so saved delays never leak between
     * tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val settingsStore = SettingsStore(app)
    private val manager = BleManager(app, settingsStore)
    /**
     * The names start with A and B, so sorting by name puts the good device first.
     */
    private val good = SavedDevice("AA:AA:AA:AA:AA:01", "A good")
    private val bad = SavedDevice("AA:AA:AA:AA:AA:02", "B bad")

    @Before
    fun setUp() {
        grantBle()
        strip(good.mac)
        strip(bad.mac, accept = false)
    }

    /**
     * Every BluetoothGatt the shadow device handed out, one for each connect attempt.
     */
    private fun gattsOf(mac: String) = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).bluetoothGatts

    @Test
    fun sendToTwoDevicesGivesResultsSortedByNameAndWritesThePayload() {
        var results: List<BleManager.Result>? = null
        // Sends payload E1 01 02 with cmdId 11 and repeatCount 1, and ignores status updates.
        manager.sendToDevices(listOf(good, bad), byteArrayOf(0xE1.toByte(), 1, 2), 11, 1, { _, _ -> }) { results = it }
        idle(5000)

        assertEquals(
            listOf(BleManager.Result(good.mac, good.name, true, null), BleManager.Result(bad.mac, bad.name, false, "连接失败")),
            results,
        )
        // Header [seq 1, cmdId 11, frame 0 of 1], then the payload.
        assertEquals("01 0B 00 01 E1 01 02", hex(shadowOf(gattsOf(good.mac).single()).latestWrittenBytes))
        // retryCount 1: two connect attempts to the device that refuses.
        assertEquals(2, gattsOf(bad.mac).size)
    }

    @Test
    fun sequenceSendsPayloadsInOrderWithTheSavedGap() {
        // Saved before the call, since sendSequenceToDevices reads delayMs at the moment it is
        // called.
        settingsStore.save(AppSettings(delayMs = 500))
        val times = mutableMapOf<BleManager.Status, Long>()
        var results: List<BleManager.Result>? = null
        manager.sendSequenceToDevices(listOf(good), listOf(byteArrayOf(1), byteArrayOf(2, 3)), 10, 0,
            { _, status -> times[status] = SystemClock.uptimeMillis() }) { results = it }
        idle(5000)

        assertEquals(listOf(BleManager.Result(good.mac, good.name, true, null)), results)
        // The seq byte rises from 01 to 02 for each payload; 0A is cmdId 10, and each payload fits
        // in frame 0 of 1.
        assertEquals(listOf("01 0A 00 01 01", "02 0A 00 01 02 03"), sentFrames())
        // times holds the latest uptime at which each status was reported, and at least two saved
        // delays of 500 ms must lie between SENDING and OK.
        assertTrue(times.getValue(BleManager.Status.OK) - times.getValue(BleManager.Status.SENDING) >= 2 * 500)
    }

    @Test
    fun connectAllEndsInConnectedOrErrorThenFinishes() {
        val events = mutableListOf<String>()
        manager.connectAll(listOf(good, bad), { mac, status -> events += "$mac $status" }) { events += "finish" }
        idle(5000)

        // Only the last event for each MAC is checked, since CONNECTING is reported before the
        // final state.
        assertEquals("${good.mac} CONNECTED", events.last { it.startsWith(good.mac) })
        assertEquals("${bad.mac} ERROR", events.last { it.startsWith(bad.mac) })
        // onFinish comes after every per-device event.
        assertEquals("finish", events.last())
    }
}
