package com.welteno.gelingtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alretro.adb_bluetooth_plugin.adbUtils.BluetoothProtocol;
import com.alretro.adb_bluetooth_plugin.adbUtils.Constant;
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils;
import com.example.btInteraction.AdbBle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ADB key exchange's first frame and the readers of decrypted replies. */
@RunWith(RobolectricTestRunner.class)
public class AdbProtocolTest {

    private final AdbBle adbBle = new AdbBle();

    private String firstFrameHead(int userIdLength) {
        byte[] rndPhone = BluetoothProtocol.handleProtocolParam(1, new byte[28]);
        byte[] frame = adbBle.firstSendData(new byte[userIdLength], rndPhone, "0123456789abcdef".getBytes());
        return Utils.bytes2HexString(Utils.subByteArray(frame, 0, 9));
    }

    @Test
    public void firstFrameHasTheHeadThatMarksTheLinkConnected() {
        assertEquals("25250100010101008E", firstFrameHead(32));
        assertEquals("25250100010101008E", firstFrameHead(47));
        assertNotEquals("25250100010101008E", firstFrameHead(48));
    }

    private byte[] reply(byte number, byte answer, byte type, byte... data) {
        byte[] body = com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol.applicationProtocolData(Utils.timeToByte(), (short) 1, type, data);
        return BluetoothProtocol.concatAll(com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol.applicationProtocolHead(
                Constant.commandTag, number, answer, (short) body.length), body);
    }

    @Test
    public void commandAndStatusRepliesAreRead() throws Exception {
        JSONObject done = new JSONObject(adbBle.getEncryptCommandResult(reply(Constant.command, Constant.answerSuccess, Constant.commandCarPower, (byte) 1)));
        assertEquals("success", done.getString("result"));
        assertEquals("01", done.getString("dataresult"));
        assertEquals(3, done.getInt("command"));
        JSONObject refused = new JSONObject(adbBle.getEncryptCommandResult(reply(Constant.command, (byte) 2, Constant.commandBootLock, (byte) 0)));
        assertEquals("fail", refused.getString("result"));
        assertEquals(16, refused.getInt("command"));
        JSONObject status = new JSONObject(adbBle.getEncryptBikeStatusResult(reply(Constant.dataQuery, Constant.answerSuccess, Constant.commandInquireStatus, (byte) 1, (byte) 0x50)));
        assertEquals("success", status.getString("result"));
        assertEquals("0150", status.getString("dataresult"));
    }
}
