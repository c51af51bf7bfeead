/*
 * Builds the shared stores, the BLE manager, the scene dispatcher and the music player, then hosts
 * a bottom navigation bar. Each tab swaps a new fragment into the container. The objects are built
 * in dependency order: settings before the manager, and the manager before the dispatcher and
 * player that send through it. All of this happens before super.onCreate, so restored fragments
 * can read the public fields at once. onDestroy releases the player and then drops every GATT
 * session.
 */
package com.melvirel.led

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.melvirel.led.ble.BleManager
import com.melvirel.led.ble.BleScanner
import com.melvirel.led.ble.SceneDispatcher
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.databinding.ActivityMainBinding
import com.melvirel.led.player.MusicPlayer
import com.melvirel.led.ui.DebugFragment
import com.melvirel.led.ui.DeviceFragment
import com.melvirel.led.ui.SceneFragment

/** The app's one screen: the device, scene and debug tabs over objects they share. */
class MainActivity : AppCompatActivity() {

    /**
     * Public so the fragments reach them through the activity; onCreate assigns all five before
     * any fragment can run.
     */
    lateinit var deviceStore: DeviceStore
    lateinit var settingsStore: SettingsStore
    lateinit var bleManager: BleManager
    lateinit var sceneDispatcher: SceneDispatcher
    lateinit var musicPlayer: MusicPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        // Made before super.onCreate, which may already restore fragments that read them.
        deviceStore = DeviceStore(this)
        settingsStore = SettingsStore(this)
        // Each constructor takes objects made on the lines above it, so these five lines must keep
        // their order.
        bleManager = BleManager(this, settingsStore)
        sceneDispatcher = SceneDispatcher(deviceStore, settingsStore, bleManager)
        musicPlayer = MusicPlayer(this, sceneDispatcher)
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnNavigationItemSelectedListener { item ->
            show(item.itemId)
            // Returning true lets the bar mark the tapped item as selected.
            true
        }
        // After recreation the fragment manager brings back the last page itself, so only a fresh
        // start shows the device tab.
        if (savedInstanceState == null) show(R.id.tab_device)
    }

    private fun show(tabId: Int) {
        // Any id other than scene or debug falls back to the device page. Each tap creates a new
        // fragment, so a page keeps no view state across tab changes.
        val fragment = when (tabId) {
            R.id.tab_scene -> SceneFragment()
            R.id.tab_debug -> DebugFragment()
            else -> DeviceFragment()
        }
        // replace drops the previous page. The commit runs later on the main looper, which is why
        // the tests idle after choosing a tab.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /** Asks for the runtime permissions that scanning and connecting check. */
    fun requestBlePermissions() {
        // The permission set depends on the SDK level, the same set that
        // BleScanner.hasScanPermission checks.
        ActivityCompat.requestPermissions(this, BleScanner.scanPermissions(), REQUEST_BLE)
    }

    override fun onDestroy() {
        // The player, which sends through the dispatcher, is released first; then every session is
        // disconnected before the superclass call.
        musicPlayer.release()
        bleManager.disconnectAll()
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_BLE = 1
    }
}
