/*
 * Drives the GL module path end to end. A scooter line places ScooterModule with an ADB key and a
 * user, initNewBluetooth connects and handshakes, and later plug-in calls are checked through
 * their adb_bluetooth_upload events. The GlBluetoothStatus values asserted are 5 after the
 * handshake, 6 when the module refuses another user, and 1 after disconnecting or after a failed
 * write; getBleConnectStatus reports 4 once the link is lost. The last test checks the frame
 * layout directly from the protocol builders.
 */
package com.welteno.gelingtravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocolGl;
import com.alretro.adb_bluetooth_plugin.bluetooth.ConstantGl;
import com.alretro.adb_bluetooth_plugin.bluetooth.Tool;

import org.junit.Test;

/** The GL module path of channel adb_bluetooth_plugin, against the stand-in module. */
public class GlBluetoothTest extends HostTest {

    /**
     * Prefix of status events; each test appends the number and the closing brace.
     */
    private static final String STATUS = "event adb_bluetooth_upload {\"type\":\"GlBluetoothStatus\",\"status\":";

    /**
     * The module is always placed for user 00112233, so connecting as any other user lets it
     * refuse the handshake. The 500 ms wait gives the handshake time to finish.
     */
    private void connect(String mac, String user) throws Exception {
        run("scooter " + mac + " 0123456789abcdef 00112233",
                "adb_bluetooth_plugin initNewBluetooth {\"bluetoothMac\":\"" + mac + "\",\"bluetoothKey\":\"\",\"uuid\":\"" + user + "\",\"type\":\"1\"}",
                "wait 500");
    }

