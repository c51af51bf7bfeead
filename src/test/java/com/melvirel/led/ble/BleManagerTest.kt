package com.melvirel.led.ble

import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.grantBle
import com.melvirel.led.idle
import com.melvirel.led.strip
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.bluetooth.BluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = BleManager(app, SettingsStore(app))
    private val good = SavedDevice("AA:AA:AA:AA:AA:01", "B good")
    private val bad = SavedDevice("AA:AA:AA:AA:AA:02", "A bad")

    @Before
    fun setUp() {
        grantBle()
        strip(good.mac)
        strip(bad.mac, accept = false)
    }

    @Test
    fun sendToTwoDevicesGivesSortedResults() {
        var results: List<BleManager.Result>? = null
        manager.sendToDevices(listOf(good, bad), byteArrayOf(0xE1.toByte(), 1, 2), 11, 0, { _, _ -> }) { results = it }
        idle(5000)
        println(results)
    }
}
