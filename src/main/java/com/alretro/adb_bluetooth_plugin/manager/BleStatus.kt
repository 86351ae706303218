package com.alretro.adb_bluetooth_plugin.manager

/**
 * Status codes are not ordered by lifecycle, so compare by the status value, never by ordinal.
 */
enum class BleStatus(val status:Int) {
    CONNECTED(-2),//连接成功
    SCAN(11),//扫描
    SCAN_FAILED(12),//扫描失败
    CONNECTING(0),//正在连接中
    CONNECT_FAILED(1),//连接失败
    DISCONNECT(10), //断开连接
    BLUETOOTH_OFF(2),//蓝牙断开
}
