/*
 * Checks byte-level parts of the ADB Bluetooth protocol with no device involved: the head of the
 * first key-exchange frame, the JSON that AdbBle builds from reply frames, reading back the
 * module's nonce, and decrypting frames whose bytes repeat the head marker. The helpers build
 * their input with the plug-in's own encoders (applicationProtocolHead, applicationProtocolData,
 * AESUtils.encrypt), so each test reads back what the library wrote. Robolectric runs the class so
 * that android.util.Log output is captured in ShadowLog, which the nonce test searches.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alretro.adb_bluetooth_plugin.adbUtils.BluetoothProtocol;
import com.alretro.adb_bluetooth_plugin.adbUtils.Constant;
import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils;
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils;
import com.alretro.adb_bluetooth_plugin.bluetooth.AESUtils;
import com.example.btInteraction.AdbBle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The ADB key exchange's first frame and the readers of decrypted replies. */
@RunWith(RobolectricTestRunner.class)
public class AdbProtocolTest {

    /**
     * JUnit creates a new instance for each test method, so this AdbBle is never shared between
     * tests.
     */
    private final AdbBle adbBle = new AdbBle();

    /**
     * Returns the first nine bytes of a first frame as hex. The phone random comes from
     * handleProtocolParam over 28 zero bytes and the key is a fixed 16-byte ASCII string, so only
     * the user ID length changes from one call to the next.
     */
    private String firstFrameHead(int userIdLength) {
        byte[] rndPhone = BluetoothProtocol.handleProtocolParam(1, new byte[28]);
        byte[] frame = adbBle.firstSendData(new byte[userIdLength], rndPhone, "0123456789abcdef".getBytes());
        return Utils.bytes2HexString(Utils.subByteArray(frame, 0, 9));
    }

    @Test
    public void firstFrameHasTheHeadThatMarksTheLinkConnected() {
        assertEquals("25250100010101008E", firstFrameHead(32));
        assertEquals("25250100010101008E", firstFrameHead(47));
        // The head is the same for 32 and 47 bytes and differs at 48, which fixes the user ID
        // length at which the head starts to change.
        assertNotEquals("25250100010101008E", firstFrameHead(48));
    }

    /**
     * Builds a reply frame: a command-tag head carrying the given number and answer byte, followed
     * by the body.
     */
    private byte[] reply(byte number, byte answer, byte type, byte... data) {
        // The body holds the current time bytes, the short 1, the type byte and the data. The head
        // is then built over body.length so that the reader can find the body size.
        byte[] body = com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol.applicationProtocolData(Utils.timeToByte(), (short) 1, type, data);
        return BluetoothProtocol.concatAll(com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol.applicationProtocolHead(
                Constant.commandTag, number, answer, (short) body.length), body);
    }

    @Test
    public void commandAndStatusRepliesAreRead() throws Exception {
        // A success answer to commandCarPower with data byte 1 gives result "success", dataresult
        // "01" (the data as hex) and command 3.
        JSONObject done = new JSONObject(adbBle.getEncryptCommandResult(reply(Constant.command, Constant.answerSuccess, Constant.commandCarPower, (byte) 1)));
        assertEquals("success", done.getString("result"));
        assertEquals("01", done.getString("dataresult"));
        assertEquals(3, done.getInt("command"));
        // Answer byte 2 is read as a refusal ("fail"), but the command number (16 for
        // commandBootLock) is still reported.
        JSONObject refused = new JSONObject(adbBle.getEncryptCommandResult(reply(Constant.command, (byte) 2, Constant.commandBootLock, (byte) 0)));
        assertEquals("fail", refused.getString("result"));
        assertEquals(16, refused.getInt("command"));
        // Status replies go through getEncryptBikeStatusResult, and the two data bytes 1 and 0x50
        // come back joined as "0150".
        JSONObject status = new JSONObject(adbBle.getEncryptBikeStatusResult(reply(Constant.dataQuery, Constant.answerSuccess, Constant.commandInquireStatus, (byte) 1, (byte) 0x50)));
        assertEquals("success", status.getString("result"));
        assertEquals("0150", status.getString("dataresult"));
    }

    /**
     * The 16-byte AES key shared by the nonce test and the frame test.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void theModuleNonceIsReadAndNeverLogged() throws Exception {
        // The nonce is random, so its hex cannot turn up in a log line by chance; the IV is all
        // zeros.
        byte[] rnd = new byte[32], iv = new byte[16];
        new java.security.SecureRandom().nextBytes(rnd);
        byte[] sealed = AESUtils.encrypt(rnd, KEY, iv);
        // The frame is 19 leading bytes, a two-byte length covering the byte 16 plus the IV plus
        // the ciphertext, then that byte, the IV and the ciphertext. getRNDBike has to find the
        // sealed nonce at that offset.
        byte[] frame = BluetoothProtocol.concatAll(new byte[19], Utils.short2byte((short) (1 + iv.length + sealed.length)), new byte[]{16}, iv, sealed);
        assertArrayEquals(rnd, adbBle.getRNDBike(frame, KEY));
        // Passing the nonce through prf means the log check below also covers anything that step
        // writes.
        EncryptUtils.prf(KEY, new byte[32], rnd);
        String hex = Utils.bytes2HexString(rnd);
        // The nonce's hex must not appear inside any log message captured during the test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(hex)));
    }

    @Test
    public void replyFramesAreReadWholeWhenTheirBytesHoldTheMarker() throws Exception {
        byte[] plain = "status".getBytes();
        byte[] iv = Utils.hexStrToByteArray("0125250312525A0B0C0D0E0F10111213"); // 2525 on and across byte boundaries
        // The frame is a ten-byte head, the IV, the ciphertext and then 32 zero bytes.
        // getApplicationData must still return just the plaintext, without splitting at a marker
        // inside the IV and without taking in the trailing bytes.
        byte[] frame = BluetoothProtocol.concatAll(Utils.hexStrToByteArray("25250300010203040506"), iv, AESUtils.encrypt(plain, KEY, iv), new byte[32]);
        assertArrayEquals(plain, BluetoothProtocol.getApplicationData(frame, KEY, 0));
        // The BluetoothProtocol class of the same name in the bluetooth package must read the same
        // frame identically.
        assertArrayEquals(plain, com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol.getApplicationData(frame, KEY, 0));
    }
}
