package com.welteno.gelingtravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ADB module path of channel adb_bluetooth_plugin, against the stand-in module. */
public class AdbBluetoothTest extends HostTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String USER = "user-0000000000000000000000000000001";

    private void connect(String mac, String type, String key) throws Exception {
        run("scooter " + mac + " " + KEY + " 00112233",
                "adb_bluetooth_plugin initBluetooth {\"bluetoothName\":\"Scooter\",\"bluetoothMac\":\"" + mac
                        + "\",\"bluetoothKey\":\"" + key + "\",\"uuid\":\"" + USER + "\",\"type\":\"" + type + "\"}",
                "wait 800");
    }

    @Test
    public void firstGenerationConnectsCommandsQueriesAndClears() throws Exception {
        connect("AA:BB:CC:00:01:01", "1", KEY);
        // the handshake's phone nonce starts with the time in seconds
        long stamp = Long.parseLong(ShadowLog.getLogsForTag("iv向量：").get(0).msg.substring(0, 8), 16);
        assertEquals(System.currentTimeMillis() / 1000.0, stamp, 60);
        run("adb_bluetooth_plugin initBluetooth {\"bluetoothMac\":\"AA:BB:CC:00:01:01\",\"bluetoothKey\":\"" + KEY + "\",\"uuid\":\"" + USER + "\",\"type\":\"1\"}",
                "adb_bluetooth_plugin bluetoothstate {}",
                "adb_bluetooth_plugin bluetoothCommand {\"commandId\":3,\"commandParameter\":1}", "wait 300",
                "adb_bluetooth_plugin inquireFromTbox {}", "wait 300",
                "adb_bluetooth_plugin isBluetoothEnable {}",
                "adb_bluetooth_plugin clearBluetooth {\"action\":\"unpair\"}");
        // the second initBluetooth finds the link up
        assertEquals(2, host.out.stream().filter(l -> l.equals("reply adb_bluetooth_plugin initBluetooth success {\"status\":\"0\",\"message\":\"ok\"}")).count());
        assertLine("event adb_bluetooth_upload {\"type\":\"BluetoothStatus\",\"status\":-2,\"message\":\"CONNECTED\"}");
        assertLine("reply adb_bluetooth_plugin bluetoothstate success {\"status\":\"-2\",\"message\":\"CONNECTED\"}");
        assertLine("reply adb_bluetooth_plugin bluetoothCommand success {\"status\":\"0\",\"message\":\"01\"}");
        // lock, power (switched on above), seat, boot, battery
        assertLine("reply adb_bluetooth_plugin inquireFromTbox success {\"status\":\"0\",\"message\":\"0101000050\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"inquireFromTbox\",\"status\":\"0\",\"message\":\"0101000050\"}");
        assertLine("reply adb_bluetooth_plugin isBluetoothEnable success {\"status\":\"0\",\"message\":\"蓝牙设备连接成功\"}");
        assertLine("reply adb_bluetooth_plugin clearBluetooth success {\"status\":\"0\",\"message\":\"ok\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"BluetoothStatus\",\"status\":10,\"message\":\"DISCONNECT\"}");
    }

    @Test
    public void firstGenerationRefusesSecondGenerationCalls() throws Exception {
        connect("AA:BB:CC:00:01:02", "1", KEY);
        run("adb_bluetooth_plugin bluetoothSeetingQuery {}", "adb_bluetooth_plugin usershare {\"uuid\":\"friend\"}");
        assertLine("reply adb_bluetooth_plugin bluetoothSeetingQuery error 4 INVALID_ACTION");
        assertLine("reply adb_bluetooth_plugin usershare error 4 INVALID_ACTION");
    }

    @Test
    public void secondGenerationSettingsAndQuery() throws Exception {
        connect("AA:BB:CC:00:01:03", "2", KEY);
        run("adb_bluetooth_plugin autoSeeting {\"commandId\":1,\"commandParameter\":1}", "wait 300",
                "adb_bluetooth_plugin autosensing {\"commandId\":3,\"commandParameter\":1}", "wait 300",
                "adb_bluetooth_plugin bluetoothSeetingQuery {}", "wait 300", "adb_bluetooth_plugin clearBLE {}");
        assertLine("reply adb_bluetooth_plugin autoSeeting success {\"status\":\"0\",\"message\":\"0101\"}");
        assertLine("reply adb_bluetooth_plugin autosensing success {\"status\":\"0\",\"message\":\"0301\"}");
        assertLine("reply adb_bluetooth_plugin bluetoothSeetingQuery success {\"status\":\"0\",\"message\":\"01000100\"}");
        assertLine("reply adb_bluetooth_plugin clearBLE success {\"status\":\"0\",\"message\":\"ok\"}");
        assertLine("event adb_bluetooth_upload {\"type\":\"BluetoothStatus\",\"status\":10,\"message\":\"DISCONNECT\"}");
    }

    @Test
    public void thirdGenerationSharesThroughTheSecond() throws Exception {
        connect("AA:BB:CC:00:01:04", "3", KEY);
        run("adb_bluetooth_plugin usershare {\"uuid\":\"ab\"}", "wait 300", "adb_bluetooth_plugin unshare {\"uuid\":\"ab\"}", "wait 300");
        assertLine("reply adb_bluetooth_plugin usershare success {\"status\":\"0\",\"message\":\"056162\"}");
        assertLine("reply adb_bluetooth_plugin unshare success {\"status\":\"0\",\"message\":\"066162\"}");
    }

    @Test
    public void aModuleWithAnotherKeyNeverOpensTheSession() throws Exception {
        connect("AA:BB:CC:00:01:05", "1", "fedcba9876543210fedcba9876543210");
        run("adb_bluetooth_plugin bluetoothCommand {\"commandId\":1,\"commandParameter\":1}",
                "adb_bluetooth_plugin inquireFromTbox {}", "wait 500");
        assertLine("reply adb_bluetooth_plugin bluetoothCommand error 3 ERROR");
        assertLine("reply adb_bluetooth_plugin inquireFromTbox error 2 BLUETOOTH_DISCONNECT");
    }

    @Test
    public void commandsFailWhenDisconnectedOrBluetoothOff() throws Exception {
        run("adb_bluetooth_plugin bluetoothCommand {\"commandId\":1,\"commandParameter\":1}",
                "adb_bluetooth_plugin isBluetoothEnable {}", "adb_bluetooth_plugin bluetoothstate {}",
                "bluetooth off", "adb_bluetooth_plugin inquireFromTbox {}", "adb_bluetooth_plugin isBluetoothEnable {}");
        assertLine("reply adb_bluetooth_plugin bluetoothCommand error 2 BLUETOOTH_DISCONNECT");
        assertLine("reply adb_bluetooth_plugin isBluetoothEnable success {\"status\":\"1\",\"message\":\"蓝牙尚未连接\"}");
        assertLine("reply adb_bluetooth_plugin bluetoothstate success {\"status\":\"0\",\"message\":\"ok\"}");
        assertLine("reply adb_bluetooth_plugin inquireFromTbox error 1 BLUETOOTH_DISABLE");
        assertLine("reply adb_bluetooth_plugin isBluetoothEnable success {\"status\":\"2\",\"message\":\"蓝牙未开启\"}");
    }

    @Test
    public void bluetoothEnableReportsNoBleAndNoGpsAndSettingsScreens() throws Exception {
        run("location off", "adb_bluetooth_plugin isBluetoothEnable {}", "adb_bluetooth_plugin openBluetoothSetting {}",
                "location on", "adb_bluetooth_plugin openBluetoothSetting {}");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        run("adb_bluetooth_plugin isBluetoothEnable {}");
        assertLine("reply adb_bluetooth_plugin isBluetoothEnable success {\"status\":\"3\",\"message\":\"蓝牙尚未连接，手机GPS尚未开启\"}");
        assertLine("reply adb_bluetooth_plugin isBluetoothEnable success {\"status\":\"10\",\"message\":\"不支持BLE蓝牙\"}");
        assertEquals("started android.settings.LOCATION_SOURCE_SETTINGS", line("started"));
        assertLine("started android.settings.BLUETOOTH_SETTINGS");
    }

    @Test
    public void badCallsAreRefused() throws Exception {
        run("adb_bluetooth_plugin initBluetooth {\"bluetoothMac\":\"AA:BB:CC:00:01:06\"}",
                "adb_bluetooth_plugin initBluetooth {\"type\":\"1\"}", "adb_bluetooth_plugin noSuchMethod {}",
                "adb_bluetooth_plugin clearBLE");
        assertEquals("reply adb_bluetooth_plugin initBluetooth error 0 JSON_EXCEPTION", line("reply adb_bluetooth_plugin initBluetooth"));
        assertEquals(2, host.out.stream().filter(l -> l.endsWith("error 0 JSON_EXCEPTION")).count());
        assertLine("reply adb_bluetooth_plugin noSuchMethod notImplemented");
        assertLine("reply adb_bluetooth_plugin clearBLE throws java.lang.NullPointerException");
    }
}
