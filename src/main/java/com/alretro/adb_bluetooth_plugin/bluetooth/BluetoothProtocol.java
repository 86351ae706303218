/*
 * Builds and parses the byte frames exchanged with a Bluetooth peer. Outgoing frames are assembled
 * from the inside out with concatAll. The handshake path (firstSend, check) nests a phone body
 * inside a port header inside a record head and ends with a one-byte XOR checksum. The command
 * path (sendCommand and the setting and query builders) AES-encrypts an application head plus
 * payload under a fresh IV, puts the IV in front with its length, adds a record head and appends
 * an HMAC over all of it. The parsing methods read fixed offsets out of received arrays and
 * decrypt the ciphertext inside; every method is static and no state is shared between calls.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

import android.content.Context;
import android.util.Log;

import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils;

import java.util.Arrays;

public class BluetoothProtocol {

    /**
     * @param appTag 应用标签 用0x2525表示
     * @param byte1  应用层协议标志
     * @param byte2  帧序号
     * @param byte3  加密方式
     * @param byte4  消息类型
     * @param byte5  任务ID
     * @param length 长度，数据字段的长度
     */
    public static byte[] recordProtocolHead(byte[] appTag, byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, short length) {
        // The five flag bytes sit between the tag and the length, in argument order; callers pass
        // a length that already counts trailing parts such as the XOR byte or the HMAC.
        byte[] recordHead = {byte1, byte2, byte3, byte4, byte5};
        byte[] recordLength = Tool.short2byte(length);
        return concatAll(appTag, recordHead, recordLength);
    }


    public static byte[] bluetoothProtocol(byte[] head, byte[] data) {
        // Plain concatenation with no checksum; it is used both for framing and for joining the
        // plaintext with its digest in firstSend.
        return concatAll(head, data);
    }

    public static byte[] bluetoothProtocolAll(byte[] head, byte[] data) {
        // Appends one byte holding the XOR of every byte of head and data, so the result is one
        // byte longer than the inputs; callers count that byte in the record length (data.length +
        // 1).
        return concatAll(head, data, new byte[]{getXor(concatAll(head,data))});
    }


    /**
     * @param port   对端端口号
     * @param length 长度，数据域的长度，包括服务标志和扩展参数。
     */
    public static byte[] handleProtocolHeadPhone(byte port, short length) {
        // The port byte comes first, then the body length, so the body has to be built before this
        // header.
        return concatAll(new byte[]{port}, Tool.short2byte(length));
    }

    public static byte[] handleProtocolBodyPhone(byte fun, byte param, byte version, byte[] appData, short keyVersion, short lengthvi, short length, byte[] data) {
        byte[] bodyPhoneBytes = {fun, param, version};
        // Fixed bytes first, then appData, the three shorts in argument order, and the data itself
        // last.
        return concatAll(bodyPhoneBytes, appData, Tool.short2byte(keyVersion), Tool.short2byte(lengthvi), Tool.short2byte(length), data);
    }


    /**
     * @param length 数据域的长度
     * @param data   参数的值。
     */
    public static byte[] handleProtocolParam(int length, byte[] data) {
        // The length prefix is taken as given and is not checked against data.length.
        byte[] bodyVersion = Tool.intToByte4(length);//数据域的长度
        return concatAll(bodyVersion, data);
    }

    public static byte[] getRNDPhone(byte[] bikePhoneBytes) {
        byte[] rnd = new byte[32];
        try{
            // Takes the 32 bytes that end one byte before the last byte, for example indices 7..38
            // of a 40-byte input; inputs shorter than 33 bytes make arraycopy throw, and the
            // method returns null.
            System.arraycopy(bikePhoneBytes, bikePhoneBytes.length - 33, rnd, 0, rnd.length);
        }catch (Exception e){
            return null;
        }
        return rnd;
    }
    public static byte[] getRNDBike(byte[] appData,byte[] key) {
        byte[] rnd = new byte[32];
        try{
            // Bytes 19 and 20 hold the length of the section that follows: one IV-length byte, the
            // IV, then the ciphertext.
            int length = Tool.bytes2Int(new byte[]{appData[19], appData[20]});
            Log.e("getRNDBike","rndbikelength"+Tool.bytes2HexString(new byte[]{appData[19], appData[20]}));
            //得到iv向量长度
            int decryptionFactorLength = appData[21]&0xFF;
            Log.e("getRNDBike","得到iv向量长度"+Tool.bytes2HexString(new byte[]{appData[21]}));
            // The IV length at byte 21 is masked into the range 0..255, and the IV itself starts
            // at byte 22.
            byte[] decryptionFactor = new byte[decryptionFactorLength];
            //得到iv向量
            System.arraycopy(appData, 22,decryptionFactor, 0, decryptionFactorLength);
            // Ciphertext length is the section length minus the IV and its length byte; for
            // example, length 65 with a 16-byte IV gives 48 bytes read from offset 38.
            byte[] param = new byte[length - decryptionFactorLength-1];
            System.arraycopy(appData, decryptionFactorLength + 22, param, 0, param.length);
            Log.e("getRNDBike","decrypt---"+Tool.bytes2HexString(param)+"-----"+Tool.bytes2HexString(decryptionFactor));
            byte[] data1 = AESUtils.decrypt(param, key, decryptionFactor);
            Log.e("getRNDBike","data1---"+data1.length);
            // Only the first 32 decrypted bytes are kept; a short plaintext, a bad offset or a
            // failed decrypt all reach the catch and yield null.
            System.arraycopy(data1, 0, rnd, 0, rnd.length);
        }catch (Exception e){
            return null;
        }
        return rnd;
    }

    public static byte[] getCheckRNDbike(byte[] appData,byte[] key,byte[] decryptionFactor) {
        byte[] rnd = new byte[16];
        try{
            int length = Tool.bytes2Int(new byte[]{appData[19], appData[20]});
            Log.e("getCheckRNDbike","rndbikelength: "+length+"---"+Tool.bytes2HexString(new byte[]{appData[19], appData[20]}));
            // Skips the first section by adding 21 + 2 to its length from bytes 19..20; for
            // example, length 65 gives sub = 88.
            int sub = 21+2+length;
            Tool.log("CheckRNDbike","data---"+Tool.bytes2HexString(appData));
            // A second two-byte length sits at sub and sub+1, and its data starts at sub+2.
            int paramlength= Tool.bytes2Int(new byte[]{appData[sub], appData[sub+1]});
            Log.e("getCheckRNDbike","length: "+paramlength+"---"+Tool.bytes2HexString(new byte[]{appData[sub], appData[sub+1]}));
            //得到指令数据cmd
            byte[] param = new byte[paramlength-32];
            Tool.log("CheckRNDbike","param"+Tool.bytes2HexString(param));
            // The last 32 bytes of the second section are left out, so only paramlength - 32 bytes
            // are decrypted; for example, paramlength 80 reads 48 bytes from offset 90.
            System.arraycopy(appData, sub+2,param, 0, param.length);
            // The IV is not read from the frame here; the caller supplies it.
            byte[] data1 = AESUtils.decrypt(param, key, decryptionFactor);
            Tool.log("CheckRNDbike","data1---"+data1.length);
            Log.e("getCheckRNDbike","getCheckRNDbike: "+Tool.bytes2HexString(param)+"---"+Tool.bytes2HexString(decryptionFactor));
            // Keeps the first 16 plaintext bytes; any exception, including a plaintext shorter
            // than 16 bytes, returns null.
            System.arraycopy(data1, 0, rnd, 0, rnd.length);
            Tool.log("CheckRNDbike---------------",rnd.length+"");
        }catch (Exception e){
            Tool.log("getCheckRNDbike",e.getMessage());
            return null;
        }
        return rnd;
    }


    /**
     * Builds the first handshake frame; it returns null if any step throws.
     */
    public static byte[] firstSend(byte[] phoneWithbike, byte[] bikePhoneBytes, byte[] key) {
        try {
            Tool.log("iv向量：",Tool.bytes2HexString(phoneWithbike));
            //随机生成向量
            byte[] ivBytes = Tool.getAnyByte(16);
            Tool.log("iv向量：",Tool.bytes2HexString(ivBytes));
            byte ivLength = Tool.intToByte(ivBytes.length);
            Log.e("握手param000","firstSend: "+Tool.bytes2HexString(bikePhoneBytes));
            byte[] hash = EncryptUtils.getSHA256(bikePhoneBytes);
            Log.e("握手sha256","firstSend: "+Tool.bytes2HexString(hash));
            // The plaintext is bikePhoneBytes followed by its own SHA-256 digest, so the decrypted
            // bytes carry their digest with them.
            byte[] param =bluetoothProtocol(bikePhoneBytes, hash);
            Log.e("握手param111","firstSend: "+Tool.bytes2HexString(param));
            byte[] paramAES =AESUtils.encrypt(param,key,ivBytes);
            Log.e("握手param222","firstSend: "+Tool.bytes2HexString(paramAES));
            // phoneData is laid out as the IV length byte, the IV, then the ciphertext.
            byte[] phoneData = concatAll(new byte[]{ivLength},ivBytes, paramAES);
            Log.e("握手param","firstSend: "+Tool.bytes2HexString(phoneData));
            // Phone body fields are function 0x01, param 0x00, version 0x01, phoneWithbike, then
            // keyVersion 1, lengthvi 1 and the phoneData length ahead of phoneData.
            byte[] body =handleProtocolBodyPhone((byte) 0x01, (byte) 0x00, (byte) 0x01, phoneWithbike, (short) 1, (short) 1, (short) phoneData.length, phoneData);
            // The port header (port 0x01) needs body.length, and the record head below needs the
            // framed data length, so this build order must be kept.
            byte[] phone = handleProtocolHeadPhone((byte) 0x01, (short) (body.length));
            byte[] data = bluetoothProtocol(phone, body);
            // Message type 0x01 marks this handshake step; the +1 covers the XOR byte that
            // bluetoothProtocolAll appends.
            byte[] recordHead = recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x01, (short) (data.length + 1));
            Log.e("握手recordHead","firstSend: "+Tool.bytes2HexString(recordHead));
            Log.e("握手phoneData","firstSend: "+Tool.bytes2HexString(data));
            return bluetoothProtocolAll(recordHead, data);
        } catch (Exception e) {
            Tool.log("firstSend",e.getMessage());
            return null;
        }
    }


    /**
     * Second handshake frame: phoneBikeBytes encrypted under the given key and IV, followed by an
     * HMAC computed over the ciphertext alone, framed with port 0x03 and message type 0x03 and
     * ending with the XOR checksum.
     */
    public static byte[] check(byte[] phoneBikeBytes, byte[] key, byte[] decryptionFactor, byte[] hmacKey) {
        try {
            byte[] AES = AESUtils.encrypt(phoneBikeBytes, key, decryptionFactor);

            byte[] mac = EncryptUtils.sha256_HMAC(AES, hmacKey);
            byte[] body = concatAll(AES, mac);
            byte[] phone = handleProtocolHeadPhone((byte) 0x03, (short) (body.length));
            byte[] data = bluetoothProtocol(phone, body);
            byte[] recordHead = recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x03, (byte) 0x01, (short) (data.length + 1));
            return bluetoothProtocolAll(recordHead, data);
        } catch (Exception e) {
            Tool.log("check",e.getMessage());
            return null;
        }
    }


    /**
     * @param commandTag    指令标签
     * @param commandNumber 指令类型
     * @param result        应答标志
     * @param recordLength  数据长度
     */
    public static byte[] applicationProtocolHead(byte[] commandTag, byte commandNumber, byte result, short recordLength) {
        // Layout is the tag, the command number, the answer flag, then the length of the data that
        // follows.
        byte[] head = {commandNumber, result};
        byte[] dataLength = Tool.short2byte(recordLength);
        return concatAll(commandTag, head, dataLength);
    }

    /**
     * @param time            时间
     * @param timeWindow      时间窗
     * @param instructionType 指令类型
     * @param param           参数
     */
    public static byte[] applicationProtocolData(byte[] time, short timeWindow, byte instructionType, byte[] param) {
        byte[] timewindow = Tool.short2byte(timeWindow);
        // Layout is the time bytes, the time window, one instruction-type byte, then param.
        return concatAll(time, timewindow, new byte[]{instructionType}, param);
    }

    public static byte[] applicationProtocolIv(byte[] decryptionFactor) {
        // One length byte followed by the IV; for example, a 16-byte IV gives 0x10 followed by the
        // 16 bytes.
        byte[] dataDecryptionFactor = {Tool.intToByte(decryptionFactor.length)};
        return concatAll(dataDecryptionFactor, decryptionFactor);
    }


    /**
     * Builds an encrypted command frame; unlike the handshake frames it ends with an HMAC instead
     * of an XOR byte, and it returns null on any exception.
     */
    public static byte[] sendCommand(byte[] key, byte[] hmacKey, int cmd, short timeWindow, byte instructionType, byte[] param) {
        try {
            // The IV is cmd followed by 12 random bytes, so each call gets a new IV that starts
            // with cmd; getApplicationData logs that same prefix from replies.
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();
            // concatAll with a single argument only copies the array.
            byte[] data = concatAll(applicationProtocolData(time, timeWindow, instructionType, param));
            // The plaintext is the application head (command tag, Constant.Command, answer flag,
            // data length) followed by the data.
            byte[] param_new = bluetoothProtocol(applicationProtocolHead(Constant.commandTag, Constant.Command, Constant.answerCommand, (short) (data.length)), data);

            Tool.log("加密前：", Tool.bytes2HexString(param_new));
            byte[] param_new_AES = AESUtils.encrypt(param_new, key, decryptionFactorSeed);

            Tool.log("加密后：", Tool.bytes2HexString(param_new_AES));
            // This round-trip decrypt only feeds the log line below; its result is not part of the
            // frame.
            byte[] decryInfo = AESUtils.decrypt(param_new_AES, key, decryptionFactorSeed);
            Tool.log("解密后：", Tool.bytes2HexString(decryInfo));
            // The IV, with its length byte, goes unencrypted ahead of the ciphertext.
            byte[] param_body = concatAll(decryptionFactor, param_new_AES);
            // The encryption byte is 0x03 here, against 0x01 in the handshake frames; the length
            // adds 32 for the HMAC-SHA256 tag appended after the body.
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.Command, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            // The HMAC covers the record head, the IV and the ciphertext, so any change to those
            // bytes after this line would no longer match it.
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("sendCommand",e.getMessage());
            return null;
        }
    }


    /**
     * Same framing as sendCommand, using Constant.Setting as message type and command number; the
     * payload carries an id list and a value list, each behind a one-byte length.
     */
    public static byte[] bluetoothSetting(byte[] key, byte[] hmacKey, int cmd, short timeWindow, byte[] settingNumber, byte[] settingValue) {
        try {
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();

            byte[] data = bluetoothSettingData(time, timeWindow, Tool.intToByte(settingNumber.length), settingNumber, Tool.intToByte(settingValue.length), settingValue);
            byte[] body1 = bluetoothProtocol(applicationProtocolHead(Constant.commandTag, Constant.Setting, Constant.answerCommand, (short) (data.length)), data);
            byte[] body = AESUtils.encrypt(body1, key, decryptionFactorSeed);

            byte[] param_body = concatAll(decryptionFactor, body);
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.Setting, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("bluetoothSetting",e.getMessage());
            return null;
        }
    }

    /**
     * @param time         时间
     * @param timeWindow   时间窗
     * @param param1Length 数据1长度
     * @param param1       数据1 (table项)  小端模式
     * @param param2Length 数据2长度
     * @param param2       数据2
     */
    public static byte[] bluetoothSettingData(byte[] time, short timeWindow, byte param1Length, byte[] param1, byte param2Length, byte[] param2) {

        // Layout is time, time window, param1 length byte, param1, param2 length byte, param2; the
        // length bytes are passed in, not computed from the arrays.
        byte[] timewindow = Tool.short2byte(timeWindow);
        return concatAll(time, timewindow, new byte[]{param1Length}, param1,new byte[]{param2Length}, param2);
    }

    /**
     * Same frame as sendCommand under Constant.DataQuery; the payload is only time, time window
     * and the data-type byte Constant.CommandInquireStatus.
     */
    public static byte[] inquireFromTbox(byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        try {
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();

            byte[] data = inquireData(time, timeWindow, Constant.CommandInquireStatus);
            byte[] body1 = bluetoothProtocol(applicationProtocolHead(Constant.commandTag, Constant.DataQuery, Constant.answerCommand, (short) (data.length)), data);
            byte[] body = AESUtils.encrypt(body1, key, decryptionFactorSeed);

            byte[] param_body = concatAll(decryptionFactor, body);
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.DataQuery, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("inquireFromTbox",e.getMessage());
            return null;
        }
    }

    /**
     * @param time          时间
     * @param timeWindow    时间窗
     * @param dataType          数据类型
     */
    public static byte[] inquireData(byte[] time, short timeWindow, byte dataType) {
        byte[] timewindow = Tool.short2byte(timeWindow);
        // Layout is time, time window, then one data-type byte.
        return concatAll(time, timewindow, new byte[]{dataType});
    }

    public static byte[] inquireData1(byte[] time, short timeWindow, byte infoLength, byte infoName) {
        byte[] timewindow = Tool.short2byte(timeWindow);
        // Layout is time, time window, a count byte, then exactly one item byte; queryPreventLock
        // passes a count of 1.
        return concatAll(time, timewindow, new byte[]{infoLength},new byte[]{infoName});
    }


    public static byte[] fingerPrintQuery(Context context, byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        try {
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();

            // Matches inquireFromTbox except that the data-type byte is Constant.FingerPrintQuery.
            byte[] data = inquireData(time, timeWindow, Constant.FingerPrintQuery);
            byte[] body1 = bluetoothProtocol(applicationProtocolHead(Constant.commandTag, Constant.DataQuery, Constant.answerCommand, (short) (data.length)), data);
            byte[] body = AESUtils.encrypt(body1, key, decryptionFactorSeed);


            byte[] param_body = concatAll(decryptionFactor, body);
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.DataQuery, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("fingerPrintQuery",e.getMessage());
            return null;
        }
    }

    public static byte[] settingQuery(Context context, byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        try {
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();
            // Asks for four fixed setting ids, 0x01 to 0x04, preceded by their count (4), under
            // Constant.SettingStatus.
            byte[] settings = new byte[]{(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04};
            byte[] data = inquireSettingData(time, timeWindow, Tool.intToByte(settings.length), settings);

            byte[] body1 = bluetoothProtocol(applicationProtocolHead(Constant.commandTag, Constant.SettingStatus, Constant.answerCommand, (short) (data.length)), data);
            byte[] body = AESUtils.encrypt(body1, key, decryptionFactorSeed);

            byte[] param_body = concatAll(decryptionFactor, body);
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.SettingStatus, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("settingQuery",e.getMessage());
            return null;
        }
    }


    public static byte[] queryPreventLock(byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        try {
            byte[] decryptionFactorSeed = concatAll(Tool.intToByte4(cmd), Tool.getAnyByte(12));
            byte[] decryptionFactor = applicationProtocolIv(decryptionFactorSeed);
            byte[] time = Tool.timeToByte();
            // Requests a single item, 0x18, with a count of 1, under
            // Constant.SettingQueryPreventLock.
            byte[] data = inquireData1(time, timeWindow, Tool.intToByte(1), (byte) 0x18);
            Tool.log("data----", Tool.bytes2HexString(data));

            byte[] commandHead = applicationProtocolHead(Constant.commandTag, Constant.SettingQueryPreventLock, Constant.answerCommand, (short) (data.length));
            Tool.log("commandHead----",Tool.bytes2HexString(commandHead));
            byte[] body1 = bluetoothProtocol(commandHead, data);
            byte[] body = AESUtils.encrypt(body1, key, decryptionFactorSeed);

            byte[] param_body = concatAll(decryptionFactor, body);
            byte[] param_applicalayer = concatAll(recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, Constant.SettingQueryPreventLock, (byte) 0x01, (short) (param_body.length + 32)), param_body);
            byte[] mac = EncryptUtils.sha256_HMAC(param_applicalayer, hmacKey);
            Tool.log("dataAll", Tool.bytes2HexString(param_applicalayer));
            Tool.log("hmac", Tool.bytes2HexString(mac));
            return concatAll(param_applicalayer, mac);
        } catch (Exception e) {
            Tool.log("queryPreventLock",e.getMessage());
            return null;
        }
    }

    /**
     * @param time          时间
     * @param timeWindow    时间窗
     * @param param1Length  数据1长度
     * @param param1        数据1
     */
    public static byte[] inquireSettingData(byte[] time, short timeWindow, byte param1Length, byte[] param1) {
        byte[] timewindow = Tool.short2byte(timeWindow);
        // Layout is time, time window, a count byte, then the id list.
        return concatAll(time, timewindow, new byte[]{param1Length}, param1);
    }

