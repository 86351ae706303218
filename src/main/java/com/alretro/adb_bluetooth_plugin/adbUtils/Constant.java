package com.alretro.adb_bluetooth_plugin.adbUtils;

/** The ADB constants of {@link com.alretro.adb_bluetooth_plugin.bluetooth.Constant}, with the names the device classes read. */
public class Constant extends com.alretro.adb_bluetooth_plugin.bluetooth.Constant {
    public static final byte command = Command;
    public static final byte dataQuery = DataQuery;
    public static final byte commandInquireStatus = CommandInquireStatus;
}