    @Test
    public void handshakeThenControlSystemControlQueryAndSetting() throws Exception {
        connect("AA:BB:CC:00:02:01", "00112233");
        // Each command is followed by a wait for the module's reply event. The disconnect comes
        // last, which produces the status 1 event.
        run("adb_bluetooth_plugin getBleConnectStatus {}",
                "adb_bluetooth_plugin bluetoothNewCommand {\"commandId\":2,\"commandParameter\":1}", "wait 300",
                "adb_bluetooth_plugin systemControl {\"commandId\":5,\"commandParameter\":\"1\"}", "wait 300",
                "adb_bluetooth_plugin systemSelect {}", "wait 300",
                "adb_bluetooth_plugin systemSeeting {\"commandId\":2,\"commandParameter\":\"07\"}", "wait 300",
                "adb_bluetooth_plugin bleDisconnect {\"type\":\"0\"}");
        assertLine(STATUS + "5}");
        assertLine("reply adb_bluetooth_plugin initNewBluetooth success {\"status\":\"0\",\"message\":\"ok\"}");
        // getBleConnectStatus reports 5, the same value as the handshake event.
        assertLine("reply adb_bluetooth_plugin getBleConnectStatus success {\"status\":\"5\",\"message\":\"{\\\"success\\\":true,\\\"connectStatus\\\":5}\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarControl\",\"message\":\"{\\\"success\\\":true,\\\"type\\\":2}\",\"status\":\"10\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"GlReceiveSystem\",\"message\":\"{\\\"success\\\":true,\\\"instructionType\\\":5,\\\"instructionParameter\\\":1}\",\"status\":\"5\"}");
        // lock, power (switched on above), seat, battery
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarInquireSet\",\"message\":\"{\\\"success\\\":true,\\\"msg\\\":\\\"01010050\\\"}\",\"status\":\"11\"}");
        // The parameter, sent as the string "07", comes back as the integer 7.
        assertLine("event adb_bluetooth_upload {\"type\":\"GlCarSystemSet\",\"message\":\"{\\\"success\\\":true,\\\"instructionType\\\":2,\\\"instructionParameter\\\":7}\",\"status\":\"12\"}");
        assertLine(STATUS + "1}");
    }

    @Test
    public void firmwareUploadReachesOtaSuccess() throws Exception {
        connect("AA:BB:CC:00:02:02", "00112233");
        String file = System.getProperty("java.io.tmpdir") + "/gl-firmware.bin";
        // Writes a 6000-byte file and uploads it. The expected progress event reports ceil "2",
        // and the 5000 ms wait allows the whole transfer to finish.
        run("file " + file + " 6000", "adb_bluetooth_plugin otaData {\"path\":\"" + file + "\",\"version\":2}", "wait 5000");
        assertLine("event adb_bluetooth_upload {\"type\":\"OtaSchedule\",\"message\":\"{\\\"success\\\":true,\\\"number\\\":\\\"1\\\",\\\"ceil\\\":\\\"2\\\"}\",\"status\":\"14\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"OtaSuccess\",\"message\":\"{\\\"success\\\":true,\\\"msg\\\":\\\"\\\"}\",\"status\":\"13\"}");
    }

    @Test
    public void handshakeRefusedForAnotherUser() throws Exception {
        // The module is placed for user 00112233, but the app connects as 99887766, so status 6
        // appears and status 5 never does.
        connect("AA:BB:CC:00:02:03", "99887766");
        assertLine(STATUS + "6}");
        assertNoLine(STATUS + "5}");
    }

    @Test
    public void aFailedConnectIsAnsweredForEveryType() throws Exception {
        // With Bluetooth off the connect cannot succeed, and a type "2" request must still get an
        // error reply within the 3500 ms wait.
        run("bluetooth off", "adb_bluetooth_plugin initNewBluetooth {\"bluetoothMac\":\"AA:BB:CC:00:02:05\",\"uuid\":\"00112233\",\"type\":\"2\"}", "wait 3500");
        assertLine("reply adb_bluetooth_plugin initNewBluetooth error 0 JSON_EXCEPTION");
    }

    @Test
    public void nothingIsSentBeforeTheHandshake() throws Exception {
        // No connect comes first, so no line may start with "event", not even a status event.
        run("adb_bluetooth_plugin systemSelect {}", "adb_bluetooth_plugin systemControl {\"commandId\":1,\"commandParameter\":\"1\"}", "wait 300");
        assertNoLine("event");
    }

    @Test
    public void aFailedWriteDropsTheLink() throws Exception {
        connect("AA:BB:CC:00:02:04", "00112233");
        // leave takes the module out of range, so the write for systemSelect fails, the link drops
        // with status 1, and getBleConnectStatus reports 4.
        run("leave AA:BB:CC:00:02:04", "adb_bluetooth_plugin systemSelect {}", "wait 100", "adb_bluetooth_plugin getBleConnectStatus {}");
        assertLine(STATUS + "1}");
        assertLine("reply adb_bluetooth_plugin getBleConnectStatus success {\"status\":\"4\",\"message\":\"{\\\"success\\\":true,\\\"connectStatus\\\":4}\"}");
    }

    @Test
    public void frameIsHeadBodyXorAndTail() {
        // The body is control data encrypted by Tool.encryption with a 16-byte key given as hex.
        byte[] body = Tool.encryption(BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemSelect, ConstantGl.instructionSystemSelect, (byte) 1),
                Tool.hexStrToByteArray("32303231414445424F4EAABBCC000201"));
        byte[] head = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version,
                ConstantGl.isEncryption, ConstantGl.system, (short) body.length);
        byte[] frame = BluetoothProtocolGl.WholeData(head, body, ConstantGl.tail);
        // The frame is an 8-byte head, the body, one XOR byte and the tail byte.
        assertEquals(8 + body.length + 2, frame.length);
        // Head bytes 6 and 7 carry the body length.
        assertEquals(body.length, Tool.bytes2Int(new byte[]{frame[6], frame[7]}));
        byte xor = 0;
        // The XOR runs over every byte before the last two, head included, and must equal the
        // check byte.
        for (int i = 0; i < frame.length - 2; i++) {
            xor ^= frame[i];
        }
        assertEquals(xor, frame[frame.length - 2]);
        assertEquals(ConstantGl.tail, frame[frame.length - 1]);
        // Decrypting bytes 8 up to the check byte with the same key restores the control data,
        // where function, instruction and parameter sit at offsets 4 to 6.
        byte[] plain = Tool.decrypt(java.util.Arrays.copyOfRange(frame, 8, frame.length - 2), Tool.hexStrToByteArray("32303231414445424F4EAABBCC000201"));
        assertArrayEquals(new byte[]{ConstantGl.functionSystemSelect, ConstantGl.instructionSystemSelect, 1}, java.util.Arrays.copyOfRange(plain, 4, 7));
    }
}
