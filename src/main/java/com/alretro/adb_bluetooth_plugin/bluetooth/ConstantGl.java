package com.alretro.adb_bluetooth_plugin.bluetooth;

/**
 * GL module frame: head, address, versions, encryption flag, system, body length, body, xor and
 * tail. The body is the time, a function code, an instruction code and its parameter.
 */
public class ConstantGl {

    public static final byte head = (byte) 0xAA;
    public static final byte address = 0x01;
    public static final byte main_Version = 0x01;
    public static final byte vice_Version = 0x00;
    public static final byte isEncryption = 0x01;
    public static final byte isNoEncryption = 0x00;
    public static final byte system = 0x01;
    public static final byte tail = 0x55;

    /** Function codes, as the receiving side in openNotify reads them. */
    public static final byte functionShakeHands = 0x01;
    public static final byte functionApplicationControl = 0x02;
    public static final byte functionSystemControl = 0x03;
    public static final byte functionSystemSelect = 0x04;
    public static final byte functionSystemSeeting = 0x05;
    public static final byte functionMtuHands = 0x06;

    /** Handshake types 1-3. */
    public static final byte instructionShakeHands1 = 0x01;
    public static final byte instructionShakeHands2 = 0x02;
    public static final byte instructionShakeHands3 = 0x03;

    /** Control: 1 lock, 2 power, 3 find, 4 seat. */
    public static final byte instructionApplicationControl1 = 0x01;
    public static final byte instructionApplicationControl2 = 0x02;
    public static final byte instructionApplicationControl3 = 0x03;
    public static final byte instructionApplicationControl4 = 0x04;

    /** System control instructions are numbered as the command ids 1-20. */
    public static final byte instructionSystemControl1 = 1;
    public static final byte instructionSystemControl2 = 2;
    public static final byte instructionSystemControl3 = 3;
    public static final byte instructionSystemControl4 = 4;
    public static final byte instructionSystemControl5 = 5;
    public static final byte instructionSystemControl8 = 8;
    public static final byte instructionSystemControl9 = 9;
    public static final byte instructionSystemControl10 = 10;
    public static final byte instructionSystemControl11 = 11;
    public static final byte instructionSystemControl12 = 12;
    public static final byte instructionSystemControl13 = 13;
    public static final byte instructionSystemControl14 = 14;
    public static final byte instructionSystemControl15 = 15;
    public static final byte instructionSystemControl16 = 16;
    public static final byte instructionSystemControl17 = 17;
    public static final byte instructionSystemControl18 = 18;
    public static final byte instructionSystemControl19 = 19;
    public static final byte instructionSystemControl20 = 20;

    public static final byte instructionSystemSelect = 0x01;

    public static final byte instructionSystemSeeting1 = 1;
    public static final byte instructionSystemSeeting2 = 2;
    public static final byte instructionSystemSeeting4 = 4;

    public static final byte instructionMtuHands1 = 0x01;
}
