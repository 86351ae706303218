/*
 * Turns each bridge call's DataWrapper parameters into typed arguments and forwards them to one of
 * two singletons, AdbBleManager or BlueToothControlGl, with outcomes reported through the success
 * and failed lambdas. Most AdbBleManager commands first check the BleManager adapter state and
 * then the manager's link. On either failure they reply with an ErrorStatus through CallbackHelper
 * and forward nothing. The status queries answer directly with CallbackHelper.invokeSuccess, using
 * a status code and a message. Calls routed to BlueToothControlGl pass their values straight
 * through without those checks. The class keeps no state of its own; all connection state lives in
 * the singletons.
 */
package com.alretro.adb_bluetooth_plugin.bridge

import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.welteno.adbbledemo.IAdbBleBridge
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bluetooth.BlueToothControlGl
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import com.alretro.adb_bluetooth_plugin.manager.BleStatus
import com.clj.fastble.BleManager

class AdbBleBridgeImpl : IAdbBleBridge {


    /**
     * Absent keys come back as "" because getString defaults to that. Only the MAC and the type
     * are required, so the name, key and uuid may reach the manager empty. The manager receives
     * both callbacks and reports the outcome itself.
     */
    override fun initBluetooth(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log("initBluetooth", "param is ${params.params}")
        val bluetoothName = params.getString("bluetoothName")
        val bluetoothMac = params.getString("bluetoothMac")
        val bluetoothKey = params.getString("bluetoothKey")
        val uuid = params.getString("uuid")
        val type = params.getString("type")
        if (TextUtils.isEmpty(bluetoothMac) || TextUtils.isEmpty(type)) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.JSON_EXCEPTION)
            return
        }
        AdbBleManager.getInstance().initBle(bluetoothName, bluetoothMac, bluetoothKey, uuid, type, success, failed)
    }

    /**
     * Runs the same required-field check as initBluetooth but connects through BlueToothControlGl,
     * which takes the type as an Int.
     */
    override fun initNewBluetooth(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Log.e("initBluetooth", "initBluetooth-----")
        Utils.log("initBluetooth", "哈哈哈哈哈param is ${params.params}")
        val bluetoothName = params.getString("bluetoothName", "")
        val bluetoothMac = params.getString("bluetoothMac", "")
        val bluetoothKey = params.getString("bluetoothKey", "")
        val uuid = params.getString("uuid", "")
        val type = params.getString("type", "")
        if (TextUtils.isEmpty(bluetoothMac) || TextUtils.isEmpty(type)) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.JSON_EXCEPTION)
            return
        }
        // type.toInt() throws NumberFormatException for non-numeric text such as "a"; the empty
        // case is already rejected above.
        BlueToothControlGl.getInstance().connect(bluetoothMac, bluetoothKey, uuid, type.toInt(), success, failed)
    }

    /**
     * The gates run in order. With the adapter off it reports BLUETOOTH_DISABLE even if the
     * manager still counts the link as up. Otherwise a dropped link reports BLUETOOTH_DISCONNECT,
     * and only then is the query forwarded with both callbacks.
     */
    override fun inquireFromTbox(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        AdbBleManager.getInstance().inquireFromTbox(success, failed)
    }

    /**
     * Guarded by the same adapter-then-link checks as inquireFromTbox before forwarding.
     */
    override fun bluetoothSeetingQuery(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        AdbBleManager.getInstance().bluetoothSeetingQuery(success, failed)
    }

    override fun bluetoothCommand(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", "bluetoothCommand param is $params")
        // An absent commandId or commandParameter is forwarded as -1. A present value that is not
        // integer text makes getInt throw NumberFormatException.
        val commandId = params.getInt("commandId", -1)
        val commandParameter = params.getInt("commandParameter", -1)

        AdbBleManager.getInstance().command(commandId, commandParameter, success, failed)
    }

    /**
     * Runs no adapter or link checks. Absent keys become 0 or "" before all eight values go to
     * BlueToothControlGl.
     */
    override fun bluetoothNewCommand(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val commandId = params.getInt("commandId", 0)
        val commandParameter = params.getInt("commandParameter", 0)
        val currentVersion = params.getString("currentVersion", "")
        val vinCode = params.getString("vinCode", "")
        val evcuType = params.getString("evcuType", "")
        val accessToken = params.getString("accessToken", "")
        val url = params.getString("url", "")
        val companyType = params.getString("companyType", "")
        BlueToothControlGl.getInstance().bleControlCommand(commandId, commandParameter, evcuType, currentVersion, vinCode, accessToken, url, companyType)
    }

    /**
     * Fails only when the adapter is off; otherwise it succeeds, with the link state carried in
     * the status field.
     */
    override fun bluetoothstate(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        // The adapter is on: success with "0" while the link is down, with the CONNECTED status
        // while it is up.
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeSuccess(success)
            return
        }
        CallbackHelper.invokeSuccess(success, BleStatus.CONNECTED.status.toString(), BleStatus.CONNECTED.name)
    }

    /**
     * The uuid goes to the manager as read ("" when absent), with no adapter or link check.
     */
    override fun usershare(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        val uuid = params.getString("uuid")
        AdbBleManager.getInstance().usershare(uuid, success, failed)
    }

    /**
     * Mirrors usershare: the uuid, or "" when absent, goes straight to the manager.
     */
    override fun unshare(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        val uuid = params.getString("uuid")
        AdbBleManager.getInstance().unshare(uuid, success, failed)
    }

    override fun bluetoothSetting(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
    }

    override fun bluetoothStatus(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
    }

    override fun keyBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
    }

    override fun openBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
    }

    override fun setBluetoothStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
    }

    /**
     * Reports the status twice, once as the status field and once inside a hand-built JSON string.
     * For a status of 2 the message is {"success":true,"connectStatus":2}.
     */
    override fun getBleConnectStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleConnectStatus = BlueToothControlGl.getInstance().bleConnectStatus
        CallbackHelper.invokeSuccess(success, bleConnectStatus.toString(), "{\"success\":true,\"connectStatus\":${bleConnectStatus}}")
    }

    override fun bleDisconnect(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // An absent type is passed on as "".
        val type = params.getString("type", "")
        BlueToothControlGl.getInstance().bleDisconnect(type)
    }

    override fun systemSelect(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        BlueToothControlGl.getInstance().systemSelect()
    }

    override fun systemControl(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // Here commandParameter stays a string and defaults to "0", unlike the Int parameters of
        // bluetoothCommand.
        val commandId = params.getInt("commandId", 0)
        val commandParameter = params.getString("commandParameter", "0")
        BlueToothControlGl.getInstance().systemControl(commandId, commandParameter)
    }

    override fun systemSeeting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // An absent commandParameter becomes "" here, not "0" as in systemControl.
        val commandId = params.getInt("commandId", 0)
        val commandParameter = params.getString("commandParameter")
        BlueToothControlGl.getInstance().systemSeeting(commandId, commandParameter)
    }

    override fun otaData(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // An absent path becomes "0" and an absent version becomes 1.
        val path = params.getString("path", "0")
        val version = params.getInt("version", 1)
        BlueToothControlGl.getInstance().otaData(path, version)
    }

    /**
     * Uses the same gates and -1 defaults as bluetoothCommand, then forwards to the manager's
     * autosensing.
     */
    override fun autosensing(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", "autosensing param is $params")
        val commandId = params.getInt("commandId", -1)
        val commandParameter = params.getInt("commandParameter", -1)
        AdbBleManager.getInstance().autosensing(commandId, commandParameter, success, failed)
    }

    /**
     * Follows the same pattern as autosensing and forwards to autoSeeting.
     */
    override fun autoSeeting(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.getInstance().isBleConnected()) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", " autoSeeting param is $params")
        val commandId = params.getInt("commandId", -1)
        val commandParameter = params.getInt("commandParameter", -1)
        AdbBleManager.getInstance().autoSeeting(commandId, commandParameter, success, failed)
    }

    override fun clearBluetooth(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        val action = params.getString("action")
        // Only the exact value "unpair" selects the unpair teardown. Any other action, including a
        // missing one read as "", passes "other".
        if (action == "unpair") {
            AdbBleManager.getInstance().onDestroy("unpair")
        } else {
            AdbBleManager.getInstance().onDestroy("other")
        }
        // Success with status "0" is sent as soon as onDestroy returns, without checking its
        // outcome.
        CallbackHelper.invokeSuccess(success)
    }

    /**
     * Tears down with a descriptive reason string, then reports success with the default "0" and
     * "ok".
     */
    override fun clearBLE(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        AdbBleManager.getInstance().onDestroy("clearBLE,清除蓝牙信息")
        CallbackHelper.invokeSuccess(success)
    }

    /**
     * Every state is returned as a success with a code: "10" no BLE support, "2" adapter off, "0"
     * connected, "3" not connected with location off, "1" not connected with location on. The
     * checks run in that order, so a device without BLE reports "10" whatever the adapter state.
     */
    override fun isBluetoothEnable(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        if (!BleManager.getInstance().isSupportBle) {
            CallbackHelper.invokeSuccess(success, "10", "不支持BLE蓝牙")
            return
        }
        if (!BleManager.getInstance().isBlueEnable) {
            CallbackHelper.invokeSuccess(success, "2", "蓝牙未开启")
            return
        }
        // This uses isConnected, while the command methods gate on isBleConnected.
        if (AdbBleManager.getInstance().isConnected) {
            CallbackHelper.invokeSuccess(success, "0", "蓝牙设备连接成功")
        } else {
            // 判断是否打开了 gps 定位
            val openGps = Utils.isOpenGps(AdbBleManager.getInstance().application)
            if (!openGps) {
                CallbackHelper.invokeSuccess(success, "3", "蓝牙尚未连接，手机GPS尚未开启")
            } else {
                CallbackHelper.invokeSuccess(success, "1", "蓝牙尚未连接")
            }
        }
    }

    /**
     * Opens location settings while location is off and Bluetooth settings otherwise, so location
     * is handled first. Neither callback is invoked, and a null application skips the launch.
     */
    override fun openBluetoothSetting(
        params: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    ) {
        val application = AdbBleManager.getInstance().application
        val openGps = Utils.isOpenGps(application)
        if (!openGps) {
            val settingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an Activity.
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application?.startActivity(settingIntent)
        } else {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application?.startActivity(intent)
        }
    }
}