/////////////////////////////////////返回数据解析部分///////////////////////////////////////////////

    /**
     * 蓝牙接收数据解析 获取应用层数据
     *
     * @param allData 蓝牙返回数据
     * @param key     密钥
     * @param cmd     相关指令
     * @return 应用层数据
     */
    public static byte[] getApplicationData(byte[] allData, byte[] key, int cmd) throws Exception {
        byte[] cmdFragment = new byte[4];
        String allDataString = Tool.bytes2HexString(allData);
        // The hex string has two characters per byte, so a "2525" match at an odd index straddles
        // two bytes and the loop moves on to a byte-aligned one; with no match, indexOf returns
        // -1, the loop ends and substring(-1) throws.
        int start = allDataString.indexOf("2525");
        while (start % 2 == 1) start = allDataString.indexOf("2525", start + 1);
        String data2525 = allDataString.substring(start);
        // Everything before the tag is dropped and the rest is turned back into bytes, so the
        // offsets below are relative to the tag.
        byte[] allData1 = Tool.hexStrToByteArray(data2525);
        // These four bytes are the start of the IV and are read only to log them as an int.
        System.arraycopy(allData1, 10, cmdFragment, 0, 4);

        Tool.log("蓝牙接收到的解密数据", Tool.bytes2HexString(allData1));
        Tool.log("当前接收计算的iv:", "" + Tool.getIntFromBytes(cmdFragment[0], cmdFragment[1], cmdFragment[2], cmdFragment[3]));

        int aes_iv_len = 16;
        int aes_len = 32;
        byte[] aes_iv = new byte[aes_iv_len];
        // The IV is read from offset 10, which in the frames built above (with a two-byte tag)
        // follows the record head and the IV-length byte.
        System.arraycopy(allData1, 10, aes_iv, 0, aes_iv_len);
        // 去掉头部、iv以及末尾32字节HMAC后的密文长度
        int adapt = allData1.length - 10 - aes_iv_len - aes_len;
        // Example: a 90-byte frame after the tag search leaves 90 - 10 - 16 - 32 = 32 bytes of
        // ciphertext.
        byte[] encrypted7 = new byte[adapt];
        System.arraycopy(allData1, 10 + aes_iv_len, encrypted7, 0, encrypted7.length);
        // Decryption errors reach the caller through throws Exception, rather than turning into
        // null as they do in the builders.
        return AESUtils.decrypt(encrypted7, key, aes_iv);
    }

    private static byte getXor(byte[] datas) {

        // Starts from the first byte, so an empty array throws; for example, {0x01, 0x02, 0x04}
        // gives 0x07.
        byte temp = datas[0];
        for (int i = 1; i < datas.length; i++) {
            temp ^= datas[i];
        }
        return temp;
    }

    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // Arrays.copyOf sizes the result and copies first in one step; the rest are appended in
        // argument order, and a null argument throws NullPointerException.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
