/*
 * Drives one BLE session with a vehicle module through FastBle, with an HTTP fallback for vehicle
 * control and a firmware update path. connect leads through service discovery, notifications on
 * the adb1 characteristic, an unencrypted MTU exchange and an encrypted handshake. Control,
 * setting and query calls send frames only once connectStatus is 5. Replies arriving in the
 * openNotify callback are decrypted with a MAC-derived key and dispatched by function code to the
 * receive methods, which report maps to bleStatusListener. The update sends 508-byte packets in
 * blocks of nine over the 7000/7001 characteristics, with a read acknowledging each block, while
 * isOta and isOperate hold back status queries.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper;
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one device at a time: mbleDevice, key, the characteristics and the OTA queues are
 * overwritten by each connect or otaData call, so a second connection replaces the state of the
 * first.
 */
public class BlueToothControlGl {
    //  蓝牙连接状态回调，
    private Function1<? super Map<String, ? extends Object>, Unit> bleStatusListener = null;
    private static BlueToothControlGl instance;
    /**
     * Each call builds a fresh instance and replaces the previous one; getInstance returns null
     * until init has run.
     */
    public static void init(Application application){
        instance = new BlueToothControlGl(application);
    };
    public static BlueToothControlGl getInstance(){
        return instance;
    }

    public  void setBleStatusListener(Function1<? super Map<String, ? extends Object>, Unit> bleStatusListener) {
        this.bleStatusListener = bleStatusListener;
    }
    /**
     * Log tag passed to Tool.log on every step; received decrypted data is logged under a
     * different tag.
     */
    private String TAG = "BlueToothControlGl";
    /**
     * 应用上下文
     */
    private Context context;

    /***
     *  BluetoothAdapter
     */
    private BluetoothAdapter defaultAdapter;


    /**
     * 升级数据按8192个字符拆分的列表
     */
    private List<String> list;

    /**
     * 蓝牙连接状态 -1 未连接 0 开始连接 1 断开 2 连接成功 4 连接断开 5 握手成功 6 握手失败
     */
    public int connectStatus = -1;

    /**
     * hs256
     * 升级的 sha256
     */

    private String sha256;

    /**
     * key
     * 加解密使用的key
     */
    private String key;

    /**
     * byte[] otaData
     * 升级文件
     */


    private byte[] otaData;

    /**
     * Set in onConnectSuccess, then closed and set to null in bleDisconnect; getServices reads the
     * service list from it.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * 连接蓝牙的设备
     */
    public BleDevice mbleDevice;


    /**
     * 待发送的升级数据分包
     */
    private List<String> stringList;

    /**
     * 最近发送的一组分包，模块未确认时按原序号重发
     */
    private List<String> lastBlock = new ArrayList<>();

    /**
     * Stored by bleControlNetwork so that runnableResult can repeat the same headers when it polls
     * for the result.
     */
    private String currentVersion;

    /**
     * Sent as the Authorization header value appended to "Bearer" in both network calls.
     */
    private String accessToken;

    /**
     * Base address; "/veh/vehicleControl/doSend" and "/veh/vehicleControl/getResult" are appended
     * to it.
     */
    private String url;
    private String mac;
    /**
     * Set by otaData; when 2 or more, a 0600 indication also triggers writeOtaFinish.
     */
    private int firmwareMajorVersion = 1;
    /**
     * Hex string, converted to bytes with Tool.hexStrToByteArray and placed in the handshake
     * payload, so it must contain hex digits only.
     */
    private String userId;
    /**
     * 握手类型 1-3
     */
    private int connectType;

    /**
     * 0 until the first block of an update has been sent; otaData resets it, and afterwards
     * runnableSendListData checks the queue size before choosing the count.
     */
    private int sendFlag = 0;

    /**
     * Count of blocks the module has acknowledged with FF01; sent as a two-byte little-endian
     * value after 04 and reported as OTA progress.
     */
    private int number = 0;

    /**
     * Number of nine-packet blocks in the update, ceil(packets / 9); reported alongside number so
     * the caller can show progress.
     */
    private int ceil;

    /**
     * 写服务
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_write;
    /**
     * 通知服务
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_notify;

    /**
     * OTA写入服务
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_Otawrite;

    /**
     * OTA读取服务
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_Otaread;

    /**
     * getServices assigns the same 7000 characteristic here and to the OTA write field, so
     * indications and plain OTA writes share it.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_Otaindicate;

    /**
     * Same 7001 characteristic as the OTA read field: packets are written to it and the
     * acknowledgement is read back from it.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic_OtawriteResponse;

    /**
     * True from otaData until the module reports a result or an OTA write, read or indicate fails;
     * systemSelect does nothing while it is set.
     */
    private boolean isOta = false;

    /**
     * Raised just before a control or setting frame is written and cleared in the writeData
     * callback, so systemSelect cannot interleave a query with that write.
     */
    private boolean isOperate = false;

    /**
     * Request body for runnableResult; filled with vinCode, cmdType, cmdValue, serialNo and
     * sendTime after doSend succeeds, and overwritten by each later successful command.
     */
    private Map<String,Object> mapCarcontrol = new HashMap<>();

    /**
     * Must run on a thread with a Looper, because the handler field below is constructed with the
     * no-argument Handler constructor during instance creation.
     */
    public BlueToothControlGl(Application application) {
        this.context = application;
        // getDefaultAdapter returns null on hardware without Bluetooth; the adapter is used later
        // for bonding in receiveSystemControl and bleDisconnect.
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        BleManager.getInstance().init(application);
        // Every FastBle operation started by this class times out after 10000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setOperateTimeout(10000);
    }

    /**
     * Posted after control replies and setting replies to refresh the status; it runs once per
     * post and does not reschedule itself.
     */
    Runnable runnableSelect = () -> systemSelect();


