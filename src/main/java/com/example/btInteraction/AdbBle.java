package com.example.btInteraction;

import android.content.Context;

import com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol;
import com.alretro.adb_bluetooth_plugin.bluetooth.Constant;
import com.alretro.adb_bluetooth_plugin.bluetooth.Tool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The ADB module protocol as the device classes use it: packet builders over
 * {@link BluetoothProtocol}, and readers of decrypted application-layer replies. A reply is laid
 * out as a request: command tag (2), command number, answer flag, length (2), time (12), time window
 * (2), then the data type or instruction at index 20 and its result bytes.
 */
public class AdbBle {

    private static final int TYPE_INDEX = 20;

    public byte[] firstSendData(byte[] userId, byte[] rndPhone, byte[] key) {
        return BluetoothProtocol.firstSend(rndPhone, userId, key);
    }

    public byte[] getRNDBike(byte[] data, byte[] key) {
        return BluetoothProtocol.getRNDBike(data, key);
    }

    public byte[] getCheckRNDbike(byte[] data, byte[] key, byte[] iv) {
        return BluetoothProtocol.getCheckRNDbike(data, key, iv);
    }

    public byte[] check(byte[] checkRndBike, byte[] key, byte[] iv, byte[] hmacKey) {
        return BluetoothProtocol.check(checkRndBike, key, iv, hmacKey);
    }

    public byte[] inquireFromTbox(Context context, byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        return BluetoothProtocol.inquireFromTbox(key, hmacKey, cmd, timeWindow);
    }

    public byte[] sendCommand(byte[] key, byte[] hmacKey, int cmd, short timeWindow, byte instructionType, byte[] param) {
        return BluetoothProtocol.sendCommand(key, hmacKey, cmd, timeWindow, instructionType, param);
    }

    public byte[] settingQuery(Context context, byte[] key, byte[] hmacKey, int cmd, short timeWindow) {
        return BluetoothProtocol.settingQuery(context, key, hmacKey, cmd, timeWindow);
    }

    public byte[] bluetoothSetting(byte[] key, byte[] hmacKey, int cmd, short timeWindow, byte[] settingNumber, byte[] settingValue) {
        return BluetoothProtocol.bluetoothSetting(key, hmacKey, cmd, timeWindow, settingNumber, settingValue);
    }

    /** {"result": "success"|"fail", "dataresult": hex of the status bytes}. */
    public String getEncryptBikeStatusResult(byte[] data) {
        return result(data).toString();
    }

    /** As the status result, plus "command": the instruction the reply answers. */
    public String getEncryptCommandResult(byte[] data) {
        JSONObject json = result(data);
        try {
            json.put("command", data.length > TYPE_INDEX ? data[TYPE_INDEX] & 0xFF : -1);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private JSONObject result(byte[] data) {
        JSONObject json = new JSONObject();
        try {
            boolean complete = data.length > TYPE_INDEX;
            json.put("result", complete && data[3] == Constant.answerSuccess ? "success" : "fail");
            json.put("dataresult", complete ? Tool.bytes2HexString(Arrays.copyOfRange(data, TYPE_INDEX + 1, data.length)) : "");
        } catch (JSONException ignored) {
        }
        return json;
    }
}
