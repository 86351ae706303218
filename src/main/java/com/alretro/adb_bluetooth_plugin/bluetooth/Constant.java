package com.alretro.adb_bluetooth_plugin.bluetooth;

/** ADB module protocol: record tag, message types and application-layer codes. */
public class Constant {

    /** Record-layer tag that starts every frame. */
    public static final byte[] appTag = {0x25, 0x25};

    /** Application-layer command tag. */
    public static final byte[] commandTag = {0x5A, (byte) 0xA5};

    /** Message types, used both in the record head and as the application command number. */
    public static final byte Command = 0x10;
    public static final byte DataQuery = 0x11;
    public static final byte Setting = 0x12;
    public static final byte SettingStatus = 0x13;
    public static final byte SettingQueryPreventLock = 0x14;

    /** Answer flag of a request; a reply carries answerSuccess or another value for a failure. */
    public static final byte answerCommand = 0x00;
    public static final byte answerSuccess = 0x01;

    /** Data types of a query. */
    public static final byte CommandInquireStatus = 0x01;
    public static final byte FingerPrintQuery = 0x02;

    /** Setting items for sharing the vehicle; the other items are numbered by the caller. */
    public static final byte settingShare = 0x05;
    public static final byte settingUnshare = 0x06;

    /** Vehicle control instructions, numbered as the app's command ids. */
    public static final byte commandCarSearch = 0x01;
    public static final byte commandCarLock = 0x02;
    public static final byte commandCarPower = 0x03;
    public static final byte commandSeatLock = 0x04;
    public static final byte commandBootLock = 0x10;
}
