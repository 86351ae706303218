/*
 * Manages one Bluetooth LE link to a device at a target MAC and exposes it as a single shared
 * instance. initBle stores the caller's callbacks and target. It then picks a route: a direct GATT
 * connect if the bonded device reports itself connected, or otherwise a MAC-filtered scan followed
 * by a connect. After a connection succeeds, the chain getUUID → setIndicate → indicate_Bluetooth
 * → setMtu → firstSend runs in that order. Every status change goes through uploadBleStatus, which
 * settles the pending initSuccess/initFailed pair at most once and reports to the status listener.
 * Command calls are forwarded to the protocol object chosen at connect time.
 */
package com.alretro.adb_bluetooth_plugin.manager

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV1
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV2
import com.alretro.adb_bluetooth_plugin.device.AdbBleDeviceV3Bind
import com.alretro.adb_bluetooth_plugin.device.IAdbBleDevice
import com.clj.fastble.BleManager
import com.clj.fastble.bluetooth.BleBluetooth
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleIndicateCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.example.btInteraction.AdbBle
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Has only a private constructor, so the lazily built instance below is the only one, and it is
 * also what gets passed to each device object.
 */
class AdbBleManager private constructor() : IAdbBleManager {

    val TAG = "AdbBleManager"
    /**
     * Set on each successful connect to a V1, V2 or V3Bind object; the command methods and
     * incoming indications are routed to it.
     */
    var adbBleDevice: IAdbBleDevice? = null
    override var application: Application? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the instance, so
     * that thread must have a Looper.
     */
    var handler = Handler()
    /**
     * initSuccess and initFailed form one pending pair from initBle; each settling path calls one
     * of them and then nulls both, so the caller hears back at most once.
     */
    var initSuccess: ((Any?) -> Unit)? = null
    var initFailed: ((code: String, message: String) -> Unit)? = null
    private var mBluetoothGattCharacteristic_write: BluetoothGattCharacteristic? = null
    private var mBluetoothGattCharacteristic_notify: BluetoothGattCharacteristic? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    private var mbleDevice: BleDevice? = null  //选择的蓝牙
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var remoteDevice: BluetoothDevice? = null
    private var keyBluetooth: String? = null
    private var bleName: String? = null
    private var tBoxMac: String? = null
    private var userId: String? = null
    private var disconnectStatus = 0
    var isConnected = false
    private var initType: String? = null
    /**
     * Guards scanConnectMode so only one scan is queued while a self-connect is running;
     * uploadBleStatus, onDestroy, or a new target MAC in initBle clear it.
     */
    var isBluetooth = false // 是否在进行自连接蓝牙
    private var bleStatusListener: ((data: Map<String, Any>) -> Unit)? = null
    /**
     * Built on first use and shared by every device object created on connect.
     */
    private val adbBle: AdbBle by lazy { AdbBle() }

    companion object {
        /**
         * SYNCHRONIZED mode ensures concurrent first calls still create a single manager.
         */
        val instance: AdbBleManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            AdbBleManager()
        }

