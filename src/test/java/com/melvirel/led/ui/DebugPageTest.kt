/*
 * Robolectric tests of the debug tab. Two devices are saved: one strip accepts a link and the
 * other refuses it. The saved settings are cmdId 33 and retryCount 0. tap fills in the profile
 * spinner, the cmd id and the raw hex, then clicks. It idles three virtual seconds and returns
 * only the log lines the click added. The tests check the page log, the frames GattSession logged,
 * rejected input that sends nothing, and that leaving the page while a job runs crashes nothing.
 */
package com.melvirel.led.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.melvirel.led.MainActivity
import com.melvirel.led.R
import com.melvirel.led.ble.CommandCodec
import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import com.melvirel.led.crashes
import com.melvirel.led.grantBle
import com.melvirel.led.hex
import com.melvirel.led.idle
import com.melvirel.led.launch
import com.melvirel.led.leaveWhileRunning
import com.melvirel.led.saveDevices
import com.melvirel.led.sentFrames
import com.melvirel.led.strip
import com.melvirel.led.tab
import com.melvirel.led.view
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugPageTest {
    private val good = SavedDevice("AA:00:00:00:00:01", "A 灯")
    private val bad = SavedDevice("AA:00:00:00:00:02", "B 坏灯")
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        grantBle()
        strip(good.mac)
        strip(bad.mac, accept = false)
        // retryCount 0 allows one connect attempt per device, so the refusing strip fails well
        // within the three seconds that tap idles.
        SettingsStore(RuntimeEnvironment.getApplication()).save(AppSettings(cmdId = 33, retryCount = 0))
        saveDevices(good, bad)
        // Each test starts on the debug page.
        activity = launch().apply { tab(R.id.tab_debug) }
    }

    private fun spinnerItems(id: Int) = activity.view<Spinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Taps [button] with [profile], [cmdId] and [input] filled in; gives the log lines it adds. */
    private fun tap(button: Int, profile: Int = 0, cmdId: String = "33", input: String = ""): List<String> {
        // The line count before the click is recorded, so only the lines this click adds are
        // returned.
        val before = log().size
        activity.view<Spinner>(R.id.profileSpinner).setSelection(profile)
        activity.view<EditText>(R.id.cmdIdInput).setText(cmdId)
        activity.view<EditText>(R.id.rawInput).setText(input)
        activity.view<View>(button).performClick()
        idle(3000)
        return log().drop(before)
    }

    /**
     * trimEnd drops the trailing newline, so the list has no empty last entry.
     */
    private fun log() = activity.view<TextView>(R.id.logText).text.toString().trimEnd().lines()

    @Test
    fun sendLogsPayloadFramesAndEachDevicesResult() {
        assertEquals(listOf("幻彩情景 E1", "帘子屏 E2", "原始 Hex"), spinnerItems(R.id.profileSpinner))
        assertEquals("33", activity.view<EditText>(R.id.cmdIdInput).text.toString())
        // The first device entry targets every enabled device and shows their count; then each
        // device follows as its name, two spaces and its MAC.
        assertEquals(listOf("全部启用设备（2）", "A 灯  ${good.mac}", "B 坏灯  ${bad.mac}"), spinnerItems(R.id.deviceSpinner))

        val e1 = CommandCodec.rawPayload(E1SceneCatalog.scenes.first().payloadHex)
        assertEquals(
            listOf(
                "→ 幻彩情景 E1 · 2 台",
                "payload: ${hex(e1)}",
                "frame(seq=1): " + CommandCodec.frames(e1, 1, 33, 20).joinToString(" | ") { hex(it) },
                "✓ A 灯 发送成功",
                "✗ B 坏灯 连接失败",
            ),
            tap(R.id.sendButton),
        )
        // After the seq byte, 21 is cmdId 33 in hex, followed by frame 0 of 1 and the payload.
        assertEquals("21 00 01 ${hex(e1)}", sentFrames().last().substringAfter(" "))

        // One device, non-numeric cmd id (0x0B), E2's built-in example.
        activity.view<Spinner>(R.id.deviceSpinner).setSelection(1)
        // Index 1 is the payload line, after the heading line. The non-numeric cmd id leads to 0B
        // in the frame below.
        assertEquals("payload: ${CurtainCatalog.TEXT_PAYLOAD_HEX}", tap(R.id.sendButton, profile = 1, cmdId = "x")[1])
        assertEquals("0B 00 01 ${CurtainCatalog.TEXT_PAYLOAD_HEX}", sentFrames().last().substringAfter(" "))

        // The frame log is cleared, so the empty checks below show that neither rejected input
        // sent anything.
        ShadowLog.clear()
        // One bad token rejects the whole input, and the next call, with empty input, is rejected
        // the same way.
        assertEquals(listOf("✗ payload 为空或 hex 格式无效"), tap(R.id.sendButton, profile = 2, input = "E1 0Z"))
        assertEquals(listOf("✗ payload 为空或 hex 格式无效"), tap(R.id.sendButton, profile = 2))
        assertEquals(emptyList<String>(), sentFrames())

        activity.view<Spinner>(R.id.deviceSpinner).setSelection(0)
        // Overwrites the store with one disabled device, so the all-enabled entry selected above
        // has no device to send to.
        saveDevices(good.copy(enabled = false))
        assertEquals(listOf("✗ 没有可用设备，请先在「设备」页添加并启用"), tap(R.id.sendButton, profile = 2, input = "E1 01"))
        assertEquals(emptyList<String>(), sentFrames())
    }

    @Test
    fun connectLogsStartAndEnd() {
        // Exactly a start line with the device count and an end line are logged; no line is added
        // per device.
        assertEquals(listOf("→ 连接 2 台…", "连接流程结束"), tap(R.id.connectButton))
        // An empty store makes connect refuse at once.
        saveDevices()
        assertEquals(listOf("✗ 没有可用设备"), tap(R.id.connectButton))
    }

    @Test
    fun leavingThePageWhileASendOrConnectRunsKeepsTheApp() {
        // The handler is installed before any job starts, so every later uncaught main-thread
        // exception is collected.
        val crashes = crashes()
        // Each job is started, its page is left for the scene tab, and it runs to its end off the
        // page before the test returns.
        for (button in listOf(R.id.sendButton, R.id.connectButton)) {
            activity.leaveWhileRunning(R.id.tab_debug, R.id.tab_scene) { activity.view<View>(button).performClick() }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
