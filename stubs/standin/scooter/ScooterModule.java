// Stand-in for the scooter's Bluetooth module (a device, not rebuilt): it answers over
// Robolectric's BluetoothGatt shadow (see ScooterGattShadow) as the app's two protocols expect,
// computing each reply from what was written to it with the same key exchange and ciphers.
// ADB: key exchange, vehicle commands, status query, settings. GL: MTU exchange, handshake,
// control, system control, query, setting and the firmware upload.
package standin.scooter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils;
import com.alretro.adb_bluetooth_plugin.bluetooth.AESUtils;
import com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocolGl;
import com.alretro.adb_bluetooth_plugin.bluetooth.BluetoothProtocol;
import com.alretro.adb_bluetooth_plugin.bluetooth.Constant;
import com.alretro.adb_bluetooth_plugin.bluetooth.ConstantGl;
import com.alretro.adb_bluetooth_plugin.bluetooth.Tool;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScooterModule {

    static final UUID SERVICE = uuid("adb0");
    static final UUID NOTIFY = uuid("adb1");
    static final UUID WRITE = uuid("adb2");
    static final UUID OTA_CONTROL = uuid("7000");
    static final UUID OTA_DATA = uuid("7001");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MTU = 247;
    /**
     * The timeout is fixed here, where a real BLE link sets its supervision timeout per connection
     * through the link parameters.
     */
    private static final long SUPERVISION_TIMEOUT_MS = 2000;
    private static final Map<String, ScooterModule> IN_RANGE = new HashMap<>();

    private final String mac;
    private final String adbKey;
    private final String glUser;
    private final byte[] glKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> links = new ArrayList<>();
    private boolean reachable = true;

    // Vehicle state: lock, power, seat, boot, battery; settings by item.
    private final byte[] state = {1, 0, 0, 0, 80};
    private final Map<Integer, byte[]> settings = new HashMap<>();

    private boolean handshaken;
    private Map<String, byte[]> keys;
    private byte[] checkRnd;
    private boolean sessionOpen;

    private final byte[] otaSha = new byte[32];
    private int otaLength;
    private ByteArrayOutputStream ota = new ByteArrayOutputStream();

    private ScooterModule(String mac, String adbKey, String glUser) {
        this.mac = mac;
        this.adbKey = adbKey;
        this.glUser = glUser;
        this.glKey = Tool.hexStrToByteArray("32303231414445424F4E" + mac.replace(":", ""));
    }

    /**
     * Puts a module in range: it advertises (Bluetooth must be on) and answers connections. adbKey is
     * the ADB link key; glUserHex the user id the GL handshake accepts.
     */
    public static ScooterModule place(String mac, String adbKey, String glUserHex) {
        ScooterModule module = new ScooterModule(mac, adbKey, glUserHex);
        IN_RANGE.put(mac, module);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("Scooter");
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -60, 0));
        return module;
    }

    /** The module goes out of range: writes fail at once, links drop after the supervision timeout. */
    public static void leave(String mac) {
        ScooterModule module = IN_RANGE.remove(mac);
        if (module == null) {
            return;
        }
        module.reachable = false;
        module.main.postDelayed(() -> {
            for (BluetoothGatt gatt : module.links) {
                ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
            }
        }, SUPERVISION_TIMEOUT_MS);
    }

    static ScooterModule at(String mac) {
        return IN_RANGE.get(mac);
    }

    boolean reachable() {
        return reachable;
    }

    /** A new GATT client: offer the service, then accept the connection. */
    void attach(BluetoothGatt gatt, ShadowBluetoothGatt shadow) {
        links.add(gatt);
        // The handshake and session flags belong to the module, not to a link, so each new client
        // resets the session of any client already connected.
        handshaken = false;
        sessionOpen = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        service.addCharacteristic(characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        service.addCharacteristic(characteristic(WRITE, write));
        service.addCharacteristic(characteristic(OTA_CONTROL, write | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        service.addCharacteristic(characteristic(OTA_DATA, write | BluetoothGattCharacteristic.PROPERTY_READ));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
        shadow.allowCharacteristicNotification(service.getCharacteristic(OTA_CONTROL));
        // The connection is accepted only when the main looper runs this task, and only if the
        // module is still in range by then.
        main.post(() -> {
            if (reachable) {
                shadow.notifyConnection(mac);
            }
        });
    }

    void onWrite(BluetoothGatt gatt, UUID uuid, byte[] value) {
        try {
            if (uuid.equals(WRITE) && value.length > 9 && value[0] == Constant.appTag[0] && value[1] == Constant.appTag[1]) {
                adb(gatt, value);
            } else if (uuid.equals(WRITE) && value[0] == ConstantGl.head) {
                gl(gatt, value);
            } else if (uuid.equals(OTA_CONTROL)) {
                otaControl(gatt, value);
            } else if (uuid.equals(OTA_DATA)) {
                ota.write(value, 1, value.length - 1);
            }
        } catch (Exception e) {
            Tool.log("ScooterModule", "ignored a frame it can't read: " + e);
        }
    }

    byte[] onRead(UUID uuid) {
        // Reading OTA_DATA always gives the same two bytes, and reading anything else gives an
        // empty value, whatever the upload has done.
        return uuid.equals(OTA_DATA) ? new byte[]{(byte) 0xFF, 0x01} : new byte[0];
    }

    // ---- GL ----

    private void gl(BluetoothGatt gatt, byte[] frame) {
        int length = Tool.bytes2Int(new byte[]{frame[6], frame[7]});
        byte[] body = Arrays.copyOfRange(frame, 8, Math.min(frame.length, 8 + length));
        // A frame whose length, xor or tail does not rebuild exactly is dropped without a reply.
        if (!Arrays.equals(frame, BluetoothProtocolGl.WholeData(Arrays.copyOf(frame, 8), body, ConstantGl.tail))) {
            return;
        }
        if (frame[4] == ConstantGl.isNoEncryption) {
            if (body[4] == ConstantGl.functionMtuHands) {
                // The MTU handshake always answers 247, whatever size the app proposes.
                glReply(gatt, false, body[4], body[5], (byte) 1, (byte) (MTU >> 8), (byte) MTU);
            }
            return;
        }
        byte[] plain = Tool.decrypt(body, glKey);
        if (plain == null) {
            return;
        }
        byte function = plain[4];
        byte instruction = plain[5];
        byte[] param = Arrays.copyOfRange(plain, 6, plain.length);
        byte first = param.length > 0 ? param[0] : 1;
        if (function == ConstantGl.functionShakeHands) {
            handshaken = Tool.bytes2HexString(param).equalsIgnoreCase(glUser);
            glReply(gatt, true, function, instruction, (byte) (handshaken ? 1 : 0));
        } else if (!handshaken) {
            glReply(gatt, true, function, instruction, (byte) 0);
        } else if (function == ConstantGl.functionApplicationControl) {
            if (instruction >= 1 && instruction <= 4 && instruction != 3) {
                // Instruction 1 sets the lock byte, 2 the power byte and 4 the seat byte.
                // Instruction 3 or any other value changes nothing but is still answered with
                // success.
                state[instruction == 4 ? 2 : instruction - 1] = first;
            }
            glReply(gatt, true, function, instruction, (byte) 1);
        } else if (function == ConstantGl.functionSystemControl) {
            glReply(gatt, true, function, instruction, (byte) 1, first);
        } else if (function == ConstantGl.functionSystemSelect) {
            glReply(gatt, true, function, instruction, (byte) 1, state[0], state[1], state[2], state[4]);
        } else if (function == ConstantGl.functionSystemSeeting) {
            settings.put((int) instruction, param);
            glReply(gatt, true, function, instruction, (byte) 1, first);
        }
    }

    /** Reply frame: a seven-byte head (one-byte length), the body, xor and tail. */
    private void glReply(BluetoothGatt gatt, boolean encrypted, byte... codeAndData) {
        byte[] body = BluetoothProtocol.concatAll(Tool.nowTime(), codeAndData);
        if (encrypted) {
            body = Tool.encryption(body, glKey);
        }
        byte[] head = {ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version,
                encrypted ? ConstantGl.isEncryption : ConstantGl.isNoEncryption, ConstantGl.system, (byte) body.length};
        notify(gatt, NOTIFY, BluetoothProtocolGl.WholeData(head, body, ConstantGl.tail));
    }

    private void otaControl(BluetoothGatt gatt, byte[] value) throws Exception {
        if (value[0] == 0x01) {
            // value[1] picks the 16-byte slice of the expected SHA-256: 0 fills bytes 0–15, 1
            // fills bytes 16–31.
            System.arraycopy(value, 2, otaSha, value[1] * 16, 16);
        } else if (value[0] == 0x02) {
            // The image length is read little-endian from bytes 5 to 8.
            otaLength = Tool.bytes2Int(new byte[]{value[8], value[7], value[6], value[5]});
            ota = new ByteArrayOutputStream();
            notify(gatt, OTA_CONTROL, new byte[]{0x03, 0x00});
        } else if (value[0] == 0x05) {
            byte[] image = ota.toByteArray();
            boolean good = image.length == otaLength && Arrays.equals(EncryptUtils.getSHA256(image), otaSha);
            notify(gatt, OTA_CONTROL, new byte[]{0x06, (byte) (good ? 0 : 1)});
        }
    }

    // ---- ADB ----

    private void adb(BluetoothGatt gatt, byte[] frame) throws Exception {
        byte encryption = frame[4];
        byte type = frame[5];
        if (encryption == 0x01 && type == 0x01) {
            keyExchange(gatt, Arrays.copyOfRange(frame, 9, frame.length - 1));
        } else if (encryption == 0x01 && type == 0x03) {
            byte[] body = Arrays.copyOfRange(frame, 12, frame.length - 1);
            byte[] cipher = Arrays.copyOf(body, body.length - 32);
            // A wrong HMAC or a wrong check random leaves sessionOpen false, and later encrypted
            // frames are then ignored without any reply.
            sessionOpen = Arrays.equals(EncryptUtils.sha256_HMAC(cipher, keys.get("HMACKeyPhone")), Arrays.copyOfRange(body, cipher.length, body.length))
                    && Arrays.equals(AESUtils.decrypt(cipher, keys.get("WriteKeyPhone"), keys.get("IVPhone")), checkRnd);
        } else if (encryption == 0x03 && sessionOpen) {
            application(gatt, frame);
        }
    }

    /** Reads the phone's random and user id (refusing a key it can't decrypt with), answers with its own. */
    private void keyExchange(BluetoothGatt gatt, byte[] data) throws Exception {
        byte[] rndPhone = Arrays.copyOfRange(data, 6, 38);
        int length = Tool.bytes2Int(new byte[]{data[42], data[43]});
        byte[] phoneData = Arrays.copyOfRange(data, 44, 44 + length);
        byte[] key16 = Arrays.copyOf(adbKey.getBytes(), 16);
        byte[] plain = AESUtils.decrypt(Arrays.copyOfRange(phoneData, 17, phoneData.length), key16, Arrays.copyOfRange(phoneData, 1, 17));
        byte[] userId = Arrays.copyOf(plain, plain.length - 32);
        if (!Arrays.equals(EncryptUtils.getSHA256(userId), Arrays.copyOfRange(plain, userId.length, plain.length))) {
            return;
        }
        byte[] rndBike = Tool.getAnyByte(32);
        keys = EncryptUtils.prf(adbKey.getBytes(), rndPhone, rndBike);
        checkRnd = Tool.getAnyByte(16);
        byte[] iv = Tool.getAnyByte(16);
        byte[] first = BluetoothProtocol.concatAll(new byte[]{16}, iv, AESUtils.encrypt(rndBike, key16, iv));
        byte[] check = AESUtils.encrypt(checkRnd, keys.get("WriteKeyBike"), keys.get("IVBike"));
        byte[] body = BluetoothProtocol.concatAll(new byte[]{0x01, 0x00, 0x01}, Tool.short2byte((short) 1), Tool.short2byte((short) 1),
                Tool.short2byte((short) first.length), first, Tool.short2byte((short) 1), Tool.short2byte((short) (check.length + 32)),
                check, EncryptUtils.sha256_HMAC(check, keys.get("HMACKeyBike")));
        byte[] record = BluetoothProtocol.concatAll(BluetoothProtocol.handleProtocolHeadPhone((byte) 0x01, (short) body.length), body);
        byte[] head = BluetoothProtocol.recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0x01, (short) (record.length + 1));
        notify(gatt, NOTIFY, BluetoothProtocol.bluetoothProtocolAll(head, record));
    }

    private void application(BluetoothGatt gatt, byte[] frame) throws Exception {
        byte[] signed = Arrays.copyOf(frame, frame.length - 32);
        if (!Arrays.equals(EncryptUtils.sha256_HMAC(signed, keys.get("HMACKeyPhone")), Arrays.copyOfRange(frame, signed.length, frame.length))) {
            return;
        }
        byte[] app = AESUtils.decrypt(Arrays.copyOfRange(signed, 26, signed.length), keys.get("WriteKeyPhone"), Arrays.copyOfRange(frame, 10, 26));
        byte number = app[2];
        byte type = app[20];
        byte[] param = Arrays.copyOfRange(app, 21, app.length);
        byte answer = Constant.answerSuccess;
        byte[] data;
        if (number == Constant.Command) {
            int index = type == Constant.commandCarLock ? 0 : type == Constant.commandCarPower ? 1
                    : type == Constant.commandSeatLock ? 2 : type == Constant.commandBootLock ? 3 : -1;
            if (index >= 0) {
                state[index] = param[0];
            } else if (type != Constant.commandCarSearch) {
                answer = 0x02;
            }
            data = param;
        } else if (number == Constant.DataQuery) {
            data = state.clone();
        } else if (number == Constant.SettingStatus) {
            // For a status query, type gives the item count. An item that was never set answers 0.
            data = new byte[type];
            for (int i = 0; i < type; i++) {
                byte[] value = settings.get((int) param[i]);
                data[i] = value == null ? 0 : value[0];
            }
        } else if (number == Constant.Setting) {
            byte[] value = Arrays.copyOfRange(param, 2, 2 + param[1]);
            settings.put((int) param[0], value);
            data = BluetoothProtocol.concatAll(new byte[]{param[0]}, value);
        } else {
            return;
        }
        short window = (short) Tool.bytes2Int(new byte[]{app[18], app[19]});
        byte[] body = BluetoothProtocol.applicationProtocolData(Tool.timeToByte(), window, type, data);
        byte[] reply = BluetoothProtocol.concatAll(BluetoothProtocol.applicationProtocolHead(Constant.commandTag, number, answer, (short) body.length), body);
        byte[] out;
        do {
            // The phone finds the frame by splitting its hex on the tag, so no other "2525" may appear.
            byte[] iv = Tool.getAnyByte(16);
            byte[] cipher = BluetoothProtocol.concatAll(BluetoothProtocol.applicationProtocolIv(iv), AESUtils.encrypt(reply, keys.get("WriteKeyBike"), iv));
            byte[] head = BluetoothProtocol.recordProtocolHead(Constant.appTag, (byte) 0x01, (byte) 0x00, (byte) 0x03, number, (byte) 0x01, (short) (cipher.length + 32));
            byte[] unsigned = BluetoothProtocol.concatAll(head, cipher);
            out = BluetoothProtocol.concatAll(unsigned, EncryptUtils.sha256_HMAC(unsigned, keys.get("HMACKeyBike")));
        } while (Tool.bytes2HexString(out).indexOf("2525", 1) >= 0);
        notify(gatt, NOTIFY, out);
    }

    // ---- radio ----

    private void notify(BluetoothGatt gatt, UUID uuid, byte[] value) {
        main.post(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            // Notifications are sent whenever the link is connected, without checking that the app
            // enabled them through the CCC descriptor. A real peripheral sends them only after the
            // client has written that descriptor.
            if (!reachable || !shadow.isConnected()) {
                return;
            }
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(uuid);
            characteristic.setValue(value);
            shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