        /**
         * Java callers see this accessor as shared().
         */
        @JvmName("shared")
        fun getInstance() = instance
    }


    /**
     * Sets library-wide options: no logging, one reconnect attempt after 3000 ms, and 5000 ms
     * connect and operation timeouts. It then registers mStatusReceive on the application context
     * for adapter and link broadcasts.
     */
    fun init(application: Application) {
        this.application = application;
        // 初始化蓝牙
        BleManager.getInstance()
            .enableLog(false)
            .setReConnectCount(1, 3000)
            .setConnectOverTime((5 * 1000).toLong())
            .setOperateTimeout((5 * 1000))

        // 监听蓝牙的状态
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED) //蓝牙状态
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED) //连接成功
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED) //连接断开
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF") //蓝牙关闭
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON") //蓝牙啟動
        application.registerReceiver(mStatusReceive, filter)
    }
    /**
     * Only one listener is kept; a later call replaces the earlier one, and every status or
     * indication map goes to it.
     */
    fun setBleStatusListener(listener: (Map<String, Any>) -> Unit) {
        this.bleStatusListener = listener
    }
    /**
     * Overwrites any pending callbacks from an earlier call without settling them, so only the
     * newest success/failed pair can ever fire.
     */
    fun initBle(name: String, mac: String, key: String, uuid: String, type: String, success: (Any?) -> Unit, failed: (code: String, message: String) -> Unit) {
        // A different target MAC clears the scan guard, so a fresh scan can start even if one was
        // flagged for the old device.
        mbleDevice?.let {
            if (it.mac != mac) {
                isBluetooth = false
            }
        }
        this.initSuccess = success
        this.initFailed = failed
        this.bleName = name
        this.initType = type
        tBoxMac = mac
        this.keyBluetooth = key
        this.userId = uuid
        // Only bonded devices are checked; an unbonded target always ends in the scan route or the
        // CONNECTED report below.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val bondedDevices = bluetoothAdapter?.bondedDevices
        if (bondedDevices?.isNotEmpty() == true) {
            for (bondedDevice in bondedDevices) {
                if (bondedDevice.address == tBoxMac) {
                    try {
                        // isConnected is a hidden BluetoothDevice method, so it is reached by
                        // reflection. If the lookup or call throws, the exception is printed and
                        // the loop continues. The code then falls through to the isConnected field
                        // check below.
                        val declaredMethod = BluetoothDevice::class.java.getDeclaredMethod("isConnected")
                        declaredMethod.isAccessible = true
                        val result = declaredMethod.invoke(bondedDevice) as Boolean
                        Utils.log("123", "isConnected：$result")
                        if (result) {
                            //已配对 及连接状态
                            Utils.log("============", bondedDevice.address)
                            if (bondedDevice.address == tBoxMac) {
                                // The device is already paired and linked, so this skips scanning
                                // and connects directly through connectRunnable, which uses
                                // bleGattCallback.
                                handler.post(connectRunnable)
                                return
                            }
                        } else {
                            // Bonded but not linked: the scan route is used, and the rest of the
                            // bonded list is not checked.
                            scanConnectMode()
                            return
                        }
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        //如果没有连接
        if (!isConnected) {
            // Reached when the target is not bonded, or when the reflection call failed; a scan
            // runs unless this manager already counts itself connected.
            scanConnectMode()
        } else {
            // Already connected: reporting CONNECTED settles the new callbacks right away through
            // uploadBleStatus.
            uploadBleStatus(BleStatus.CONNECTED)
        }

    }
    /**
     * The scan rule limits results to tBoxMac, disables auto-connect and stops after 10000 ms; it
     * must be installed before bleScan starts scanning.
     */
    val scanRunnable = Runnable {
        Utils.log("initBluetooth","scanRunnable mac is $tBoxMac")
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setDeviceMac(tBoxMac)
            .setAutoConnect(false)
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        bleScan()
    }

    /**
     * Example: two initBle calls in a row with the same MAC queue one scan, because the second
     * call finds isBluetooth already true.
     */
    private fun scanConnectMode() {
        Utils.log("initBluetooth","scanConnectMode mac is $tBoxMac")
        if (!isBluetooth) Handler().post(scanRunnable)
        isBluetooth = true
    }

    /**
     * Clears the GATT, device and both characteristics first, so nothing from an earlier link
     * survives into the new session.
     */
    private fun bleScan() {
        Utils.log(TAG, "bleScan start mac is $tBoxMac")
        mBluetoothGatt = null
        mbleDevice = null
        mBluetoothGattCharacteristic_write = null
        mBluetoothGattCharacteristic_notify = null
        uploadBleStatus(BleStatus.SCAN)
        // Set by any onScanning result, matching or not, so onScanFinished reports SCAN_FAILED
        // only when nothing was seen at all.
        var isFindDevice = false
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                Utils.log("onScanStarted", "success is $success")
                if (!success) {
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                }
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
                Utils.log("bleDevice onLeScan", bleDevice.name + "   " + bleDevice.mac)
            }

            // A matching MAC stops the scan and connects through connectBle's own callback.
            override fun onScanning(bleDevice: BleDevice) {
                Utils.log(TAG, "onScanning get the ble device $bleDevice")
                isFindDevice = true
                if (bleDevice.mac == tBoxMac) { //自动连接指定 MAC 地址的设备
                    BleManager.getInstance().cancelScan() // 找到设备，停止扫描
                    if (initType != null) connectBle(bleDevice)
                    Utils.log("bleDevice onScanning", bleDevice.name + "   " + bleDevice.mac)
                } else {
                    // A non-matching result reports SCAN_FAILED at once, which settles the pending
                    // callbacks and clears the scan guard.
                    Utils.log("bleDevice onScanning", bleDevice.name + "   " + bleDevice.mac + " but the mac is change to $tBoxMac")
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                if (!isFindDevice) {
                    uploadBleStatus(BleStatus.SCAN_FAILED)
                    Utils.log(TAG, "onScanFinished list is $scanResultList")
                }
            }
        })
    }

    /**
     * Used on the scan route. Its disconnect handler only reports DISCONNECT and does not call
     * onDestroy, unlike bleGattCallback on the direct route.
     */
    private fun connectBle(bleDevice: BleDevice) {
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                Utils.log(TAG, "onStartConnect: 开始连接")
                uploadBleStatus(BleStatus.CONNECTING)
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Utils.log(TAG, "onConnectFail: 连接失败$exception")
                uploadBleStatus(BleStatus.CONNECT_FAILED)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Utils.log(TAG, "onConnectSuccess: 连接成功")
                this@AdbBleManager.mbleDevice = bleDevice
                this@AdbBleManager.mBluetoothGatt = gatt
                // Chooses the protocol object from initType: "2" gives V2, "3" gives V3Bind
                // wrapping a V2, and any other value, such as "1", gives V1.
                if (this@AdbBleManager.initType == "2") {
                    adbBleDevice = AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
                } else if (this@AdbBleManager.initType == "3") {
                    adbBleDevice = AdbBleDeviceV3Bind(AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType), instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
                } else {
                    adbBleDevice = AdbBleDeviceV1(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
                }
                getUUID()
            }

            // Reporting DISCONNECT settles any pending init with BLUETOOTH_DISCONNECT and clears
            // the scan guard.
            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                Utils.log(TAG, "onDisConnected: 断开连接$status")
                uploadBleStatus(BleStatus.DISCONNECT)
            }
        })
    }

    /**
     * Callback for the direct route started by connectRunnable; its success path matches
     * connectBle's, so both routes continue into getUUID.
     */
    var bleGattCallback: BleGattCallback = object : BleGattCallback() {
        override fun onStartConnect() {
            Utils.log(TAG, "onStartConnect: 开始连接")
            uploadBleStatus(BleStatus.CONNECTING)
        }

        override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
            Utils.log(TAG, "onConnectFail: 连接失败$exception")
            uploadBleStatus(BleStatus.CONNECT_FAILED)
        }

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
            Utils.log(TAG, "onConnectSuccess: 连接成功")
            this@AdbBleManager.mbleDevice = bleDevice
            this@AdbBleManager.mBluetoothGatt = gatt
            if (this@AdbBleManager.initType == "2") {
                adbBleDevice = AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
            } else if (this@AdbBleManager.initType == "3") {
                adbBleDevice = AdbBleDeviceV3Bind(AdbBleDeviceV2(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType), instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
            } else {
                adbBleDevice = AdbBleDeviceV1(instance, adbBle, bleDevice, keyBluetooth, userId, this@AdbBleManager.initType)
            }
            getUUID()
        }

        // Tears the link down through onDestroy before reporting. onDestroy already uploads
        // DISCONNECT, so this path reports it twice.
        override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
            onDestroy("蓝牙已断开")
            Utils.log(TAG, "onDisConnected: 断开连接$status")
            uploadBleStatus(BleStatus.DISCONNECT)
        }
    }

    /**
     * Skips scanning. It builds a BleDevice from the adapter's record for tBoxMac and connects
     * through a BleBluetooth instance without auto-connect.
     */
    var connectRunnable = Runnable {
        // remoteDevice is only assigned here.
        remoteDevice = bluetoothAdapter?.getRemoteDevice(tBoxMac)
        val bleDevice = BleDevice(remoteDevice)
        val bleBluetooth = BleBluetooth(bleDevice)
        bleBluetooth.connect(bleDevice, false, bleGattCallback)
    }

    var mStatusReceive: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ACL broadcasts carry no EXTRA_STATE, so they read the default 0, match no branch,
            // and are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                BluetoothAdapter.STATE_OFF -> onDestroy("蓝牙关闭")
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    Utils.log("蓝牙关闭中", "")
                }
                BluetoothAdapter.STATE_ON -> {
                    Utils.log("蓝牙已开启", "")
                    // When the adapter turns back on, CONNECT_FAILED is reported. That marks the
                    // link as not connected but leaves any pending init callbacks in place.
                    uploadBleStatus(BleStatus.CONNECT_FAILED)
                }
                BluetoothAdapter.STATE_TURNING_ON -> {
                    Utils.log("蓝牙开启中", "")
                }
            }
        }
    }

    /**
     * Runs after either route connects. It collects every characteristic of every service, then
     * selects the notify and write ones for the later steps.
     */
    private fun getUUID() {
        try {
            // A GATT with no services is disconnected and the method returns without calling
            // initFailed here.
            val gattServices = mBluetoothGatt?.services?.takeIf { it.isNotEmpty() } ?: run {
                Utils.log(TAG, "getUUID: 该蓝牙无可用的服务")
                BleManager.getInstance().disconnect(this.mbleDevice)
                return
            }
            val mListAll_gattCharacteristic = mutableListOf<BluetoothGattCharacteristic>()
            for (gattService in gattServices) {
                val gattCharacteristics = gattService.characteristics
                if (gattCharacteristics.isNotEmpty()) {
                    mListAll_gattCharacteristic.addAll(gattCharacteristics)
                }
            }
            if (mListAll_gattCharacteristic.isEmpty()) {
                Utils.log(TAG, "getUUID: 该蓝牙无可用的特征UUID")
                BleManager.getInstance().disconnect(this.mbleDevice)
                return
            }
            //获取通知服务
            for (bluetoothGattCharacteristic in mListAll_gattCharacteristic) {
                // The first characteristic whose UUID text contains "adb1" becomes the notify one;
                // if none matches it stays null.
                val str = bluetoothGattCharacteristic.uuid.toString()
                //notifyCharacteristicID
                if (str.contains("adb1")) {
                    mBluetoothGattCharacteristic_notify = bluetoothGattCharacteristic
                    break
                }
            }
            //获取写服务
            for (bluetoothGattCharacteristic in mListAll_gattCharacteristic) {
                // The first characteristic whose UUID text contains "adb2" becomes the write one,
                // and writeServiceUUid and writeUUid read from it.
                val str = bluetoothGattCharacteristic.uuid.toString()
                //wirtieCharacteristicID
                if (str.contains("adb2")) {
                    mBluetoothGattCharacteristic_write = bluetoothGattCharacteristic
                    break
                }
            }
            /** 打开通知 */
            setIndicate()
        } catch (e: java.lang.Exception) {
            // Fails the pending init with ERROR and clears both callbacks first, so the DISCONNECT
            // report that follows cannot fire a second failure.
            initFailed?.let { CallbackHelper.invokeFailed(it, ErrorStatus.ERROR); initFailed = null; initSuccess = null}
            uploadBleStatus(BleStatus.DISCONNECT)
            Utils.log(TAG, "getUUID: 获取UUID异常" + e.message)
        }
    }

    /**
     * If no notify characteristic was found, the safe-call chain ends in null, and toString turns
     * it into the text "null" for both UUID arguments.
     */
    private fun setIndicate() {
        mbleDevice?.let {
            indicate_Bluetooth(it, mBluetoothGattCharacteristic_notify?.service?.uuid.toString(), mBluetoothGattCharacteristic_notify?.uuid.toString())
        }
    }


    private fun indicate_Bluetooth(bleDevice: BleDevice, uuid_service: String, uuid_characteristic_indicate: String) {
        try {
            BleManager.getInstance()
                .indicate(bleDevice, uuid_service, uuid_characteristic_indicate,
                    object : BleIndicateCallback() {
                        override fun onIndicateSuccess() {
                            Utils.log(TAG, "onIndicateSuccess: 打开通知操作成功")
                            // MTU negotiation starts only after indications are enabled, so
                            // firstSend cannot run before incoming data can be received.
                            setMtu()
                        }

                        override fun onIndicateFailure(exception: BleException) {
                            initFailed?.let { CallbackHelper.invokeFailed(it, ErrorStatus.ERROR); initFailed = null; initSuccess = null}
                            Utils.log(TAG, "onIndicateFailure: 打开通知操作失败$exception")
                            onDestroy("打开通知操作失败")
                        }

                        // Every incoming indication is passed on to the current protocol object.
                        override fun onCharacteristicChanged(data: ByteArray) {
                            adbBleDevice?.onCharacteristicChanged(data)
                        }
                    })
        } catch (e: java.lang.Exception) {
            initFailed?.let { CallbackHelper.invokeFailed(it, ErrorStatus.ERROR); initFailed = null; initSuccess = null}
            Utils.log(TAG, "打开通知异常: ${e.message}")
            onDestroy("打开通知异常")
        }

    }

    /**
     * Shared teardown for adapter-off, indicate, MTU and GATT-disconnect failures. Exceptions are
     * logged and not rethrown, so the unpair step still runs.
     */
    override fun onDestroy(reason: String) {
        Utils.log(TAG, "onDestroy: $reason  mBluetoothGatt $mBluetoothGatt")
        try {
            // Clearing the guard first lets the next initBle start a new scan.
            isBluetooth = false
            mBluetoothGatt?.let {
                it.disconnect()
                it.close()
                mBluetoothGatt = null
            }
            // Beyond the raw GATT close, it also disconnects through BleManager and destroys the
            // library's state.
            BleManager.getInstance().disconnect(this.mbleDevice)
            BleManager.getInstance().destroy()
            // Any init callbacks still pending are failed here with BLUETOOTH_DISCONNECT.
            uploadBleStatus(BleStatus.DISCONNECT)
        } catch (e: java.lang.Exception) {
            Utils.log(TAG, "蓝牙 destroy 出现问题了")
            e.printStackTrace()
        }
        // Only the "unpair" reason removes the system bond, through the hidden removeBond method.
        // It acts on the device at the target MAC, whichever path connected it.
        if (reason == "unpair") {
            bluetoothAdapter?.let {
                val bondedDevices = it.bondedDevices
                if (null != bondedDevices && bondedDevices.size > 0) {
                    try {
                        val removeBondMethod: Method = BluetoothDevice::class.java.getMethod("removeBond")
                        removeBondMethod.invoke(it.getRemoteDevice(tBoxMac))
                    } catch (e: java.lang.Exception) {
                        Utils.log("9999999", "onViewClicked: " + e.message)
                    }
                }
            }
        }
    }

    /**
     * Requests a 511-byte MTU from a new thread; the result comes back through the callback.
     */
    private fun setMtu() {
        Thread {
            BleManager.getInstance().setMtu(mbleDevice, 511, object : BleMtuChangedCallback() {
                override fun onSetMTUFailure(exception: BleException) {
                    initFailed?.let { CallbackHelper.invokeFailed(it, ErrorStatus.ERROR); initFailed = null; initSuccess = null}
                    Utils.log("onMtuChanged", "设置MTU失败: $exception")
                    onDestroy("设置MTU失败")
                }

                override fun onMtuChanged(mtu: Int) {
                    Utils.log("onMtuChanged", "設置MTU成功: $mtu")
                    // Reached only after a successful MTU change. From here the protocol object
                    // sends first and is expected to drive CONNECTED.
                    adbBleDevice?.firstSend()
                }
            })
        }.start()
    }

    /**
     * The setter discards values; the getter derives the service UUID from the write
     * characteristic and gives the text "null" when none was found.
     */
    override var writeServiceUUid: String?
        get() = mBluetoothGattCharacteristic_write?.service?.uuid.toString()
        set(value) {}

    override var writeUUid: String?
        get() = mBluetoothGattCharacteristic_write?.uuid.toString()
        set(value) {}

    /**
     * Passes device data to the status listener with type "inquireFromTbox" and status "0"; if no
     * listener is set, it does nothing.
     */
    override fun uploadBleIndicateData(data: String) {
        Utils.log(TAG, "inquireFromTbox uploadBleIndicateData 蓝牙需要上报的数据  $data")
        if (bleStatusListener != null) bleStatusListener?.invoke(mapOf("type" to "inquireFromTbox","status" to "0","message" to data))
    }

    override
    /**
     * If the adapter is disabled, any reported status is replaced by BLUETOOTH_OFF. For example,
     * DISCONNECT with Bluetooth off is reported as BLUETOOTH_OFF.
     */
    fun uploadBleStatus(varStatus: BleStatus) {
        var status = varStatus
        if(!BleManager.getInstance().isBlueEnable){
            status = BleStatus.BLUETOOTH_OFF
        }
        Utils.log(TAG, "uploadStatus status is $status")
        // Only a CONNECTED report sets isConnected true; every other status, including CONNECTING
        // and SCAN, sets it false.
        isConnected = status == BleStatus.CONNECTED
        // DISCONNECT, SCAN_FAILED and BLUETOOTH_OFF fail any pending init. CONNECTING,
        // CONNECT_FAILED and SCAN leave the callbacks waiting.
        if (status == BleStatus.DISCONNECT || status == BleStatus.SCAN_FAILED || status == BleStatus.BLUETOOTH_OFF) {
            initFailed?.let {
                CallbackHelper.invokeFailed(it, ErrorStatus.BLUETOOTH_DISCONNECT)
                initFailed = null
                initSuccess = null
            }
            // With Bluetooth off the scan guard stays set, so initBle will not queue another scan
            // until a later DISCONNECT, onDestroy or change of MAC clears it.
            if(status != BleStatus.BLUETOOTH_OFF) {
                isBluetooth = false
            }
        }
        // Both callbacks are cleared even when no success callback is pending.
        if (status == BleStatus.CONNECTED) {
            initSuccess?.let {
                CallbackHelper.invokeSuccess(it)
            }
            initFailed = null
            initSuccess = null
        }
        // The listener gets every status after the override, as a map with the status code and its
        // enum name.
        bleStatusListener?.invoke(mapOf("type" to "BluetoothStatus","status" to status.status,"message" to status.name))
    }

    /**
     * 蓝牙是否已连接
     * */
    fun isBleConnected(): Boolean {
        // Gives the flag last set by uploadBleStatus, not a live query of the link.
        return isConnected
    }

    // 用于调用adb 指令
    fun command(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "command adbBleDevice is $adbBleDevice")
        // While no protocol object exists, the call is dropped and neither success nor failed is
        // invoked; the methods below behave the same way.
        adbBleDevice?.command(commandId, commandParameter, success, failed)
    }

    /**
     * inquire
     * */
    fun inquireFromTbox(success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "inquireFromTbox adbBleDevice is $adbBleDevice")
        adbBleDevice?.inquireFromTbox(success, failed)
    }

    /**
     * 自动蓝牙设置查询
     * */
    fun bluetoothSeetingQuery(success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "inquireFromTbox adbBleDevice is $adbBleDevice")
        adbBleDevice?.bluetoothSeetingQuery(success, failed)
    }

    /**
     * 开关自动蓝牙设置
     * */
    fun autoSeeting(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "autoSeeting adbBleDevice is $adbBleDevice")
        adbBleDevice?.autoSeeting(commandId, commandParameter, success, failed)
    }

    /**
     * 开关自动感应
     * */
    fun autosensing(commandId: Int, commandParameter: Int, success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "autosensing adbBleDevice is $adbBleDevice")
        adbBleDevice?.autosensing(commandId, commandParameter, success, failed)
    }

    /**
     * TBOX 底层是否已进入分享
     * */
    fun usershare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "usershare adbBleDevice is $adbBleDevice")
        adbBleDevice?.usershare(uuid, success, failed)
    }

    /**
     * 分享退出
     * */
    fun unshare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (code: String, message: String) -> Unit) {
        Utils.log(TAG, "unshare adbBleDevice is $adbBleDevice")
        adbBleDevice?.unshare(uuid, success, failed)
    }
}
