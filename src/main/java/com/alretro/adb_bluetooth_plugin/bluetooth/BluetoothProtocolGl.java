/*
 * Builds outgoing frames. frameHead makes the header, shakeHandsData and controlData append type,
 * cmd and payload to a body buffer, and WholeData appends the XOR checksum and end byte.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

import java.util.Arrays;

public class BluetoothProtocolGl {


    /**
     * The body grows by two bytes plus param.length; binBodyBuf itself is not changed.
     */
    public static byte[] shakeHandsData(byte[] binBodyBuf, byte type, byte cmd, byte[] param) {
        return concatAll(binBodyBuf, new byte[]{type, cmd}, param);
    }

    public static byte[] controlData(byte[] binBodyBuf, byte type, byte cmd, byte data) {
        // This single-byte variant gives the same bytes as the array variant called with a
        // one-element array.
        return concatAll(binBodyBuf, new byte[]{type, cmd, data});
    }

    public static byte[] controlData(byte[] binBodyBuf,byte type, byte cmd, byte[]data) {
        return concatAll(binBodyBuf, new byte[]{type, cmd}, data);
    }

    /**
     * Frame head: six single bytes followed by bodyLength as two bytes from Tool.short2byte, eight
     * bytes in all.
     */
    public static byte[] frameHead(byte head, byte address, byte mainVersion, byte viceVersion, byte encryptionFlag, byte system, short bodyLength) {
        byte[] headBytes = new byte[]{head, address, mainVersion, viceVersion, encryptionFlag, system};
        byte[] bodyLengthBytes = Tool.short2byte(bodyLength);
        return concatAll(headBytes, bodyLengthBytes);
    }

    // 头部 + 数据 + 异或校验 + 结束符
    public static byte[] WholeData(byte[] header, byte[] body, byte end) {
        // The checksum covers header and body but not the end byte; a header {01,02} with body
        // {04} gives XOR 07, so the frame ends 07 then end.
        byte[] xorSource = concatAll(header, body);
        byte xor = getXor(xorSource);
        return concatAll(header, body, new byte[]{xor, end});
    }

    // 异或校验
    private static byte getXor(byte[] header) {
        // Starting from byte 0 means an empty input throws ArrayIndexOutOfBoundsException.
        byte first = header[0];
        for (int i = 1; i < header.length; ++i) {
            first = (byte) (first ^ header[i]);
        }
        return first;
    }


    /**
     * The result is sized first, then each array is copied after the previous one.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
