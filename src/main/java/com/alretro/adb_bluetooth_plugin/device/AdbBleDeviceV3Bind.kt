package com.alretro.adb_bluetooth_plugin.device

import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager
import com.clj.fastble.data.BleDevice
import com.example.btInteraction.AdbBle

/** Third-generation (bound) module: speaks the second generation's protocol through the wrapped device. */
class AdbBleDeviceV3Bind(
    private val device: AdbBleDeviceV2,
    override val manager: IAdbBleManager,
    val adbBle: AdbBle,
    val bleDevice: BleDevice,
    override var keyBluetooth: String?,
    override var userId: String?,
    override var type: String?
) : IAdbBleDevice by device
