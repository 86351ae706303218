/*
 * Frames outgoing bodies with a length prefix and decrypts incoming frames. getApplicationData
 * finds where the frame starts, takes the 16-byte IV at offset 10, and passes the bytes between
 * that IV and a trailing 32-byte block to AESUtils.decrypt. concatAll joins arrays in argument
 * order and also builds the length prefix.
 */
package com.alretro.adb_bluetooth_plugin.adbUtils;

import com.alretro.adb_bluetooth_plugin.bluetooth.AESUtils;

import java.util.Arrays;

public class BluetoothProtocol {



    /**
     * The four length bytes come first; bodyLength is not checked against body.length.
     */
    public static byte[] handleProtocolParam(int bodyLength, byte[] body) {
        return concatAll(Utils.intToByte4(bodyLength), body);
    }

    //解密
    public static byte[] getApplicationData(byte[] data, byte[] key, int cmd) throws Exception {
        byte[] ivHead = new byte[4];
        String result = Utils.bytes2HexString(data);
        // The frame runs from the first "2525" marker on a byte boundary to the end; data without
        // the marker throws.
        int start = result.indexOf("2525");
        while (start % 2 == 1) start = result.indexOf("2525", start + 1);
        result = result.substring(start);
        byte[] frame = Utils.hexStrToByteArray(result);

        // The first four IV bytes are copied separately only so they can be logged as an int.
        System.arraycopy(frame, 10, ivHead, 0, 4);
        Utils.log("蓝牙接收到的解密数据", Utils.bytes2HexString(frame));
        Utils.log("当前接收计算的iv:", Utils.getIntFromBytes(ivHead[0], ivHead[1], ivHead[2], ivHead[3]) + "");
        byte[] iv = new byte[16];//从10-26 是解密所用的iv
        System.arraycopy(frame, 10, iv, 0, 16);
        // Ciphertext is what remains after 10 leading bytes, the 16-byte IV and the last 32 bytes;
        // a 106-byte frame gives 48 bytes at offsets 26 to 73, and a frame under 58 bytes throws
        // NegativeArraySizeException.
        byte[] encrypteddata = new byte[frame.length - 10 - 16 - 32];
        System.arraycopy(frame, 26, encrypteddata, 0, encrypteddata.length);
        //解密函数
        return AESUtils.decrypt(encrypteddata, key, iv);
    }


    /**
     * Arrays.copyOf sizes the result and copies first, then each rest array is copied at the
     * running offset; with no rest arrays, the result is a copy of first.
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
