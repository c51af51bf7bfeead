/*
 * Turns the session's connection callback into a coroutine resumption, dropping the error text.
 */
package com.melvirel.led.ble

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ConnectResultCallback(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, @Suppress("UNUSED_PARAMETER") err: String?) {
        // Skips resuming after cancellation or an earlier result.
        if (continuation.isActive) continuation.resume(ok)
    }
}
