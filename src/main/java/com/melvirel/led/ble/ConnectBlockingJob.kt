/*
 * Suspends the caller until the session reports its connection result, then returns that success
 * flag.
 */
package com.melvirel.led.ble

import kotlinx.coroutines.suspendCancellableCoroutine

/** [GattSession.connect] como función suspend cancelable. */
internal class ConnectBlockingJob(private val session: GattSession) {
    suspend fun run(): Boolean = suspendCancellableCoroutine { cont ->
        session.connect(ConnectResultCallback(cont))
    }
}
