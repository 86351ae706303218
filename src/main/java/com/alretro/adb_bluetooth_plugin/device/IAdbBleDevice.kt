package com.alretro.adb_bluetooth_plugin.device

import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager

/** One generation of ADB module on the current link. */
interface IAdbBleDevice {
    val manager: IAdbBleManager
    var keyBluetooth: String?
    var userId: String?
    var type: String?

    /** Starts the key exchange. */
    fun firstSend()

    fun inquireFromTbox(success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun bluetoothSeetingQuery(success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun autoSeeting(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun autosensing(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun usershare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun unshare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun command(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit)

    fun onCharacteristicChanged(data: ByteArray)
}
