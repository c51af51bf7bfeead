/*
 * Tests the scene tab of MainActivity under Robolectric. Each test saves a set of devices, opens
 * the app on that tab, clicks buttons and advances time with idle, then checks the status texts,
 * the toasts and the BLE frames that were logged. setUp gives every media item a length of 200
 * seconds and saves settings with cmdId 0x21, no retries and sensitivity 50. takeSent empties the
 * frame log, so each check sees only the frames sent since the previous call.
 */
package com.melvirel.led.ui

import android.view.MotionEvent
import android.view.View
import com.google.android.material.slider.Slider
import android.widget.TextView
import com.melvirel.led.MainActivity
import com.melvirel.led.R
import com.melvirel.led.ble.CommandCodec
import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.ProtocolProfile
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScenePageTest {
    private val e1 = SavedDevice("AA:00:00:00:00:01", "A 灯")
    /**
     * Registered with accept = false. The tests expect connecting to it to fail and its name to
     * appear with "连接失败".
     */
    private val bad = SavedDevice("AA:00:00:00:00:02", "B 坏灯")
    private val curtain = SavedDevice("AA:00:00:00:00:03", "C 幕布", profile = ProtocolProfile.CURTAIN_E2)
    private val raw = SavedDevice("AA:00:00:00:00:04", "D Raw", profile = ProtocolProfile.RAW_HEX)
    /**
     * Disabled, so it counts toward the "已连接 0/3" total but not toward "已启用 2 台", and connectAll
     * skips it.
     */
    private val off = SavedDevice("AA:00:00:00:00:05", "E 停用", enabled = false)

    @Before
    fun setUp() {
        grantBle()
        strip(e1.mac)
        strip(bad.mac, accept = false)
        strip(curtain.mac)
        strip(raw.mac)
        // Three minutes twenty of music, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
        // cmdId 0x21 becomes the first byte of every E1 frame in e1Normal and e1Rhythm.
        // Sensitivity 50 is the value the default rhythm frame must carry.
        SettingsStore(RuntimeEnvironment.getApplication()).save(AppSettings(cmdId = 0x21, retryCount = 0, sensitivity = 50))
    }

    /**
     * The devices are saved before launch so the page finds them when it starts. The tab is
     * selected after launch.
     */
    private fun open(vararg devices: SavedDevice): MainActivity {
        saveDevices(*devices)
        return launch().apply { tab(R.id.tab_scene) }
    }

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * E1 frames start with the saved cmdId and then 00 01. Curtain frames start with 0A, whatever
     * cmdId is saved.
     */
    private val e1Normal = "21 00 01 " + E1SceneCatalog.normal.payloadHex
    private val curtainNormal = "0A 00 01 " + CurtainCatalog.NORMAL_PAYLOAD_HEX
    /**
     * The curtain's rhythm scene takes two frames, the text payload and then the apply payload.
     */
    private val curtainRhythm = listOf(CurtainCatalog.TEXT_PAYLOAD_HEX, CurtainCatalog.APPLY_PAYLOAD_HEX).map { "0A 00 01 $it" }
    /**
     * The rhythm payload is expected with the given sensitivity written in by
     * CommandCodec.e1WithSensitivity.
     */
    private fun e1Rhythm(sensitivity: Int) =
        "21 00 01 " + hex(CommandCodec.e1WithSensitivity(CommandCodec.rawPayload(E1SceneCatalog.rhythm.payloadHex), sensitivity))

    /** The frames sent since the last call, each without its seq byte, sorted (devices run at once). */
    private fun takeSent(): List<String> = sentFrames().map { it.substringAfter(" ") }.sorted().also { ShadowLog.clear() }

    @Test
    fun summaryConnectAllAndDisconnectAll() {
        val activity = open(e1, bad, off)
        assertEquals("已连接 0/3", activity.text(R.id.statusText))
        assertEquals("已启用 2 台 · 开始：平时→2:30律动 · Found Key：律动", activity.text(R.id.subStatusText))

        activity.view<View>(R.id.connectAllButton).performClick()
        // With three seconds of idle time, e1 connects and bad refuses, which gives 1 of the 2
        // enabled devices online.
        idle(3000)
        assertEquals("连接完成：1/2 台在线", activity.text(R.id.resultText))
        assertEquals("已连接 1/3", activity.text(R.id.statusText))

        activity.view<View>(R.id.disconnectAllButton).performClick()
        idle()
        assertEquals("已断开全部连接", activity.text(R.id.resultText))
        assertEquals("已连接 0/3", activity.text(R.id.statusText))
    }

    @Test
    fun connectAllWithNoEnabledDeviceToasts() {
        val activity = open(off)
        assertEquals("所有灯带都被禁用了，去「设备」页启用", activity.text(R.id.subStatusText))
        activity.view<View>(R.id.connectAllButton).performClick()
        assertEquals("请先在「设备」页添加并启用灯带", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun carnivalSendsNormalThenRhythmAt230ThenNormalAtItsEnd() {
        val activity = open(e1, bad, curtain, raw)
        activity.view<View>(R.id.playCarnivalButton).performClick()
        idle(3000)
        assertEquals("Carnival：播放中 0:02 / 3:20 · 2:30 自动切律动", activity.text(R.id.musicStatusText))
        // Only three targets are counted. The RAW_HEX device gets no scene frame, so takeSent
        // shows frames for the curtain and E1 only.
        assertEquals("「平时」发送完成：2/3 台成功\n• B 坏灯（${bad.mac}）：连接失败", activity.text(R.id.resultText))
        assertEquals(listOf(curtainNormal, e1Normal).sorted(), takeSent())

        // Playback time so far is 3 + 146 = 149 s, just under the 2:30 switch, so nothing has been
        // sent yet. The next 3 s reach 152 s and trigger the rhythm frames.
        idle(146_000)
        assertEquals(emptyList<String>(), takeSent())
        idle(3_000)
        assertEquals((curtainRhythm + e1Rhythm(50)).sorted(), takeSent())

        // At 212 s the 200-second track has ended, so the page reports the end and sends the
        // normal scene again.
        idle(60_000)
        assertEquals("Carnival：播放结束", activity.text(R.id.musicStatusText))
        assertEquals(listOf(curtainNormal, e1Normal).sorted(), takeSent())
    }

    @Test
    fun foundKeySendsRhythmAtOnce() {
        val activity = open(e1, curtain)
        activity.view<View>(R.id.playFoundKeyButton).performClick()
        idle(3000)
        assertEquals("Found Key：播放中 0:02 / 3:20 · 律动模式", activity.text(R.id.musicStatusText))
        assertEquals("「律动」发送完成：2/2 台成功", activity.text(R.id.resultText))
        assertEquals((curtainRhythm + e1Rhythm(50)).sorted(), takeSent())
    }

    @Test
    fun stopMusicSendsNormalOrToastsWithNoDevice() {
        val activity = open(e1)
        activity.view<View>(R.id.playFoundKeyButton).performClick()
        idle(3000)
        // Clears the rhythm frames sent by play, so the later check sees only what stop sends.
        takeSent()
        activity.view<View>(R.id.stopMusicButton).performClick()
        idle(3000)
        assertEquals("Found Key：已停止", activity.text(R.id.musicStatusText))
        assertEquals("「平时」发送完成：1/1 台成功", activity.text(R.id.resultText))
        assertEquals(listOf(e1Normal), takeSent())

        // With only the disabled device saved and no relaunch, stop has no enabled device and
        // toasts instead of sending.
        saveDevices(off)
        activity.view<View>(R.id.playFoundKeyButton).performClick()
        activity.view<View>(R.id.stopMusicButton).performClick()
        assertEquals("没有已启用的设备", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sensitivitySliderSavesAndTheNextRhythmCarriesIt() {
        val activity = open(e1)
        assertEquals("律动灵敏度：50（1–100）", activity.text(R.id.sensitivityLabel))
        // A tap at the slider's right end, as a user's finger gives it.
        val slider = activity.view<Slider>(R.id.sensitivitySlider)
        // A down event and then an up event at the last pixel of the track move the slider to its
        // maximum of 100. The label and the stored setting follow from that.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width - 1f, slider.height / 2f, 0))
        }
        assertEquals("律动灵敏度：100（1–100）", activity.text(R.id.sensitivityLabel))
        assertEquals(100, SettingsStore(activity).load().sensitivity)

        activity.view<View>(R.id.playFoundKeyButton).performClick()
        idle(3000)
        // The next rhythm frame picks up the saved value, 100 instead of 50.
        assertEquals(listOf(e1Rhythm(100)), takeSent())
    }

    @Test
    fun leavingThePageWhileConnectingOrSendingKeepsTheApp() {
        val activity = open(e1, curtain)
        val crashes = crashes()
        // Each click starts work and then moves the view from the scene tab to the debug tab
        // through leaveWhileRunning. The crashes list must stay empty for both buttons.
        for (button in listOf(R.id.connectAllButton, R.id.stopMusicButton)) {
            activity.leaveWhileRunning(R.id.tab_scene, R.id.tab_debug) { activity.view<View>(button).performClick() }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
