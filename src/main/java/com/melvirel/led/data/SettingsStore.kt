/*
 * Stores four tunable values (command id, retry count, delay and sensitivity) in a private
 * SharedPreferences file named "settings". load reads them back into an AppSettings and clamps
 * each one to a fixed range, so callers only ever see bounded values. save writes all four in one
 * editor and commits them asynchronously with apply.
 */
package com.melvirel.led.data

import android.content.Context
import android.content.SharedPreferences

/** 把四项可调参数持久化到 SharedPreferences。 */
class SettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing key falls back to its default, and a stored value out of range is clamped: for
     * example, a retryCount of 5 comes back as 3 and a delayMs of -10 comes back as 0.
     */
    fun load(): AppSettings = AppSettings(
        cmdId = prefs.getInt(KEY_CMD_ID, DEFAULT_CMD_ID).coerceIn(0x00, 0xFF),
        retryCount = prefs.getInt(KEY_RETRY_COUNT, DEFAULT_RETRY_COUNT).coerceIn(0, 3),
        delayMs = prefs.getLong(KEY_DELAY_MS, DEFAULT_DELAY_MS).coerceIn(0L, 1000L),
        sensitivity = prefs.getInt(KEY_SENSITIVITY, DEFAULT_SENSITIVITY).coerceIn(1, 100),
    )

    /**
     * Values are written unclamped, and the range is applied only on the next load.
     */
    fun save(settings: AppSettings) {
        prefs.edit()
            .putInt(KEY_CMD_ID, settings.cmdId)
            .putInt(KEY_RETRY_COUNT, settings.retryCount)
            .putLong(KEY_DELAY_MS, settings.delayMs)
            .putInt(KEY_SENSITIVITY, settings.sensitivity)
            .apply()
    }

    companion object {
        private const val KEY_CMD_ID = "cmdId"
        private const val KEY_RETRY_COUNT = "retryCount"
        private const val KEY_DELAY_MS = "delayMs"
        private const val KEY_SENSITIVITY = "sensitivity"

        private const val DEFAULT_CMD_ID = 11
        private const val DEFAULT_RETRY_COUNT = 1
        private const val DEFAULT_DELAY_MS = 80L
        private const val DEFAULT_SENSITIVITY = 27
    }
}
