package com.alretro.adb_bluetooth_plugin.bridge

import android.app.Application
import com.alretro.adb_bluetooth_plugin.bluetooth.BlueToothControlGl
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import com.welteno.adbbledemo.IAdbBleBridge

/**
 * Routes channel methods to the IAdbBleBridge member of the same name, through the explicit list
 * in dispatch: a member added to IAdbBleBridge must be added there too.
 */
class PluginBridge {

    private val bridge: IAdbBleBridge = AdbBleBridgeImpl()

    /** Sets up the ADB manager and the GL controller. */
    fun init(application: Application) {
        AdbBleManager.getInstance().init(application)
        BlueToothControlGl.init(application)
    }

    fun setBleStatusListener(listener: (Map<String, Any>) -> Unit) {
        AdbBleManager.getInstance().setBleStatusListener(listener)
        BlueToothControlGl.getInstance().setBleStatusListener(listener)
    }

    /** Returns false when the list has no method of that name. */
    fun dispatch(method: String, params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit): Boolean {
        when (method) {
            "initNewBluetooth" -> bridge.initNewBluetooth(params, success, failed)
            "keyBluetooth" -> bridge.keyBluetooth(params, success, failed)
            "initBluetooth" -> bridge.initBluetooth(params, success, failed)
            "systemSelect" -> bridge.systemSelect(params, success, failed)
            "clearBluetooth" -> bridge.clearBluetooth(params, success, failed)
            "clearBLE" -> bridge.clearBLE(params, success, failed)
            "setBluetoothStatus" -> bridge.setBluetoothStatus(params, success, failed)
            "autosensing" -> bridge.autosensing(params, success, failed)
            "autoSeeting" -> bridge.autoSeeting(params, success, failed)
            "systemSeeting" -> bridge.systemSeeting(params, success, failed)
            "systemControl" -> bridge.systemControl(params, success, failed)
            "openBluetoothSetting" -> bridge.openBluetoothSetting(params, success, failed)
            "bluetoothstate" -> bridge.bluetoothstate(params, success, failed)
            "isBluetoothEnable" -> bridge.isBluetoothEnable(params, success, failed)
            "openBluetooth" -> bridge.openBluetooth(params, success, failed)
            "bluetoothStatus" -> bridge.bluetoothStatus(params, success, failed)
            "bluetoothSetting" -> bridge.bluetoothSetting(params, success, failed)
            "bluetoothNewCommand" -> bridge.bluetoothNewCommand(params, success, failed)
            "bleDisconnect" -> bridge.bleDisconnect(params, success, failed)
            "bluetoothSeetingQuery" -> bridge.bluetoothSeetingQuery(params, success, failed)
            "usershare" -> bridge.usershare(params, success, failed)
            "unshare" -> bridge.unshare(params, success, failed)
            "otaData" -> bridge.otaData(params, success, failed)
            "inquireFromTbox" -> bridge.inquireFromTbox(params, success, failed)
            "getBleConnectStatus" -> bridge.getBleConnectStatus(params, success, failed)
            "bluetoothCommand" -> bridge.bluetoothCommand(params, success, failed)
            else -> return false
        }
        return true
    }
}
