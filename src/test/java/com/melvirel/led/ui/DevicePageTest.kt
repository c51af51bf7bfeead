/*
 * Robolectric tests of the device tab. They cover adding a device through the permission check and
 * the scan dialog, and how the list shows rows and saves the enable switch. They cover the per-row
 * test, which sends the row's profile payloads and then shows a toast, a status text and a dot
 * colour. They also cover the more menu, which sets the profile, renames and deletes, and closes
 * the deleted device's GATT link. The last test checks that leaving the page while a test runs
 * crashes nothing. What the page saves is read back directly through DeviceStore.
 */
package com.melvirel.led.ui

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowPopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvirel.led.R
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.crashes
import com.melvirel.led.grantBle
import com.melvirel.led.idle
import com.melvirel.led.latestDialog
import com.melvirel.led.launch
import com.melvirel.led.leaveWhileRunning
import com.melvirel.led.rows
import com.melvirel.led.view
import com.melvirel.led.MainActivity
import com.melvirel.led.saveDevices
import com.melvirel.led.strip
import com.melvirel.led.sentFrames
import com.melvirel.led.hex
import com.melvirel.led.ble.CommandCodec
import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.ProtocolProfile
import com.melvirel.led.data.SettingsStore
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicePageTest {
    /**
     * This store uses the same application storage as the activity, so load() sees what the page
     * saved.
     */
    private val store = DeviceStore(RuntimeEnvironment.getApplication())

    @Test
    fun addAsksForPermissionThenScanListsDevicesAndATapSavesOne() {
        val activity = launch()
        // Nothing is granted yet, so add shows the missing-permission toast and asks the activity
        // for permissions.
        activity.view<View>(R.id.addButton).performClick()
        assertEquals("缺少扫描权限，请在系统设置中授予", ShadowToast.getTextOfLatestToast())
        // lastRequestedPermission records the request that requestBlePermissions made.
        assertEquals(true, shadowOf(activity).lastRequestedPermission.requestedPermissions.isNotEmpty())

        grantBle()
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // Turning the adapter on lets BleScanner.start pass its checks.
        shadowOf(adapter).setEnabled(true)
        val named = adapter.getRemoteDevice("11:22:33:44:55:01").also { shadowOf(it).setName("灯带 A") }
        // This device has no name and its result has no scan record, so it is listed under its
        // MAC.
        val unnamed = adapter.getRemoteDevice("11:22:33:44:55:02")
        // Robolectric's scanner hands its results to a scan when it starts.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Each result has a null scan record, an RSSI of -40 or -70, and timestamp 0.
        scanner.addScanResult(ScanResult(named, null, -40, 0))
        scanner.addScanResult(ScanResult(unnamed, null, -70, 0))
        activity.view<View>(R.id.addButton).performClick()
        // Runs the onUpdate calls the scanner posted.
        idle()

        val dialog = latestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.scanList)!!
        assertEquals("找到 2 台，点击添加", dialog.findViewById<TextView>(R.id.scanHint)!!.text.toString())
        assertEquals(
            listOf(listOf("灯带 A", "11:22:33:44:55:01 · -40 dBm"), listOf("11:22:33:44:55:02", "11:22:33:44:55:02 · -70 dBm")),
            list.rows(),
        )
        // A tap on a scan row saves that device, shows a toast and refreshes the page list
        // underneath.
        list.getChildAt(0).performClick()
        idle()
        assertEquals("已添加 灯带 A", ShadowToast.getTextOfLatestToast())
        // Saved with SavedDevice's defaults for everything but MAC and name.
        assertEquals(listOf(SavedDevice("11:22:33:44:55:01", "灯带 A")), store.load())
        assertEquals(View.GONE, activity.view<View>(R.id.emptyText).visibility)
        assertEquals("灯带 A", activity.view<RecyclerView>(R.id.deviceList).rows().single().first())

        // A second tap on the same result is answered with the already-added toast.
        list.getChildAt(0).performClick()
        assertEquals("已经添加过了", ShadowToast.getTextOfLatestToast())
    }

    private val e1 = SavedDevice("AA:00:00:00:00:01", "E1 灯")
    /**
     * Disabled, to show later that a row's test button ignores the switch.
     */
    private val curtain = SavedDevice("AA:00:00:00:00:02", "幕布", enabled = false, profile = ProtocolProfile.CURTAIN_E2)
    private val raw = SavedDevice("AA:00:00:00:00:03", "Raw", profile = ProtocolProfile.RAW_HEX)

    private fun MainActivity.rowView(i: Int, id: Int): View = view<RecyclerView>(R.id.deviceList).getChildAt(i).findViewById(id)!!

    @Test
    fun listShowsEachDeviceAndTheSwitchSavesIt() {
        saveDevices(e1, curtain)
        val activity = launch()
        assertEquals(
            listOf(
                listOf("E1 灯", "AA:00:00:00:00:01 · 幻彩情景 E1", "未连接"),
                listOf("幕布", "AA:00:00:00:00:02 · 帘子屏 E2", "未连接"),
            ),
            activity.view<RecyclerView>(R.id.deviceList).rows(),
        )
        // createdFromResId names the drawable behind the dot, which is gray before any test.
        assertEquals(R.drawable.dot_gray, shadowOf(activity.rowView(0, R.id.statusDot).background).createdFromResId)
        val switch = activity.rowView(1, R.id.enabledSwitch) as SwitchMaterial
        assertFalse(switch.isChecked)
        // One click checks the switch, and the second saved device now loads as enabled.
        switch.performClick()
        assertEquals(true, store.load()[1].enabled)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun testSendsTheProfilesPayloadAndToastsTheResult() {
        grantBle()
        // cmdId 0x21, and retryCount 0 so the refusing fourth device costs one attempt.
        SettingsStore(RuntimeEnvironment.getApplication()).save(AppSettings(cmdId = 0x21, retryCount = 0))
        strip(e1.mac)
        strip(curtain.mac)
        // The fourth device is saved with default settings; its strip refuses links.
        saveDevices(e1, curtain, raw, SavedDevice("AA:00:00:00:00:04", "坏灯"))
        strip("AA:00:00:00:00:04", accept = false)
        val activity = launch()
        val e1Hex = hex(CommandCodec.rawPayload(E1SceneCatalog.scenes.first().payloadHex))

        activity.rowView(0, R.id.testButton).performClick()
        idle(3000)
        assertEquals("测试成功", ShadowToast.getTextOfLatestToast())
        // The header is seq 01, cmdId 21, frame 0 of 1, then the first E1 scene's payload.
        assertEquals(listOf("01 21 00 01 $e1Hex"), sentFrames())
        assertEquals(listOf("E1 灯", "AA:00:00:00:00:01 · 幻彩情景 E1", "成功"), activity.view<RecyclerView>(R.id.deviceList).rows()[0])
        // Success sets both the status text and a green dot.
        assertEquals(R.drawable.dot_green, shadowOf(activity.rowView(0, R.id.statusDot).background).createdFromResId)

        activity.rowView(3, R.id.testButton).performClick()
        idle(3000)
        // The failure toast carries the reason, and the dot turns red.
        assertEquals("测试失败：连接失败", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.dot_red, shadowOf(activity.rowView(3, R.id.statusDot).background).createdFromResId)

        // The curtain row is disabled but its test still sends.
        activity.rowView(1, R.id.testButton).performClick()
        idle(3000)
        assertEquals("测试成功", ShadowToast.getTextOfLatestToast())
        // The curtain sends two payloads, text and then apply, each in one frame. Their cmdId byte
        // is 0A rather than the saved 0x21.
        assertEquals(
            listOf(CurtainCatalog.TEXT_PAYLOAD_HEX, CurtainCatalog.APPLY_PAYLOAD_HEX).map { "0A 00 01 $it" },
            sentFrames().drop(1).map { it.substringAfter(" ") },
        )

        // A raw-hex row refuses to test, and no frame is added to the three already sent.
        activity.rowView(2, R.id.testButton).performClick()
        idle(3000)
        assertEquals("原始 Hex 请到「调试」页发送", ShadowToast.getTextOfLatestToast())
        assertEquals(3, sentFrames().size)
    }

    /**
     * Depth-first search for the first EditText under a view, such as the rename dialog's input.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /**
     * Opens the first row's popup, picks the item by its title and calls the listener the way a
     * tap would, then idles.
     */
    private fun MainActivity.more(title: String) {
        rowView(0, R.id.moreButton).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // single fails unless exactly one item has that title.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    @Test
    fun moreMenuSavesProfileRenamesAndDeletes() {
        grantBle()
        strip(e1.mac)
        saveDevices(e1)
        val activity = launch()

        activity.more("协议档位")
        val profiles = latestDialog().listView
        // The second entry of the profile dialog saves CURTAIN_E2.
        profiles.performItemClick(profiles.getChildAt(1), 1, 1)
        idle()
        assertEquals(ProtocolProfile.CURTAIN_E2, store.load().single().profile)

        // A blank name is ignored and the old name stays; a non-blank one is saved and shown.
        for (name in listOf("   ", "新名字")) {
            activity.more("重命名")
            val dialog = latestDialog()
            dialog.window!!.decorView.editText()!!.setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(if (name.isBlank()) e1.name else name, store.load().single().name)
        }
        assertEquals("新名字", activity.view<RecyclerView>(R.id.deviceList).rows().single().first())

        // Running a test creates the session that the delete must close.
        activity.rowView(0, R.id.testButton).performClick()
        idle(3000)
        // One connect attempt gave exactly one GATT object.
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(e1.mac)).bluetoothGatts.single()
        activity.more("删除")
        // Confirms the delete dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<SavedDevice>(), store.load())
        // Deleting also closes the device's GATT link, not just the stored entry.
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(0, activity.view<RecyclerView>(R.id.deviceList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.emptyText).visibility)
    }

    @Test
    fun leavingThePageWhileATestRunsKeepsTheApp() {
        grantBle()
        strip(e1.mac)
        strip(curtain.mac)
        saveDevices(e1, curtain)
        val crashes = crashes()
        val activity = launch()
        // Rows 0 and 1 cover a single E1 payload and the curtain's two-payload send, each left
        // running while the scene tab shows.
        for (row in 0..1) {
            activity.leaveWhileRunning(R.id.tab_device, R.id.tab_scene) { activity.rowView(row, R.id.testButton).performClick() }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