    /**
     * Same action as runnableSelect but a separate object, so bleDisconnect can cancel the query
     * queued after handshake types 2 and 3 without touching other pending queries.
     */
    Runnable runnableTiming = new Runnable() {
        @Override
        public void run() {
            systemSelect();
        }
    };
    /**
     * 指令返回
     */
    private Runnable runnableResult = new Runnable() {
        @Override
        public void run() {

            // Polls the control result once over HTTP on a new thread, because execute() blocks.
            // The reply is handed to the main thread through an AsyncTask whose doInBackground
            // only returns its arguments, so onPostExecute can call the listener there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        // Body is the map filled by bleControlNetwork; if no command has succeeded
                        // yet it is an empty JSON object.
                        RequestBody body = RequestBody.create(JSON, new JSONObject(mapCarcontrol).toString());
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(url+"/veh/vehicleControl/getResult")
                                .addHeader("brandType", "0")
                                .addHeader("deviceType", "ANDROID")
                                .addHeader("currentVersion", currentVersion)
                                .addHeader("Authorization", "Bearer" + accessToken)
                                .post(body).build()).execute();
                        // The body can be read only once; it is parsed here and all later reads
                        // use jsonObject.
                        String data = response.body().string();
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.getInt("code");
                        new AsyncTask() {
                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                try {
                                    // Code 0 means the server returned the vehicle state. For
                                    // example, data {"Power":"1","GuardLock":"0"} becomes the
                                    // message {"success":true,"Power":"1","GuardLock":"0"} under
                                    // status "16".
                                    if (code == 0) {
                                        String result = jsonObject.getString("data");
                                        // Shadows the outer jsonObject, so within this block the
                                        // name refers to the parsed "data" object.
                                        JSONObject jsonObject = new JSONObject(result);
                                        String power = jsonObject.getString("Power");
                                        String guardLock = jsonObject.getString("GuardLock");
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("type", "GlCarNetwork");
                                        map.put("status", "16");
                                        map.put("message", "{\"success\":true,\"Power\":"+JSONObject.quote(power)+",\"GuardLock\":"+JSONObject.quote(guardLock)+"}");
                                        bleStatusListener.invoke(map);
                                        Tool.log(TAG,"网络控车"+result);
                                    } else {
                                        String message = jsonObject.getString("message");
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("type", "GlCarNetwork");
                                        map.put("status", "16");
                                        map.put("message", "{\"success\":false,\"msg\":"+JSONObject.quote(message)+"}");
                                        bleStatusListener.invoke(map);
                                        Tool.log(TAG,"网络控车查询失败"+message);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected Object doInBackground(Object[] objects) {

                                return objects;
                            }

                        }.execute();
                    } catch (Exception e) {
                        new AsyncTask() {
                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("type", "GlCarNetwork");
                                map.put("status", "16");
                                map.put("message", "{\"success\":false,\"msg\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}");
                                bleStatusListener.invoke(map);
                                Tool.log(TAG,"网络控车查询失败报错"+e.getMessage());
                            }

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return objects;
                            }

                        }.execute();

                        e.printStackTrace();
                    }
                }
            }).start();
        }


    };


    /**
     * 发送sha256
     */
    Runnable runnableSendSha256 = new Runnable() {
        @Override
        public void run() {
            // Sends the second half of the 64-character hash: 32 hex characters become 16 bytes,
            // and with the 0101 prefix the write is 18 bytes. Because it starts with 0101 and is
            // longer than two bytes, its write success makes writeOtaData send the 02 header
            // packet.
            String s = sha256.substring(sha256.length() / 2);
            byte[] bytes = Tool.hexStrToByteArray("0101" + s);
            writeOtaData(bytes);
        }
    };


    /**
     * Bound to the Looper of the thread that creates the instance; every postDelayed in this class
     * runs its runnable on that thread.
     */
    private Handler handler = new Handler();
    /**
     * 拆分list 发送数据
     */
    Runnable runnableSendListData = new Runnable() {
        // Sends one block of up to nine packets, each preceded by its one-byte index 0–8. Once the
        // last one is queued, it removes them from stringList and reads the acknowledgement with
        // readOtaData, which decides whether to resend or move on.
        @Override
        public void run() {
            Tool.log(TAG, "listlength" + stringList.size());
            // Copies the head of the queue before anything is removed, so readOtaData can push
            // exactly these packets back if the module does not acknowledge them.
            lastBlock = new ArrayList<>(stringList.subList(0, Math.min(9, stringList.size())));
            // The first block takes nine packets directly; later calls choose between a full block
            // and the shorter final one.
            if (sendFlag == 0) {
                // intervalRange(start 0, count 9, initial delay 200, period 200 ms) emits 0
                // through 8, so the writes go out at 200, 400 … 1800 ms after the call.
                Observable.intervalRange(0L, 9L, 200L, 200L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                    // Frame = index byte + packet bytes. A 1016-character packet is 508 bytes, so
                    // a frame is at most 509 bytes, which fits the 509-byte ATT payload of a 512
                    // MTU.
                    writeResponseOtaData(BluetoothProtocol.concatAll(Tool.big_intToByte(integer.intValue(), 1)
                            , Tool.hexStrToByteArray(stringList.get(integer.intValue()))));
                    if (integer == 8) {
                        // Removes from index 8 down to 0 so that each removal does not shift the
                        // packets still to be removed.
                        for (int a = 8; a >= 0; a--) {
                            stringList.remove(a);
                        }
                        try {
                            // The subscriber runs on the main thread, so this pause holds that
                            // thread for 200 ms before the acknowledgement read is issued.
                            Thread.sleep(200);
                            readOtaData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                });
                sendFlag++;
            } else {
                // Final block. For example, with 4 packets left the indexes 0–3 are sent, and on
                // index 3 the whole list is cleared.
                if (stringList.size() < 9) {
                    Observable.intervalRange(0L, stringList.size(), 200L, 200L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(integer -> {
                        writeResponseOtaData(BluetoothProtocol.concatAll(Tool.big_intToByte(integer.intValue(), 1)
                                , Tool.hexStrToByteArray(stringList.get(integer.intValue()))));
                        // stringList keeps its full size while the block is in flight, since
                        // nothing is removed until this last index.
                        if (integer == (stringList.size() - 1)) {
                            // Empties the queue, so the following readOtaData sees size 0 and
                            // sends the 05 end command if the module acknowledges.
                            stringList.removeAll(stringList);

                            try {
                                Thread.sleep(200);
                                readOtaData();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                } else {
                    Observable.intervalRange(0L, 9L, 200L, 200L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(integer -> {
                        writeResponseOtaData(BluetoothProtocol.concatAll(Tool.big_intToByte(integer.intValue(), 1)
                                , Tool.hexStrToByteArray(stringList.get(integer.intValue()))));

                        if (integer == 8) {
                            for (int a = 8; a >= 0; a--) {
                                stringList.remove(a);
                            }
                            try {
                                Thread.sleep(200);
                                readOtaData();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * @param key    未使用，加密key由mac地址生成
     * @param userId 当前账号的 userid
     * @param connectType   握手类型 1-3
     */
    public void connect(String mac, String key, String userId, int connectType, Function1<Object, Unit> success, Function2<? super String, ? super String, Unit> failed) {
        // Starts the chain connect → getServices → openNotify → MTU frame → optional setMTU →
        // shakeHands. success fires on the GATT connection, before the handshake, and the
        // handshake result arrives later through bleStatusListener as status 5 or 6.
        this.mac = mac;
        // The encryption key is a fixed 20-hex-character prefix plus the MAC without colons. For
        // example "AA:BB:CC:DD:EE:FF" adds "AABBCCDDEEFF", giving 32 hex characters, a 16-byte key
        // used for every encrypt and decrypt.
        this.key = "32303231414445424F4E" + mac.replaceAll(":", "");
        this.userId = userId;
        this.connectType = connectType;
        // All four callbacks update connectStatus and most report a GlBluetoothStatus map carrying
        // the integer status.
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Tool.log(TAG, "开始连接");
                connectStatus = 0;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "GlBluetoothStatus");
                map.put("status", connectStatus);
                bleStatusListener.invoke(map);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Tool.log(TAG, "蓝牙连接失败" + exception.toString());
                // bleDisconnect already sets status 1, reports it and tears down BleManager; the
                // listener then receives a second status-1 event from the branch below.
                bleDisconnect("蓝牙连接失败" + exception.toString());
                connectStatus = 1;
                CallbackHelper.Companion.invokeFailed(failed,ErrorStatus.JSON_EXCEPTION);
                if (connectType == 1) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Stored before getServices runs, because getServices and the notify and write
                // calls it starts all address mbleDevice.
                mbleDevice = bleDevice;
                bluetoothGatt = gatt;
                getServices();
                Tool.log(TAG, "连接成功");
                connectStatus = 2;
                CallbackHelper.Companion.invokeSuccess(success, "0", "ok");
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Tool.log(TAG, "蓝牙连接断开" + status);
                // bleDisconnect reports status 1 first, so the listener sees status 1 followed by
                // status 4 for the same disconnect.
                bleDisconnect("蓝牙连接断开" + status);
                connectStatus = 4;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "GlBluetoothStatus");
                map.put("status", connectStatus);
                bleStatusListener.invoke(map);

            }
        });
    }

    /**
     * 根据UUID开启服务
     */
    private void getServices() {
        // Collects every characteristic of every service, then picks the first whose UUID string
        // contains each marker. Any exception, including a null characteristic reaching
        // openNotify, ends in a disconnect.
        try {
            // Uses the service list already cached on the gatt object from discovery; an empty
            // list disconnects immediately.
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            if (gattServices == null || gattServices.isEmpty()) {
                Tool.log(TAG, "该蓝牙无可用的服务");
                BleManager.getInstance().disconnect(mbleDevice);
                return;
            }

            // 获取所有特征UUID
            List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            for (BluetoothGattService service : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                if (!gattCharacteristics.isEmpty()) {
                    characteristics.addAll(gattCharacteristics);
                }
            }

            // A device that offers services but no characteristics is also dropped.
            if (characteristics.isEmpty()) {
                Tool.log(TAG, "该蓝牙无可用的特征UUID");
                BleManager.getInstance().disconnect(mbleDevice);
                return;
            }

            // 查找并赋值通知类型UUID（使用循环）
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                // UUID.toString yields lowercase hex, so the lowercase markers below match; the
                // test is a substring match anywhere in the 36-character form, and the first match
                // in service order wins.
                String uuid = characteristic.getUuid().toString();
                if (uuid.contains("adb1")) {
                    mBluetoothGattCharacteristic_notify = characteristic;
                    break; // 找到后跳出循环
                }
            }

            // 查找并赋值写入类型UUID（使用循环）
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.contains("adb2")) {
                    mBluetoothGattCharacteristic_write = characteristic;
                    break; // 找到后跳出循环
                }
            }

            // 查找并赋值OTA指示/写入类型UUID（使用循环）
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String uuid = characteristic.getUuid().toString();
                // One 7000 characteristic serves both indications and plain OTA writes.
                if (uuid.contains("7000")) {
                    mBluetoothGattCharacteristic_Otaindicate = characteristic;
                    mBluetoothGattCharacteristic_Otawrite = characteristic;
                    break; // 找到后跳出循环
                }
            }
            // 查找并赋值OTA读取/响应写入类型UUID（使用循环）
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String uuid = characteristic.getUuid().toString();
                // One 7001 characteristic serves both the acknowledgement read and the packet
                // writes.
                if (uuid.contains("7001")) {
                    mBluetoothGattCharacteristic_Otaread = characteristic;
                    mBluetoothGattCharacteristic_OtawriteResponse = characteristic;
                    break; // 找到后跳出循环
                }
            }
            // Must come after the notify field is assigned; openNotify reads its service and UUID
            // directly.
            openNotify();
        } catch (Exception e) {
            Tool.log(TAG, "获取服务异常: " + e.getMessage());
            BleManager.getInstance().disconnect(mbleDevice);
        }
    }

    /**
     * 设置MTU
     */
    private void setMTU() {

        // Requests an MTU of 512 so that 509-byte OTA frames fit; a failure disconnects and the
        // handshake is never sent.
        BleManager.getInstance().setMtu(mbleDevice, 512, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Tool.log(TAG, "设置MTU失败" + exception.toString());
                BleManager.getInstance().disconnect(mbleDevice);
            }

            @Override
            public void onMtuChanged(int mtu) {
                Tool.log(TAG, "设置MTU成功");
                // The handshake goes out regardless of the MTU value actually granted.
                shakeHands();

            }
        });
    }


    /**
     * Builds the handshake for connectType 1, 2 or 3 from the current timestamp, the handshake
     * function and instruction codes, and the userId bytes. It encrypts this with key and wraps it
     * in a head carrying the encrypted length, then a tail; the reply is handled by
     * receiveShakehandsData.
     */
    private void shakeHands() {

        byte[] data = new byte[0];
        switch (connectType) {
            case 1:
                data = BluetoothProtocolGl.shakeHandsData(Tool.nowTime(), ConstantGl.functionShakeHands, ConstantGl.instructionShakeHands1,Tool.hexStrToByteArray(userId));
                break;
            case 2:
                data = BluetoothProtocolGl.shakeHandsData(Tool.nowTime(), ConstantGl.functionShakeHands, ConstantGl.instructionShakeHands2,Tool.hexStrToByteArray(userId));
                break;
            case 3:
                data = BluetoothProtocolGl.shakeHandsData(Tool.nowTime(), ConstantGl.functionShakeHands, ConstantGl.instructionShakeHands3,Tool.hexStrToByteArray(userId));
                break;
            default:
                // connectType comes from connect; any value outside 1–3 throws here instead of
                // sending a frame.
                throw new IllegalStateException("Unexpected value: " + connectType);
        }
        Tool.log(TAG, "shakeHandsData--" + Tool.bytes2HexString(data));
        // Every encrypted frame in this class uses the same MAC-derived key; the module replies
        // encrypted with it too.
        byte[] shakeHandsDataEncryption = Tool.encryption(data, Tool.hexStrToByteArray(key));
        Tool.log(TAG, "shakeHandsDataEncryption--" + Tool.bytes2HexString(shakeHandsDataEncryption));
        // Decrypts only to log the round trip; the result is not used.
        Tool.log(TAG, "shakeHandsDataEncryption解密" + Tool.bytes2HexString(Tool.decrypt(shakeHandsDataEncryption, Tool.hexStrToByteArray(key))));
        // The length field is the encrypted payload length cast to short.
        byte[] shakeHandsPhone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isEncryption, ConstantGl.system, (short) shakeHandsDataEncryption.length);
        Tool.log(TAG, "shakeHandsPhone--" + Tool.bytes2HexString(shakeHandsPhone));


        // Same framing for every command: head, encrypted payload, tail, sent as a single write on
        // adb2.
        byte[] shakeHandsWhole = BluetoothProtocolGl.WholeData(shakeHandsPhone, shakeHandsDataEncryption, ConstantGl.tail);
        writeData("握手", shakeHandsWhole);
    }
    /**
     *
     * @param type  控制类型 1-4
     * @param controlCommand  type 1、2 时 0 对应指令参数0，其他对应指令参数1
     */
    public void applicationControl(int type, int controlCommand) {
        // Sends nothing unless the handshake succeeded; bleControlCommand relies on this status to
        // choose between this path and the network path.
        if (connectStatus != 5) {
            return;
        }
        byte[] data = new byte[0];
        // Types 1 and 2 map controlCommand 0 to parameter 0 and anything else to 1 (for example 2
        // becomes 1); types 3 and 4 always send 1.
        switch (type) {
            case 1:
                if (controlCommand == 0) {

                    data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl1, (byte) 0);
                } else {
                    data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl1, (byte) 1);

                }

                break;
            case 2:
                if (controlCommand == 0) {
                    data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl2, (byte) 0);

                } else {
                    data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl2, (byte) 1);

                }

                break;
            case 3:
                data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl3, (byte) 1);

                break;
            case 4:
                data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionApplicationControl, ConstantGl.instructionApplicationControl4, (byte) 1);

                break;
            default:
        }
        Tool.log(TAG, "applicationControlDataData--" + Tool.bytes2HexString(data));
        byte[] applicationControlDataEncryption = Tool.encryption(data, Tool.hexStrToByteArray(key));
        Tool.log(TAG, "applicationControlDataEncryption--" + Tool.bytes2HexString(applicationControlDataEncryption));
        Tool.log(TAG, "applicationControlDataEncryption解密" + Tool.bytes2HexString(Tool.decrypt(applicationControlDataEncryption, Tool.hexStrToByteArray(key))));
        byte[] applicationControlDataPhone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isEncryption, ConstantGl.system, (short) applicationControlDataEncryption.length);
        Tool.log(TAG, "applicationControlDataPhone--" + Tool.bytes2HexString(applicationControlDataPhone));


        byte[] wholeApplicationControlData = BluetoothProtocolGl.WholeData(applicationControlDataPhone, applicationControlDataEncryption, ConstantGl.tail);
        // Set before the write so that a systemSelect run queued meanwhile skips; writeData clears
        // it when the write completes or fails.
        isOperate = true;
        writeData("应用控制", wholeApplicationControlData);


    }

    /**
     * .            查询
     */

    public void systemSelect() {

        // Skipped when not handshaken, while an update is running, or while a control or setting
        // write is pending; in those cases the query is dropped, not deferred.
        if (connectStatus != 5) {
            return;
        }
        if (isOta) {
            return;
        }
        if (isOperate) {
            return;
        }
        // Query frame with parameter 1; the reply comes back under function code 04 and goes to
        // receiveSelectData.
        byte[] data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemSelect, ConstantGl.instructionSystemSelect, (byte) 1);
        Tool.log(TAG, "systemSelectData--" + Tool.bytes2HexString(data));
        byte[] systemSelectEncryption = Tool.encryption(data, Tool.hexStrToByteArray(key));
        Tool.log(TAG, "systemSelectEncryption--" + Tool.bytes2HexString(systemSelectEncryption));
        Tool.log(TAG, "systemSelectEncryption解密" + Tool.bytes2HexString(Tool.decrypt(systemSelectEncryption, Tool.hexStrToByteArray(key))));
        byte[] systemSelectDataPhone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isEncryption, ConstantGl.system, (short) systemSelectEncryption.length);
        Tool.log(TAG, "systemSelectDataPhone--" + Tool.bytes2HexString(systemSelectDataPhone));
        byte[] wholeSystemSelectData = BluetoothProtocolGl.WholeData(systemSelectDataPhone, systemSelectEncryption, ConstantGl.tail);
        // Leaves isOperate untouched, so a query does not block other queries.
        writeData("系统查询", wholeSystemSelectData);
    }


    /**
     * 系统控制
     *
     * @param type  1-20(顺序)
     * @param data 指令参数，数字或十六进制字符串
     */

    public void systemControl(int type, String data) {
        // Like applicationControl, a call before the handshake is dropped silently.
        if (connectStatus != 5) {
            return;
        }
        byte[] controlData = new byte[0];
        switch (type) {
            case 1:
                // For the toggle types data must be a decimal integer string, or Integer.parseInt
                // throws NumberFormatException; 0 sends parameter 0 and any other number sends 1.
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl1, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl1, (byte) 1);
                        break;
                }
                break;
            case 2:
                // Type 2 maps 1, 2 and 3 to themselves and any other number to 4; for example "7"
                // sends 4.
                switch (Integer.parseInt(data)) {
                    case 1:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl2, (byte) 1);

                        break;
                    case 2:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl2, (byte) 2);

                        break;
                    case 3:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl2, (byte) 3);

                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl2, (byte) 4);

                        break;
                }
                break;
            case 3:
                // Type 3 ignores data and always sends the same fixed 16-byte parameter.
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl3, Tool.hexStrToByteArray("12345678123456781234567812345673"));

                break;
            case 4:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl4, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl4, (byte) 1);
                        break;
                }
                break;
            case 5:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl5, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl5, (byte) 1);
                        break;
                }
                break;
            case 6:

                break;
            case 7:

                break;
            case 8:
                // Types 8, 9, 11 and 15–18 pass data as a hex string converted to raw bytes, so
                // its length must be even.
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl8, Tool.hexStrToByteArray(data));

                break;
            case 9:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl9, Tool.hexStrToByteArray(data));


                break;
            case 10:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl10, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl10, (byte) 1);
                        break;
                }
                break;
            case 11:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl11, Tool.hexStrToByteArray(data));

                break;
            case 12:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl12, (byte) 1);
                break;
            case 13:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl13, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl13, (byte) 1);
                        break;
                }
                break;

            case 14:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl14, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl14, (byte) 1);
                        break;
                }

                break;
            case 15:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl15, Tool.hexStrToByteArray(data));
                break;
            case 16:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl16, Tool.hexStrToByteArray(data));
                break;
            case 17:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl17, Tool.hexStrToByteArray(data));

                break;
            case 18:
                controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl18, Tool.hexStrToByteArray(data));

                break;
            case 19:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl19, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl19, (byte) 1);
                        break;
                }
                break;
            case 20:
                switch (Integer.parseInt(data)) {
                    case 0:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl20, (byte) 0);
                        break;
                    default:
                        controlData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemControl, ConstantGl.instructionSystemControl20, (byte) 1);
                        break;
                }
                break;
            default:
        }
        Tool.log(TAG, "systemControlData--" + Tool.bytes2HexString(controlData));
        byte[] systemControlEncryption = Tool.encryption(controlData, Tool.hexStrToByteArray(key));
        Tool.log(TAG, "systemControlEncryption--" + Tool.bytes2HexString(systemControlEncryption));
        Tool.log(TAG, "systemControlEncryption解密" + Tool.bytes2HexString(Tool.decrypt(systemControlEncryption, Tool.hexStrToByteArray(key))));
        byte[] systemControlDataPhone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isEncryption, ConstantGl.system, (short) systemControlEncryption.length);
        Tool.log(TAG, "systemControlDataPhone--" + Tool.bytes2HexString(systemControlDataPhone));


        byte[] wholeSystemControlData = BluetoothProtocolGl.WholeData(systemControlDataPhone, systemControlEncryption, ConstantGl.tail);
        // Marks a pending operation as applicationControl does, for the same reason.
        isOperate = true;
        writeData("系统控制", wholeSystemControlData);


    }

    /**
     * 系统设置
     *
     * @param type 设置类型 1、2、4
     * @param value 十六进制参数（type 2、4 使用）
     */

    public void systemSeeting(int type, String value) {
        // Types 2 and 4 take value as a hex string; type 1 always sends parameter 1.
        if (connectStatus != 5) {
            return;
        }
        byte[] seetingData = new byte[0];
        switch (type) {
            case 1:
                seetingData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemSeeting, ConstantGl.instructionSystemSeeting1, (byte) 1);
                break;
            case 2:
                seetingData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemSeeting, ConstantGl.instructionSystemSeeting2, Tool.hexStrToByteArray(value));
                break;
            case 3:

                break;
            case 4:
                seetingData = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionSystemSeeting, ConstantGl.instructionSystemSeeting4, Tool.hexStrToByteArray(value));
                break;
            default:
        }
        Tool.log(TAG, "systemSeetingData--" + Tool.bytes2HexString(seetingData));
        byte[] systemSeetingEncryption = Tool.encryption(seetingData, Tool.hexStrToByteArray(key));
        Tool.log(TAG, "systemSeetingEncryption--" + Tool.bytes2HexString(systemSeetingEncryption));
        Tool.log(TAG, "systemSeetingEncryption解密" + Tool.bytes2HexString(Tool.decrypt(systemSeetingEncryption, Tool.hexStrToByteArray(key))));
        byte[] systemSeetingDataPhone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isEncryption, ConstantGl.system, (short) systemSeetingEncryption.length);
        Tool.log(TAG, "systemSeetingDataPhone--" + Tool.bytes2HexString(systemSeetingDataPhone));
        byte[] wholeSystemSeetingData = BluetoothProtocolGl.WholeData(systemSeetingDataPhone, systemSeetingEncryption, ConstantGl.tail);
        // The reply arrives under function code 05 and goes to receiveSystemSetting.
        isOperate = true;
        writeData("系统设置", wholeSystemSeetingData);
    }

    /**
     * 发送数据 type 写入类型  data 数据
     */

    private void writeData(final String type, byte[] data) {
        // Writes to the adb2 characteristic; the false argument turns off FastBle's splitting, so
        // the whole frame goes in one write and must fit the current MTU.
        BleManager.getInstance().write(
                mbleDevice,
                mBluetoothGattCharacteristic_write.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_write.getUuid().toString(),
                data,
                false,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功
                        Tool.log(TAG, "发送成功" + type + Tool.bytes2HexString(justWrite));

                        // Cleared on success so that queries may run again.
                        isOperate = false;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        Tool.log(TAG, "发送数据失败" + type + exception.toString());
                        // A failed command write ends the session, reporting status 1 through
                        // bleDisconnect.
                        bleDisconnect("发送数据失败断开连接");
                        isOperate = false;
                    }
                });
    }


    /**
     * 开启监听
     */

    private void openNotify() {
        // Subscribes to the adb1 characteristic; every reply from the module to a command frame is
        // delivered to onCharacteristicChanged below.
        BleManager.getInstance().notify(
                mbleDevice,
                mBluetoothGattCharacteristic_notify.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_notify.getUuid().toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        Tool.log(TAG, "打开通知成功");

                        // The MTU exchange is the first frame and is sent unencrypted
                        // (isNoEncryption), because the handshake that proves the key has not
                        // happened yet.
                        byte[] data = BluetoothProtocolGl.controlData(Tool.nowTime(), ConstantGl.functionMtuHands, ConstantGl.instructionMtuHands1, (byte) 1);
                        Tool.log(TAG, "systemSelectData--" + Tool.bytes2HexString(data));
                        byte[] data_Phone = BluetoothProtocolGl.frameHead(ConstantGl.head, ConstantGl.address, ConstantGl.main_Version, ConstantGl.vice_Version, ConstantGl.isNoEncryption, ConstantGl.system, (short) data.length);
                        Tool.log(TAG, "systemSelectDataPhone--" + Tool.bytes2HexString(data_Phone));
                        byte[] wholeData = BluetoothProtocolGl.WholeData(data_Phone, data, ConstantGl.tail);
                        writeData("mtu", wholeData);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        Tool.log(TAG, "打开通知失败：" + exception.getDescription());
                    }

                    // Byte 4 of the frame (hex characters 8–10) is read as the encryption flag;
                    // "00" means a plain body, and anything else is decrypted with key.
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 收到的数据
                        Tool.log(TAG, "收到的数据" + Tool.bytes2HexString(data));

                        String head = Tool.intercept(Tool.bytes2HexString(data), 8, 10);
                        if (head.equals("00")) {
                            // Drops the 7-byte head and the trailing bytes, leaving the body to
                            // parse.
                            byte[] body = Tool.subByteArray(data, 7, data.length - 2);
                            String bodyHex = Tool.bytes2HexString(body);
                            Tool.log(TAG, "收到的不解密数据" + bodyHex);
                            // Body layout in hex characters: 0–8 timestamp, 8–10 function code,
                            // then instruction bytes from 10, with any parameter starting at 14.
                            String time = Tool.intercept(bodyHex, 0, 8);
                            String functionCode = Tool.intercept(bodyHex, 8, 10);
                            String instructionCode = Tool.intercept(bodyHex, 10, 12);
                            String controlCommand = Tool.intercept(bodyHex, 12, 14);
                            String agreement = Tool.intercept(bodyHex, 14, bodyHex.length());
                            Tool.log(TAG, "收到的不解密数据信息" + agreement);
                            // The only plain reply handled is function 06, the MTU exchange; other
                            // plain frames are logged and ignored.
                            switch (functionCode) {
                                case "06":
                                    String code = Tool.intercept(bodyHex, 14, 18);
                                    // The two bytes at hex 14–18 are the module's MTU. For example
                                    // "01F4" is 500 < 512, so setMTU is requested first; "0200" is
                                    // 512, so the handshake goes straight out.
                                    if (Integer.parseInt(code, 16) < 512) {
                                        setMTU();
                                    } else {
                                        shakeHands();
                                    }
                                    Tool.log(TAG, "收到的数据" + code);
                                    return;
                                default:
                            }

                        } else {
                            byte[] encryptedBody = Tool.subByteArray(data, 7, data.length - 2);
                            Tool.log(TAG, "收到的加密数据" + Tool.bytes2HexString(encryptedBody));
                            // Encrypted replies use the same key as outgoing frames;
                            // requireNonNull fails with NullPointerException rather than parsing a
                            // null result.
                            byte[] decryptedBody = Tool.decrypt(encryptedBody, Tool.hexStrToByteArray(key));
                            Objects.requireNonNull(decryptedBody);
                            String decryptedHex = Tool.bytes2HexString(decryptedBody);
                            Tool.log("收到的解密数据", decryptedHex);
                            String time = Tool.intercept(decryptedHex, 0, 8);
                            String functionCode = Tool.intercept(decryptedHex, 8, 10);
                            String instructionType = Tool.intercept(decryptedHex, 10, 12);
                            String instructionCode = Tool.intercept(decryptedHex, 12, 14);
                            String instructionParameter = Tool.intercept(decryptedHex, 14, decryptedHex.length());

                            Tool.log(TAG, "时间戳" + time + "功能码" + functionCode + "操作指令" + instructionCode + "指令类型" + instructionType + "指令参数" + instructionParameter);
                            // For encrypted replies the byte at hex 10–12 is the instruction type
                            // and hex 12–14 is passed as the result or value; the receive methods
                            // treat 0 as failure.
                            switch (functionCode) {
                                case "01":
                                    receiveShakehandsData(Tool.HexStringToInt(instructionType), Tool.HexStringToInt(instructionCode));

                                    break;
                                case "02":
                                    // A control reply also schedules a status query one second
                                    // later, so the listener then gets fresh state.
                                    receiveApplicationData(Tool.HexStringToInt(instructionType), Tool.HexStringToInt(instructionCode));
                                    handler.postDelayed(runnableSelect,1000);
                                    break;
                                case "03":
                                    // System control replies take their value from the single byte
                                    // at hex 14–16 and pass instructionCode as the result.
                                    String code = Tool.intercept(decryptedHex, 14, 16);
                                    receiveSystemControl(Tool.HexStringToInt(instructionType), Tool.HexStringToInt(code), Tool.HexStringToInt(instructionCode));
                                    break;
                                case "04":
                                    // Replies whose parameter is one byte or shorter are ignored,
                                    // so no GlCarInquireSet event is sent for them.
                                    if (instructionParameter.length() > 2) {
                                        receiveSelectData(instructionParameter, Tool.HexStringToInt(instructionCode));
                                    }
                                    break;
                                case "05":

                                    // The whole parameter string is converted to one integer with
                                    // HexStringToInt.
                                    receiveSystemSetting(Tool.HexStringToInt(instructionType), Tool.HexStringToInt(instructionParameter), Tool.HexStringToInt(instructionCode));
                                    break;
                                default:
                            }
                        }
                    }
                });
    }


    /**
     * 查询连接状态
     * 蓝牙连接状态 -1 未连接 0 开始连接 1 断开 2 连接成功 4 连接断开 5 握手成功 6 握手失败
     */

    public int getBleConnectStatus() {
        // Values as in the field comment; only 5 allows commands.
        return connectStatus;
    }

    /**
     * 系统控制接受
     */
    private void receiveSystemControl(int instructionType, int value, int result) {
        // result 0 reports failure; any other result reports instructionType and value as numbers
        // in the message under string status "5", which differs from the integer status of
        // GlBluetoothStatus.
        Tool.log(TAG, instructionType + "receiveApplocationControl" + value);
        try {
            // 0失败； 1执行
            if (result == 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "GlReceiveSystem");
                map.put("status", "5");
                map.put("message", "{\"success\":false,\"msg\":\"\"}");
                bleStatusListener.invoke(map);
            } else {
                // For instruction type 1 with value 1 a status query is queued and bonding with
                // the same MAC is requested.
                if (instructionType == 1 && value == 1) {
                    handler.post(runnableSelect);
                    // getRemoteDevice throws IllegalArgumentException for a malformed address; any
                    // exception is caught below and no event is sent.
                    BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(mbleDevice.getMac());
                    remoteDevice.createBond();
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("type", "GlReceiveSystem");
                map.put("status", "5");
                map.put("message", "{\"success\":true,\"instructionType\":" + instructionType + ",\"instructionParameter\":" + value + "}");
                bleStatusListener.invoke(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 握手功能码
     * type 握手类型 1-3  value 0 失败 其他 成功
     */

    private void receiveShakehandsData(int type, int value) {
        // Only type 1 reports status 6 on failure; for types 2 and 3 the listener sees only the
        // status 1 from bleDisconnect.
        switch (type) {
            case 1:
                if (value == 0) {
                    // bleDisconnect reports status 1 first, then this branch overwrites the status
                    // with 6 and reports it.
                    bleDisconnect("握手失败 1");
                    connectStatus = 6;
                    Tool.log(TAG, type + "握手失败 1");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);

                } else {
                    Tool.log(TAG, type + "握手成功 1");
                    connectStatus = 5;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);
                }

                break;
            case 2:
                if (value == 0) {
                    bleDisconnect("握手失败 2");
                    Tool.log(TAG, type + "握手失败 2");
                } else {
                    Tool.log(TAG, type + "握手成功 2");
                    connectStatus = 5;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);
                    // Types 2 and 3 queue an immediate status query after the handshake; type 1
                    // does not.
                    handler.post(runnableTiming);
                }
                break;
            case 3:
                if (value == 0) {
                    bleDisconnect("握手失败 3");
                    Tool.log(TAG, type + "握手失败 3");
                } else {
                    Tool.log(TAG, type + "握手成功 3");
                    connectStatus = 5;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlBluetoothStatus");
                    map.put("status", connectStatus);
                    bleStatusListener.invoke(map);
                    handler.post(runnableTiming);
                }

                break;
            default:
        }
    }


    /**
     * 开关锁返回值
     * //type 1 开关锁 2 上电 3 寻车   //value 0 失败 其他 成功
     * 应用层控制
     *
     * @param type
     * @param value
     */
    private void receiveApplicationData(int type, int value) {
        // type echoes the control type (1 lock, 2 power, 3 find, per the method comment); every
        // event here uses string status "10", and an unknown type sends nothing.
        switch (type) {
            case 1:
                if (value == 0) {
                    Tool.log(TAG, "开关锁控制失败" + type);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":false,\"type\":1}");
                    bleStatusListener.invoke(map);

                } else {
                    Tool.log(TAG, "开关锁控制成功" + type);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":true,\"type\":1}");
                    bleStatusListener.invoke(map);
                }

                break;
            case 2:
                if (value == 0) {
                    Tool.log(TAG, "上电控制失败" + type);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":false,\"type\":2}");
                    bleStatusListener.invoke(map);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":true,\"type\":2}");
                    bleStatusListener.invoke(map);
                }
                break;
            case 3:
                if (value == 0) {
                    Tool.log(TAG, "寻车控制失败" + type);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":false,\"type\":3}");
                    bleStatusListener.invoke(map);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", "GlCarControl");
                    map.put("status", "10");
                    map.put("message", "{\"success\":true,\"type\":3}");
                    bleStatusListener.invoke(map);
                }

                break;
            default:
        }
    }

    /**
     * 查询接受
     */
    private void receiveSelectData(String str, int value) {
        // str is the query parameter as a hex string; value 0 means the query failed.
        Tool.log("0------", str + "++++" + value);
        if (value == 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "GlCarInquireSet");
            map.put("status", "11");
            map.put("message", "{\"success\":false,\"msg\":\"查询失败\"}");
            bleStatusListener.invoke(map);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "GlCarInquireSet");
            map.put("status", "11");
            // The hex parameter is placed into the message as the msg string, so the caller parses
            // the vehicle state from hex.
            map.put("message", "{\"success\":true,\"msg\":"+"\""+str+"\""+"}");
            bleStatusListener.invoke(map);
        }

    }

    /**
     * 系统设置返回值
     *
     * @param type
     * @param value
     * @param result
     */
    private void receiveSystemSetting(int type, int value, int result) {
        // result 0 reports failure with an empty msg; otherwise the message carries type and value
        // under string status "12".
        if (result == 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "GlCarSystemSet");
            map.put("status", "12");
            map.put("message", "{\"success\":false,\"msg\":\"\"}");
            bleStatusListener.invoke(map);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", "GlCarSystemSet");
            map.put("status", "12");
            map.put("message", "{\"success\":true,\"instructionType\":"+type+",\"instructionParameter\":"+value+"}");
            bleStatusListener.invoke(map);
            // A successful setting is followed by a status query so the caller sees the new state.
            handler.post(runnableSelect);
        }
    }
