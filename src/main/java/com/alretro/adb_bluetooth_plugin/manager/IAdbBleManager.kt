/*
 * Declares what a BLE manager must expose: an application, the service and write UUID strings, and
 * callbacks for status, indicated data and teardown.
 */
package com.alretro.adb_bluetooth_plugin.manager

import android.app.Application

interface IAdbBleManager {

    var application: Application?

    //写到哪个服务的 UUID
    var writeServiceUUid: String?

    //写给哪个 UUid 的数据
    var writeUUid:String?

    fun uploadBleStatus(bleStatus: BleStatus)

    fun uploadBleIndicateData(data:String)

    fun onDestroy(reason:String)
}
