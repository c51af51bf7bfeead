package com.melvirel.led.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Keeps one [GattSession] per MAC and runs the connect and send batches in its own scope on the
 * main thread. The [gate] bounds how many devices run at once; results and finish callbacks are
 * called on the main thread.
 */
class BleManager(
    private val context: Context,
    private val settingsStore: SettingsStore,
) {
    enum class Status { DISCONNECTED, CONNECTING, CONNECTED, SENDING, OK, ERROR }

    data class Result(val mac: String, val name: String, val ok: Boolean, val message: String?)

    private val sessions = ConcurrentHashMap<String, GattSession>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val gate = Semaphore(MAX_PARALLEL)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The device's session, created on first use and reused after; null where Bluetooth is not
     * available. Its state changes reach [onStatus] of the call that created it.
     */
    fun sessionFor(device: SavedDevice, onStatus: (String, Status) -> Unit): GattSession? {
        sessions[device.mac]?.let { return it }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return null
        val session = GattSession(context, adapter.getRemoteDevice(device.mac)) { state, _ ->
            when (state) {
                GattSession.State.READY -> postStatus(onStatus, device.mac, Status.CONNECTED)
                GattSession.State.ERROR -> postStatus(onStatus, device.mac, Status.ERROR)
                GattSession.State.DISCONNECTED -> postStatus(onStatus, device.mac, Status.DISCONNECTED)
                GattSession.State.CONNECTING, GattSession.State.CONNECTED -> Unit
            }
        }
        return sessions.putIfAbsent(device.mac, session) ?: session
    }

    /** Calls [onStatus] on the main thread: at once when already there, else posted. */
    fun postStatus(onStatus: (String, Status) -> Unit, mac: String, status: Status) {
        if (Looper.myLooper() == Looper.getMainLooper()) onStatus(mac, status)
        else mainHandler.post { onStatus(mac, status) }
    }

    suspend fun connectBlocking(session: GattSession): Boolean = ConnectBlockingJob(session).run()

    suspend fun sendBlocking(session: GattSession, payload: ByteArray, cmdId: Int): Pair<Boolean, String?> =
        SendBlockingJob(session, payload, cmdId).run()

    /** True at once when ready; else up to retryCount + 1 connect attempts. */
    suspend fun ensureConnected(
        session: GattSession,
        retryCount: Int,
        onStatus: (String, Status) -> Unit,
        mac: String,
    ): Boolean {
        if (session.isReady()) return true
        postStatus(onStatus, mac, Status.CONNECTING)
        repeat(retryCount + 1) {
            if (connectBlocking(session)) {
                postStatus(onStatus, mac, Status.CONNECTED)
                return true
            }
        }
        return false
    }

    fun sendToDevices(
        devices: List<SavedDevice>,
        payload: ByteArray,
        cmdId: Int,
        repeatCount: Int,
        onStatus: (String, Status) -> Unit,
        onResult: (List<Result>) -> Unit,
    ) {
        launchBatch(onResult) { results ->
            DeviceSendBatch(devices, gate, { payload }, this@BleManager, onStatus, results, repeatCount, cmdId)(this)
        }
    }

    /** Sends [payloads] in order to each device, the saved delayMs apart. */
    fun sendSequenceToDevices(
        devices: List<SavedDevice>,
        payloads: List<ByteArray>,
        cmdId: Int,
        repeatCount: Int,
        onStatus: (String, Status) -> Unit,
        onResult: (List<Result>) -> Unit,
    ) {
        launchBatch(onResult) { results ->
            sendSequenceToAll(devices, gate, onStatus, results, repeatCount, payloads, cmdId, settingsStore.load().delayMs)
        }
    }

    /** Runs [batch] in the manager's scope, then hands its results on sorted by name. */
    private fun launchBatch(
        onResult: (List<Result>) -> Unit,
        batch: suspend CoroutineScope.(MutableList<Result>) -> Unit,
    ) {
        scope.launch {
            val results = mutableListOf<Result>()
            batch(results)
            onResult(results.sortedWith(ResultNameComparator()))
        }
    }

    fun connectAll(devices: List<SavedDevice>, onStatus: (String, Status) -> Unit, onFinish: () -> Unit) {
        scope.launch {
            ConnectAllBatch(devices, gate, this@BleManager, onStatus).run(this)
            onFinish()
        }
    }

    fun disconnect(mac: String) {
        sessions.remove(mac)?.disconnect()
    }

    fun disconnectAll() {
        sessions.keys.toList().forEach(::disconnect)
    }

    private companion object {
        const val MAX_PARALLEL = 4
    }
}
