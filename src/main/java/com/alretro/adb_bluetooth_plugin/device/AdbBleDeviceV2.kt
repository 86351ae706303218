package com.alretro.adb_bluetooth_plugin.device

import com.alretro.adb_bluetooth_plugin.adbUtils.Constant
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager
import com.clj.fastble.data.BleDevice
import com.example.btInteraction.AdbBle
import org.json.JSONObject

/**
 * Second-generation module: the first generation's key exchange and commands, plus the settings
 * query and the settings (auto setting, auto sensing, share, unshare).
 */
class AdbBleDeviceV2(
    manager: IAdbBleManager,
    adbBle: AdbBle,
    bleDevice: BleDevice,
    keyBluetooth: String?,
    userId: String?,
    type: String?
) : AdbBleDeviceV1(manager, adbBle, bleDevice, keyBluetooth, userId, type) {

    private val TAG = "AdbBleDeviceV2"

    // Pending callbacks by setting item; SETTINGS_QUERY stands for the settings query.
    private val pending = LinkedHashMap<Int, Pair<(Map<String, Any?>) -> Unit, (String, String) -> Unit>>()

    override fun bluetoothSeetingQuery(success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        val secret = mapSecret ?: return CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
        send(SETTINGS_QUERY, adbBle.settingQuery(manager.application, secret["WriteKeyPhone"], secret["HMACKeyPhone"], ivPhoneNumber, serialNumber), success, failed)
    }

    override fun autoSeeting(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        setting(commandId, byteArrayOf(commandParameter.toByte()), success, failed)
    }

    override fun autosensing(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        setting(commandId, byteArrayOf(commandParameter.toByte()), success, failed)
    }

    override fun usershare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        setting(Constant.settingShare.toInt(), uuid.toByteArray(), success, failed)
    }

    override fun unshare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        setting(Constant.settingUnshare.toInt(), uuid.toByteArray(), success, failed)
    }

    private fun setting(item: Int, value: ByteArray, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        val secret = mapSecret ?: return CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
        send(item, adbBle.bluetoothSetting(secret["WriteKeyPhone"], secret["HMACKeyPhone"], ivPhoneNumber, serialNumber, byteArrayOf(item.toByte()), value), success, failed)
    }

    private fun send(key: Int, data: ByteArray?, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        if (data == null) return CallbackHelper.invokeFailed(failed, ErrorStatus.ERROR)
        write(data, { pending[key] = success to failed }, failed)
        serialNumberAdd()
    }

    override fun onApplicationData(decrypt: ByteArray) {
        val key = when (decrypt[2]) {
            Constant.SettingStatus -> SETTINGS_QUERY
            Constant.Setting -> decrypt[21].toInt()
            else -> return
        }
        val (success, failed) = pending.remove(key) ?: return
        val reply = JSONObject(adbBle.getEncryptBikeStatusResult(decrypt))
        val result = reply.getString("dataresult")
        Utils.log(TAG, "reply $key: $result")
        if (reply.getString("result") == "success") {
            CallbackHelper.invokeSuccess(success, "0", result)
        } else {
            CallbackHelper.invokeFailed(failed, ErrorStatus.ERROR)
        }
    }

    private companion object {
        const val SETTINGS_QUERY = -1
    }
}
