/*
 * Persists the saved device list as one JSON array string under the "list" key of a private
 * SharedPreferences file. Every operation loads the whole list and writes the whole list back, so
 * upsert and remove are read-modify-save steps. MAC matching ignores case.
 */
package com.melvirel.led.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("devices", Context.MODE_PRIVATE)

    fun load(): List<SavedDevice> {
        val json = prefs.getString("list", "[]")
        // Any parse failure, such as malformed JSON or an entry without "mac", makes load return
        // an empty list, which drops every entry, not just the bad one.
        return runCatching {
            val array = JSONArray(json ?: "[]")
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    add(
                        SavedDevice(
                            mac = obj.getString("mac"),
                            name = obj.optString("name", obj.getString("mac")),
                            enabled = obj.optBoolean("enabled", true),
                            profile = runCatching {
                                // A missing or unrecognised profile name falls back to SCENE_E1
                                // instead of failing the whole load.
                                ProtocolProfile.valueOf(obj.optString("profile", ProtocolProfile.SCENE_E1.name))
                            }.getOrDefault(ProtocolProfile.SCENE_E1),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(devices: List<SavedDevice>) {
        val array = JSONArray()
        devices.forEach {
            array.put(
                JSONObject().apply {
                    put("mac", it.mac)
                    put("name", it.name)
                    put("enabled", it.enabled)
                    put("profile", it.profile.name)
                }
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new list.
        prefs.edit().putString("list", array.toString()).apply()
    }

    fun upsert(device: SavedDevice) {
        val devices = load().toMutableList()
        // "aa:bb" matches a stored "AA:BB", and the entry is replaced with the new device's
        // spelling of the mac.
        val index = devices.indexOfFirst { it.mac.equals(device.mac, ignoreCase = true) }
        if (index >= 0) {
            devices[index] = device
        } else {
            devices.add(device)
        }
        save(devices)
    }

    fun remove(mac: String) {
        // Removes every entry whose mac matches, ignoring case.
        save(load().filterNot { it.mac.equals(mac, ignoreCase = true) })
    }
}
