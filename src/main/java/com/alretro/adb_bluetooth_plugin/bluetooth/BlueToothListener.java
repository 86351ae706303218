/*
 * Callbacks for processing progress, connection status and characteristic notification bytes.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

public interface BlueToothListener {

    //处理数据的进度
    void onDataProcessing(String s,boolean isFinish,String message);

    void bleStatus(int status);

    // 特征值变化通知
    void  onCharacteristicChanged(byte[] data);

}
