package com.alretro.adb_bluetooth_plugin.bridge

import android.app.Application
import com.alretro.adb_bluetooth_plugin.bluetooth.BlueToothControlGl
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import com.welteno.adbbledemo.IAdbBleBridge
import java.lang.reflect.InvocationTargetException

/** Routes channel methods to the IAdbBleBridge member of the same name. */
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

    /** Returns false when IAdbBleBridge has no method of that name. */
    fun dispatch(method: String, params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit): Boolean {
        val target = IAdbBleBridge::class.java.methods.firstOrNull { it.name == method } ?: return false
        try {
            target.invoke(bridge, params, success, failed)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        return true
    }
}