/**
 * 控车类
 *
 */
    public void bleControlCommand(int type, int value, String vehicle, String currentVersion, String vinCode, String accessToken, String url, String brand) {
        // Uses Bluetooth when the handshake has succeeded; the network arguments are then ignored.
        // Otherwise the same type and value go out over HTTP.
        if (getBleConnectStatus() == 5) {
            applicationControl(type,value);
        } else {
            bleControlNetwork(type, value, vehicle, currentVersion, vinCode, accessToken, url, brand);
        }
    }

    /**
     * 网络控车
     *
     * @param type 1:GuardLock, 2:Power 或 SharedVehicleLock, 其他:Find
     * @param controlCommand 控制值
     * @param vehicle 车型，"7" 时 type 2 为 Power
     * @param currentVersion
     * @param vinCode
     * @param accessToken
     * @param url
     * @param brand
     */
    public void bleControlNetwork(int type, int controlCommand, String vehicle, String currentVersion, String vinCode, String accessToken, String url, String brand) {
        String controlType;
        Map<String, Object> map = new HashMap<>();
        // Stored so runnableResult can send the same headers when it polls for the result.
        this.currentVersion = currentVersion;
        this.accessToken = accessToken;
        this.url = url;
        int controlValue;
        switch (type) {
            case 1:
                controlType = "GuardLock";
                break;
            case 2:
                // vehicle must not be null for type 2; "7" selects Power and any other value
                // selects SharedVehicleLock.
                controlType = vehicle.equals("7") ? "Power" : "SharedVehicleLock";
                break;
            case 3:
                controlType = "Find";
                break;
            default:
                controlType = "Find";
        }

        map.put("vinCode", vinCode);

        // SharedVehicleLock maps command 1 to 2 and leaves every other value as is; for example 1
        // → 2 and 0 → 0. controlValue keeps the mapped number for the result poll.
        if (controlType.equals("SharedVehicleLock")) {
            map.put("cmdType", controlType);
            controlValue = controlCommand == 1 ? 2 : controlCommand;
            map.put("cmdValue", controlValue);
        } else {
            map.put("cmdType", controlType);
            map.put("cmdValue", controlCommand);
            controlValue = controlCommand;
        }

        // The HTTP call runs on a new thread because execute() blocks; results return to the main
        // thread through AsyncTask.onPostExecute.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(JSON, new JSONObject(map).toString());
                    Tool.log(TAG, new JSONObject(map).toString());
                    okhttp3.Response response = client.newCall(new Request.Builder()
                            .url(url + "/veh/vehicleControl/doSend")
                            .addHeader("Authorization", "Bearer" + accessToken)
                            .addHeader("brandType", "0")
                            .addHeader("deviceType", "ANDROID")
                            .addHeader("companyType", brand)
                            .addHeader("currentVersion", currentVersion)
                            .post(body).build()).execute();
                    // Any I/O or JSON failure, including a body that is not JSON, goes to the
                    // catch below and becomes a status "16" failure event.
                    String data = response.body().string();
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    Tool.log(TAG, "网络控车");
                    new AsyncTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            try {
                                // On code 0 the server returns sendTime and serialNo, which
                                // identify the command when its result is polled.
                                if (code == 0) {
                                    String data = jsonObject.getString("data");
                                    JSONObject obj = new JSONObject(data);
                                    int sendTime = obj.getInt("sendTime");
                                    int serialNo = obj.getInt("serialNo");
                                    // Overwrites the poll body, so only the most recent successful
                                    // command is polled.
                                    mapCarcontrol.put("vinCode", vinCode);
                                    mapCarcontrol.put("cmdType", controlType);
                                    mapCarcontrol.put("cmdValue", controlValue);
                                    mapCarcontrol.put("serialNo", serialNo);
                                    mapCarcontrol.put("sendTime", sendTime);
                                    // Removing first leaves a single pending poll; a second
                                    // command within one second restarts the one-second delay.
                                    handler.removeCallbacks(runnableResult);
                                    handler.postDelayed(runnableResult, 1000);
                                    Tool.log(TAG, "网络控车" + data);
                                } else {
                                    String message = jsonObject.getString("message");
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("type", "GlCarNetwork");
                                    map.put("status", "16");
                                    map.put("message", "{\"success\":false,\"msg\":" + JSONObject.quote(message) + "}");
                                    bleStatusListener.invoke(map);
                                    Tool.log(TAG, "网络控制控车失败" + message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return objects;
                        }
                    }.execute();
                } catch (Exception e) {
                    // Network errors are reported like server refusals, with the exception message
                    // quoted as msg.
                    new AsyncTask() {
                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("type", "GlCarNetwork");
                            map.put("status", "16");
                            map.put("message", "{\"success\":false,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                            bleStatusListener.invoke(map);
                            Tool.log(TAG, "网络控制控车失败接口报错" + e.getMessage());
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return objects;
                        }
                    }.execute();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 断开
     */
    public void bleDisconnect(String reason) {
        // Status and listener event go out first, even if nothing was connected; the pending
        // handshake query is cancelled, and other queued runnables stay scheduled.
        connectStatus = 1;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "GlBluetoothStatus");
        map.put("status", connectStatus);
        bleStatusListener.invoke(map);
        handler.removeCallbacks(runnableTiming);
        // "1" 时同时解除配对
        if (reason.equals("1")) {
            // With reason "1" the bond to the connected MAC is removed through the hidden
            // removeBond method by reflection; other reason strings only differ in the caller's
            // log.
            Set<BluetoothDevice> devices = defaultAdapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    Method removeBondMethod;
                    try {
                        if (device.getAddress().equals(mbleDevice.getMac())) {
                            removeBondMethod = device.getClass().getMethod("removeBond");
                            removeBondMethod.invoke(device);
                            // The nested call with "--" runs the teardown below and reports one
                            // more status-1 event; the outer call then repeats the teardown, each
                            // step inside its own try.
                            bleDisconnect("--");
                        }
                    } catch (Exception e) {
                        Log.e("9999999", "onViewClicked: " + e.getMessage());
                    }
                }
            }
        }

        // Closes the cached gatt, disconnects the device and shuts down FastBle; any exception is
        // logged and the status stays 1.
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            BleManager.getInstance().disconnect(mbleDevice);

            BleManager.getInstance().destroy();

            BleManager.getInstance().cancelScan();
        } catch (Exception e) {
            Tool.log(TAG, "断开连接" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * @param path  固件所在位置
     * @param firmwareMajorVersion 固件主版本号，>=2 时升级成功后发送结束包
     */
    public void otaData(String path, int firmwareMajorVersion) {
        // Starts an update: resets block counters, builds the packet queue and opens indications,
        // which start the exchange with the module.
        this.firmwareMajorVersion = firmwareMajorVersion;
        File file = new File(path);
        // The hash string is padded to 64 characters so that it splits into two 32-character
        // halves of 16 bytes each.
        sha256 = Tool.addZeroForNum(GetFileSHA256.getFileSignature(file, "3"), 64);
        // Set before any write so status queries stop for the whole update.
        isOta = true;
        sendFlag = 0;
        number = 0;
        list = new ArrayList<>();
        stringList = new ArrayList<>();
        otaData = GetFileSHA256.readFile(file);
        String hexString = Tool.bytes2HexString(otaData);
        Tool.log(TAG, "sha256" + otaData.length);
        // The file is hex-encoded (two characters per byte) and cut into 8192-character chunks of
        // 4096 bytes. For example a 10000-byte file gives 20000 characters and chunkCount 3: 8192,
        // 8192 and 3616 characters.
        int chunkCount = (int) Math.ceil(hexString.length() / 8192.0);
        for (int i = 0; i < chunkCount; i++) {
            // A file shorter than one chunk skips this branch and takes the whole string in the
            // last-chunk branch; an empty file gives chunkCount 0 and an empty queue.
            if (i == 0 && hexString.length() >= 8192) {
                list.add(hexString.substring(0, 8192));
            } else if (i == chunkCount - 1) {
                list.add(hexString.substring(i * 8192));
            } else {
                list.add(hexString.substring(i * 8192, (i + 1) * 8192));
            }
        }

        for (int i = 0; i < list.size(); i++) {
            // Each chunk is cut into 1016-character (508-byte) packets. An 8192-character chunk
            // gives 9 packets: eight of 1016 and one of 64. The 3616-character chunk gives 4:
            // three of 1016 and one of 568.
            int packetCount = (int) Math.ceil(list.get(i).length() / 1016.0);
            String chunk = list.get(i);
            for (int p = 0; p < packetCount; p++) {
                // A chunk shorter than 1016 characters has one packet, taken whole by the last
                // branch.
                if (p == 0 && chunk.length() >= 1016) {
                    stringList.add(chunk.substring(0, 1016));
                } else if (p != packetCount - 1 && chunk.length() >= 1016) {
                    stringList.add(chunk.substring(p * 1016, (p + 1) * 1016));
                } else {
                    stringList.add(chunk.substring(p * 1016));
                }
            }


        }
        Tool.log(TAG, "拆分长度" + chunkCount + "---" + list.size());
        // Continuing the example, 9 + 9 + 4 = 22 packets gives ceil = 3 blocks.
        ceil = (int) Math.ceil(stringList.size() / 9.0);
        Tool.log(TAG, "LIST/8" + ceil);
        // Everything else happens in callbacks: indicate success starts the hash exchange.
        indicateOtaData();

    }


    /**
     * 自定义发送升级数据
     *
     * @param bytes
     */

    private void writeResponseOtaData(final byte[] bytes) {
        // Writes one indexed packet to 7001. The extra arguments are false for splitting, true to
        // wait for the previous packet, and 300 ms between packets.
        BleManager.getInstance().write(
                mbleDevice,
                mBluetoothGattCharacteristic_OtawriteResponse.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_OtawriteResponse.getUuid().toString(),
                bytes,
                false,
                true,
                300,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Tool.log(TAG, "Ota发送响应数据成功" + Tool.bytes2HexString(justWrite));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A failed packet is only logged; the block continues, and the read that
                        // follows it decides whether the block is resent.
                        Tool.log(TAG, "Ota发送响应数据失败" + Tool.bytes2HexString(bytes));
                    }
                });
    }

    /***
     * 开启指示
     */
    private void indicateOtaData() {
        // Order on 7000: 0100 + hash first half, 0101 + second half, then the 02 header on that
        // write's success. The module's 0300 indication gets 040000, and that write's success
        // starts the first block. Later blocks follow readOtaData, and a 06 indication ends the
        // update.
        BleManager.getInstance().indicate(
                mbleDevice,
                mBluetoothGattCharacteristic_Otaindicate.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_Otaindicate.getUuid().toString(),
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        Tool.log(TAG, "Ota打开通知成功Ota打开通知成功");
                        //0100 + sha256前半部分
                        byte[] dataPrefix = Tool.hexStrToByteArray("0100");
                        // 64 / 2 = 32 hex characters, 16 bytes; with the 0100 prefix the write is
                        // 18 bytes.
                        byte[] shaPart = Tool.hexStrToByteArray(sha256.substring(0, sha256.length() / 2));
                        byte[] shaData = BluetoothProtocol.concatAll(dataPrefix, shaPart);
                        writeOtaData(shaData);
                        // The second half goes out 200 ms later rather than chained to this
                        // write's callback.
                        handler.postDelayed(runnableSendSha256, 200);
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        Tool.log(TAG, "Ota打开通知失败" + exception.toString());
                        // The update is abandoned here without a listener event.
                        isOta = false;

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Tool.log(TAG, "Ota通知数据" + Tool.bytes2HexString(data));
                        // Assumes each indication has at least two bytes; only the first one or
                        // two are examined.
                        byte[] firstTwoBytes = new byte[]{data[0], data[1]};
                        byte[] firstByte = new byte[]{data[0]};
                        Tool.log(TAG, "Ota通知数据firstIndicate" + Tool.bytes2HexString(firstTwoBytes));
                        if (Tool.bytes2HexString(firstTwoBytes).equals("0300")) {
                            // 040000 is 04 followed by block number 0 as two little-endian bytes,
                            // the same format readOtaData uses for later blocks. Its first two
                            // bytes 0400 make writeOtaData start the first block.
                            writeOtaData(Tool.hexStrToByteArray("040000"));
                        }

                        // Any 06 indication ends the update: 0600 is success and any other second
                        // byte is failure, both under string status "13".
                        if (Tool.bytes2HexString(firstByte).equals("06")) {
                            if (Tool.bytes2HexString(firstTwoBytes).equals("0600")) {
                                // Only firmware with major version 2 or higher gets the 07 finish
                                // packet, and it is written before the success event is reported.
                                if (firmwareMajorVersion >= 2) {
                                    writeOtaFinish();
                                }
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("type", "OtaSuccess");
                                map.put("status", "13");
                                map.put("message", "{\"success\":true,\"msg\":\"\"}");
                                bleStatusListener.invoke(map);
                            } else {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("type", "OtaSuccess");
                                map.put("status", "13");
                                map.put("message", "{\"success\":false,\"msg\":\"\"}");
                                bleStatusListener.invoke(map);
                            }
                            // Clearing the flag lets periodic status queries run again.
                            isOta = false;
                        }
                    }
                });
    }

    /**
     * Ota读取
     */
    private void readOtaData() {
        // Reads the acknowledgement for the block just sent; its first two bytes decide between
        // moving on and resending.
        BleManager.getInstance().read(
                mbleDevice,
                mBluetoothGattCharacteristic_Otaread.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_Otaread.getUuid().toString(),
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        byte[] bytes = Tool.subByteArray(data, 0, 2);
                        Tool.log(TAG, "OTA读取数据" + Tool.bytes2HexString(bytes));
                        Tool.log(TAG, "OTA读取数据" + number + "----" + ceil);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("type", "OtaSchedule");
                        map.put("status", "14");
                        // Progress is reported before the acknowledgement is checked, so number
                        // counts blocks acknowledged before this read; with ceil 3 the reports
                        // show 0, 1 and 2.
                        map.put("message", "{\"success\":true,\"number\":"+"\""+number+"\""+",\"ceil\":"+"\""+ceil+"\""+"}");
                        bleStatusListener.invoke(map);
                        // Without FF01 the saved block goes back to the front of the queue, and
                        // number is not raised, so the module is asked for the same block again.
                        if (!Tool.bytes2HexString(bytes).equals("FF01")) { // 模块未确认，这组分包放回队首重发
                            stringList.addAll(0, lastBlock);
                        }
                        // Reaches zero only after the final block is acknowledged; 05 then asks
                        // the module to finish, and it answers with a 06 indication.
                        if (stringList.size() == 0) { // 数据已全部发送，发送结束指令
                            byte[] end_data = Tool.hexStrToByteArray("05");
                            writeOtaData(end_data);

                        } else {
                            if (Tool.bytes2HexString(bytes).equals("FF01")) {
                                number++;
                                // After the first acknowledged block number becomes 1 and the
                                // frame is 04 01 00. The next block is scheduled here rather than
                                // from the write callback.
                                byte[] restartTransfer = BluetoothProtocol.concatAll(Tool.hexStrToByteArray("04"), Tool.little_intToByte(number, 2));
                                writeOtaData(restartTransfer);
                                handler.postDelayed(runnableSendListData, 200);
                            } else {
                                // Resend path: the frame repeats the unchanged block number before
                                // the same packets go out again.
                                byte[] restartTransfer = BluetoothProtocol.concatAll(Tool.hexStrToByteArray("04"), Tool.little_intToByte(number, 2));
                                writeOtaData(restartTransfer);
                                handler.postDelayed(runnableSendListData, 200);
                            }

                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Tool.log(TAG, "OTA读取数据失败" + exception.toString());
                        // A failed read abandons the update and reports OtaFailure with string
                        // status "15"; the queue is left as it is.
                        isOta = false;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("type", "OtaFailure");
                        map.put("status", "15");
                        map.put("message", "{\"success\":false,\"msg\":\"\"}");
                        bleStatusListener.invoke(map);
                    }
                });
    }

    /**
     * 发送OTA数据
     */
    private void writeOtaData(final byte[] bytes) {
        // Writes control frames on 7000; the success callback advances the exchange based on the
        // first two bytes of what was written.
        BleManager.getInstance().write(
                mbleDevice,
                mBluetoothGattCharacteristic_Otawrite.getService().getUuid().toString(),
                mBluetoothGattCharacteristic_Otawrite.getUuid().toString(),
                bytes,
                false,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Tool.log(TAG, "Ota发送数据成功" + Tool.bytes2HexString(justWrite));
                        // Only frames longer than two bytes advance the exchange: 0101 (second
                        // hash half) leads to the header packet, and 040000 leads to the first
                        // block.
                        if (justWrite.length > 2) {
                            String s = Tool.bytes2HexString(new byte[]{justWrite[0], justWrite[1]});
                            switch (s) {
                                case "0101":
                                    //组包02 数据包
                                    byte[] first = BluetoothProtocol.concatAll(
                                            Tool.hexStrToByteArray("02"),
                                            Tool.hexStrToByteArray("00800518"),
                                            Tool.little_intToByte(otaData.length, 4),
                                            Tool.little_intToByte(508, 4));
                                    // Header: 02, a fixed four-byte value, file length as four
                                    // little-endian bytes, and 508 as four little-endian bytes.
                                    // For a 10000-byte file the length bytes are 10 27 00 00, and
                                    // 508 gives FC 01 00 00.
                                    Tool.log(TAG, "组装02数据包长度" + otaData.length);
                                    Tool.log(TAG, "组装02数据包" + Tool.bytes2HexString(first));
                                    writeOtaData(first);
                                    break;
                                case "0400":
                                    // The first block starts 200 ms after the 040000 write
                                    // succeeds.
                                    handler.postDelayed(runnableSendListData, 200);
                                    break;
                                default:

                            }
                        }


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Tool.log(TAG, "Ota发送数据失败" + exception.toString());
                        // A failed OTA write abandons the update without a listener event.
                        isOta = false;
                    }
                });
    }

    /**
     * 组装并发送07结束数据包
     */

    private void writeOtaFinish() {
        // Finish packet: 07, 07, the file length in three little-endian bytes, then three fixed
        // four-byte values. A 10000-byte file gives 10 27 00 for the length.
        byte[] finishData = BluetoothProtocol.concatAll(
                Tool.hexStrToByteArray("07"),
                Tool.hexStrToByteArray("07"),
                Tool.little_intToByte(otaData.length, 3),
                Tool.hexStrToByteArray("00800518"),
                Tool.hexStrToByteArray("00400318"),
                Tool.hexStrToByteArray("00000000")
        );
        Tool.log(TAG, "组装02数据包长度" + otaData.length);
        Tool.log(TAG, "组装02数据包" + Tool.bytes2HexString(finishData));
        // Sent through the same 7000 write path; its first two bytes, 0707, match neither case in
        // the write callback, so nothing follows it.
        writeOtaData(finishData);
    }
}
