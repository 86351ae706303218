/*
 * Declares the Bluetooth bridge operations as one uniform callback contract: each operation
 * receives its raw arguments in a DataWrapper and reports back through a success callback carrying
 * any value, or a failed callback carrying two strings. Nothing is returned directly, so a result
 * may arrive after the call itself has returned. The callback pair has the same shape as the one
 * AdbBluetoothPlugin passes to PluginBridge.dispatch, where the first failure string becomes the
 * Flutter error code and the second the message.
 */
package com.welteno.adbbledemo

import com.alretro.adb_bluetooth_plugin.bridge.DataWrapper

/**
 * Every member shares one parameter list, so implementations differ only in how they read the
 * wrapper and which callback they invoke; a new operation has to repeat that exact signature to
 * fit alongside the rest.
 */
interface IAdbBleBridge {
    /**
     * The success value is typed Any?, so a null result is allowed and each implementation decides
     * what, if anything, to send back.
     */
    fun initNewBluetooth(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    /**
     * No member constrains how many times success or failed may be invoked, or whether both may
     * be; that rule is left to each implementation and its caller.
     */
    fun keyBluetooth(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun initBluetooth(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun systemSelect(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun clearBluetooth(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun clearBLE(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun setBluetoothStatus(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun autosensing(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun autoSeeting(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun systemSeeting(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun systemControl(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun openBluetoothSetting(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bluetoothstate(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun isBluetoothEnable(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun openBluetooth(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    /**
     * bluetoothstate and bluetoothStatus differ only in letter case, and Kotlin treats them as two
     * distinct members, so every implementation must provide both.
     */
    fun bluetoothStatus(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bluetoothSetting(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bluetoothNewCommand(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bleDisconnect(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bluetoothSeetingQuery(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun usershare(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun unshare(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun otaData(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun inquireFromTbox(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun getBleConnectStatus(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )

    fun bluetoothCommand(
        rawDataWrapper: DataWrapper,
        success: (Any?) -> Unit,
        failed: (String, String) -> Unit
    )
}
