/*
 * Runs one BLE session with a first-generation vehicle module: it negotiates session keys, then
 * sends status queries and control commands and routes the vehicle's replies back to the caller's
 * callbacks. firstSend writes the phone nonce together with userId and the first 16 bytes of
 * keyBluetooth. The vehicle's first reply (frame type 1) goes to check, which derives mapSecret
 * from keyBluetooth, RNDPhone and RNDBike and writes a confirmation. Later type 3 frames are
 * decrypted with WriteKeyBike and a per-frame counter, then sent to the query handler, the command
 * handler or onApplicationData. Every outgoing packet goes through write, whose success path
 * advances ivPhoneNumber, so the call order firstSend, then the vehicle reply, then requests keeps
 * both sides' counters in step.
 */
package com.alretro.adb_bluetooth_plugin.device

import android.text.TextUtils
import com.alretro.adb_bluetooth_plugin.adbUtils.BluetoothProtocol
import com.alretro.adb_bluetooth_plugin.adbUtils.Constant
import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.manager.BleStatus
import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.btInteraction.AdbBle
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Calendar

/**
 * Declared open so that a subclass can override onApplicationData and reuse write,
 * serialNumberAdd, ivPhoneNumber and mapSecret for message types this class does not handle.
 */
open class AdbBleDeviceV1(
    override val manager: IAdbBleManager, // BLE 管理器实例，用于提供写入 UUID、应用上下文及状态上报。
    val adbBle: AdbBle, // 核心的 BLE 协议处理类，负责数据的封包和解析。
    val bleDevice: BleDevice, // BLE 设备模型，代表当前连接的硬件。
    override var keyBluetooth: String?, // 与设备交互所需的密钥，在建立安全连接时使用。
    override var userId: String?, // 用户 ID。
    override var type: String? // 设备类型标识。
) : IAdbBleDevice {

    private val TAG = "AdbBleDeviceV1"

    /**
     * Worked example: the successful firstSend write raises this to 1 and the check confirmation
     * raises it to 2, so the first query or command is built with 2.
     */
    protected var ivPhoneNumber: Int = 0 // 手机端的包计数器，每次写入成功后递增。

    /**
     * Starts at -1 because it is pre-incremented for each type 3 frame, so the first encrypted
     * frame from the vehicle is decrypted with 0; no shown code resets it.
     */
    private var ivBikeNumber: Int = -1 // 车机端发来的包计数器。

    /**
     * Advanced after every query or command attempt, whether or not the write succeeded, and wraps
     * from Short.MAX_VALUE back to 1, so it is never 0.
     */
    protected var serialNumber: Short = 1 // 应用层的序列号，用于区分不同的操作指令。
    private var byteBuffer: ByteArray? = null // 用于处理分包数据的缓冲区，当一帧协议数据被拆分成多个字节块时，会暂存在这里。

    /**
     * This initial value is replaced in firstSend, and check feeds the current value to prf, so
     * firstSend must run before the vehicle's first reply is handled.
     */
    private var RNDPhone: ByteArray = newPhoneNonce() // 手机端的随机数，在密钥协商时发送给车机。

    private var RNDBike: ByteArray? = null // 车机端的随机数，从车机接收。

    private val map: MutableMap<Int?, Short> =
        LinkedHashMap() // 该映射用于将一个应用层命令ID与其使用的serialNumber关联起来。

    /**
     * Stays null until check succeeds; inquireFromTbox uses null here as its test for whether
     * negotiation has finished.
     */
    protected var mapSecret: Map<String, ByteArray>? = null // 用于存储密钥协商后生成的会话密钥（如加密密钥和HMAC校验密钥）。

    /**
     * Entries are added only after the command's write succeeds and are keyed by commandId, so a
     * second command with the same id replaces the callbacks still pending for the first.
     */
    private val mCommandSuccessCallbackMap = LinkedHashMap<Int, ((Map<String, Any?>) -> Unit)>()  // 用于存储与特定命令ID关联的成功回调，当收到对应响应后，该回调将被触发。
    private val mCommandFailedCallbackMap = LinkedHashMap<Int, ((String, String) -> Unit)>()  // 用于存储与特定命令ID关联的失败回调，当收到对应响应后，该回调将被触发。

    /**
     * Only one pending query is tracked, and replies do not clear this pair, so every later status
     * reply also goes to the most recently registered pair.
     */
    private var statusQuerySuccessCallback: ((Map<String, Any?>) -> Unit)? = null
    private var statusQueryFailedCallback: ((String, String) -> Unit)? = null
    /**
     * 发送初始的插件信息数据包。
     * 这是建立连接后发送的第一个包，用于向车机发送手机的随机数(RNDPhone)，并启动密钥协商过程。
     */
    override fun firstSend() {
        Utils.log(
            "onMtuChanged",
            "after onMtuChanged ,first send keyBluetooth is $keyBluetooth" +
                    "   userId is $userId"
        )
        // 1. 处理协议参数
        // 创建一个包含时间戳和手机随机数(RNDPhone)的引导数据包
        val start = (Calendar.getInstance().timeInMillis / 1000).toInt()
        // A fresh 28-byte nonce is combined with the current Unix time in seconds; the combined
        // result is kept because check passes it to prf.
        RNDPhone = BluetoothProtocol.handleProtocolParam(start, newPhoneNonce())

        // 2. 调用 AdbBle 构建数据包
        // adbBle.firstSendData 方法内部会处理 userId 和 keyBluetooth，并将 RNDPhone 封装进去。
        val sendData = adbBle.firstSendData(
            userId?.toByteArray(),
            RNDPhone,
            Utils.subByteArray(keyBluetooth?.toByteArray(), 0, 16)
        )

        // 3. 发送数据
        write(
            sendData, {

            },
            { _, _ ->
            })
    }

    //查询指令
    /**
     * 发送查询指令。
     * @param success 查询成功的回调。
     * @param failed 查询失败的回调。
     */
    override fun inquireFromTbox(
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        // A null mapSecret means negotiation has not finished, so the query fails with
        // BLUETOOTH_DISCONNECT and nothing is written.
        if (mapSecret != null) {
            val sendData = adbBle.inquireFromTbox(
                manager.application,
                mapSecret!!["WriteKeyPhone"],
                mapSecret!!["HMACKeyPhone"],
                ivPhoneNumber,
                serialNumber
            )
            // The callbacks are stored only once the write succeeds; a write failure reaches
            // failed directly and leaves any earlier pair in place.
            write(sendData, {
                statusQuerySuccessCallback = success
                statusQueryFailedCallback = failed
            }, failed)
        } else {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
        }
        // Runs on both branches, so the serial number also advances when nothing was sent.
        serialNumberAdd()
    }

    /**
     * 设置蓝牙查询
     */
    override fun bluetoothSeetingQuery(
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        // As with autoSeeting, autosensing, usershare and unshare, this generation rejects the
        // request with INVALID_ACTION, writes nothing and never calls success.
        Utils.log(TAG, "bluetoothSeetingQuery 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
    }

    /**
     * 蓝牙感应设置
     */
    override fun autoSeeting(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log(TAG, "autoSeeting 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
    }

    /**
     * 蓝牙指令上报设置
     */
    override fun autosensing(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log(TAG, "autosensing 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
    }


    /**
     * 用户共享状态上传
     */
    override fun usershare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        Utils.log(TAG, "usershare 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
    }

    /**
     * 用户共享解除状态上传
     */
    override fun unshare(uuid: String, success: (Map<String, Any?>) -> Unit, failed: (String, String) -> Unit) {
        Utils.log(TAG, "unshare 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
    }

    /**
     * 发送车辆控制指令。
     * @param commandId 指令ID。
     * @param commandParameter 指令参数。
     * @param success 控制成功的回调。
     * @param failed 控制失败的回调。
     */
    override fun command(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        try {
            Utils.log(TAG, "一代车控制， command is $commandId , param is $commandParameter")
            map[commandId] = serialNumber
            // Unknown ids fall back to the lock command; for example, commandId 7 or -2 sends
            // commandCarLock.
            val command = when (commandId) {
                1 -> Constant.commandCarSearch // 查车
                2 -> Constant.commandCarLock   // 落锁/解锁
                3 -> Constant.commandCarPower  // 上下电
                4 -> Constant.commandSeatLock  // 坐桶锁
                16 -> Constant.commandBootLock  // 尾箱锁
                else -> Constant.commandCarLock
            }
            // For any id other than -2, a parameter of 0 sends [0] and any non-zero value sends
            // [1]; for example, commandId 2 with parameter 5 sends [1]. Id -2 always sends [0].
            val param = when {
                commandId != -2 && commandParameter == 0 -> byteArrayOf(0)
                commandId != -2 -> byteArrayOf(1)
                else -> byteArrayOf(0)
            }
            // There is no mapSecret check here, so the keys are passed as null before negotiation;
            // any exception raised while building or sending is caught below and reported as
            // ERROR.
            val sendData = adbBle.sendCommand(
                mapSecret?.get("WriteKeyPhone"),
                mapSecret?.get("HMACKeyPhone"),
                ivPhoneNumber,
                serialNumber,
                command,
                param
            )
            write(
                sendData, {
                    // The commandId key is later matched against the "command" field of the
                    // vehicle's reply in getEncryptCommandResult.
                    mCommandSuccessCallbackMap[commandId] = success
                    mCommandFailedCallbackMap[commandId] = failed
                }, failed
            )
            // This is reached only when nothing above threw, unlike inquireFromTbox, which always
            // advances the serial number.
            serialNumberAdd()
        } catch (e: Exception) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.ERROR)
        }
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        Utils.log(TAG, "onCharacteristicChanged: " + Utils.bytes2HexString(data));
        // A chunk that begins with the two-byte appTag marks the start of a new frame, so any
        // unfinished partial buffer is discarded.
        if (byteArrayOf(data[0], data[1]).contentEquals(Constant.appTag)) {
            byteBuffer = null
        }

        byteBuffer = if (byteBuffer == null) {
            data
        } else {
            BluetoothProtocol.concatAll(byteBuffer, data)
        }

        val frame = byteBuffer ?: data

        // Bytes 7 and 8 give the payload length that follows the 9-byte header; for example, len
        // 20 needs 29 bytes in total, so a single 20-byte chunk waits for the next one.
        val len = Utils.bytes2Int(byteArrayOf(frame[7], frame[8]))

        // 数据包尚未接收完整，等待后续分包
        if ((len + 9) > frame.size) {
            return
        }
        // The buffer is cleared once a frame is complete; bytes beyond len + 9 stay inside the
        // frame that is handled below.
        byteBuffer = null

        // Byte 4 gives the frame type: 1 is the handshake reply, 3 is encrypted application data,
        // and any other value is ignored.
        when (frame[4]) {
            //接收第一包车辆端数据
            1.toByte() -> {
                check(frame)
            }
            //对车机后续发来的数据进行解析
            3.toByte() -> {
                try {
                    // The counter advances before decryption, so a frame that later fails to parse
                    // still uses up one counter value.
                    Utils.log("接收序列号：", (++ivBikeNumber).toString())
                    val decrypt = BluetoothProtocol.getApplicationData(
                        frame,
                        mapSecret!!["WriteKeyBike"],
                        ivBikeNumber
                    )
                    Utils.log(TAG, "解密后的应用层数据: " + Utils.bytes2HexString(decrypt))
                    // Byte 2 of the decrypted data selects the message kind, and for queries byte
                    // 20 selects the queried item.
                    when (decrypt!![2]) {
                        //查询结果
                        Constant.dataQuery -> {
                            when (decrypt[20]) {
                                Constant.commandInquireStatus -> {//查询
                                    // The success lambda receives the "dataresult" string; it is
                                    // uploaded to the manager even when no query callback is
                                    // registered.
                                    getEncryptBikeStatusResult(decrypt, {
                                        statusQuerySuccessCallback?.let { callback ->
                                            CallbackHelper.invokeSuccess(
                                                callback,
                                                "0",
                                                it
                                            )
                                        }
                                        manager.uploadBleIndicateData(it)
                                    }, { code, msg ->
                                        statusQueryFailedCallback?.invoke(
                                            code,
                                            msg
                                        )
                                    })
                                }
                                else -> {
                                }
                            }
                        }
                        //控制指令结果
                        Constant.command -> {
                            getEncryptCommandResult(decrypt)
                        }
                        else -> onApplicationData(decrypt)
                    }
                } catch (e: Exception) {
                    // Every exception, including one from mapSecret!! before negotiation has
                    // finished, is logged here and the frame is dropped.
                    Utils.log("解析发生错误", e.message)
                }
            }
        }
    }

    /**
     * 检查第一包的车机响应数据。
     * 此方法处理从车机发来的、携带随机数(RNDBike)的第一个包，并用它来生成本次会话的安全密钥。
     * @param data 从车机发来的原始数据(frame)
     */
    private fun check(data: ByteArray) {
        try {
            // 1. 解析蓝牙链路加密的随机数(RNDBike)
            // 使用共享密钥keyBluetooth前16字节来解析车机发来的数据，提取出车机端的随机数RNDBike。
            RNDBike = adbBle.getRNDBike(
                data,
                Utils.subByteArray(
                    keyBluetooth?.toByteArray(),
                    0,
                    16
                )
            )
            // When RNDBike cannot be read, mapSecret keeps its earlier value and no confirmation
            // is sent.
            if (RNDBike == null) {
                Utils.log("connectFail", "check: 车辆端随机数解析失败")
                return
            }
            // 2. 生成PRF密钥
            // 调用伪随机函数PRF，使用预共享密钥(PSK)、手机端随机数(RNDPhone)和车机端随机数(RNDBike)生成会话密钥。
            val map = EncryptUtils.prf(keyBluetooth?.toByteArray(), RNDPhone, RNDBike)
            // The assignment happens before the null test, so a null prf result clears any earlier
            // keys and later queries fail with BLUETOOTH_DISCONNECT.
            mapSecret = map
            if (map != null) {
                // 3. 构建确认应用层数据
                val getCheckRNDbike =
                    adbBle.getCheckRNDbike(data, map["WriteKeyBike"], map["IVBike"])
                // 4. 封装确认包并发送
                // 此确认包已被手机会话密钥加密，并包含HMAC校验证。
                val checkSendData = adbBle.check(
                    getCheckRNDbike,
                    map["WriteKeyPhone"], map["IVPhone"], map["HMACKeyPhone"]
                )
                // 发送校验包给车机，完成密钥协商。
                write(
                    checkSendData,
                    {},
                    { _, _ ->

                    })
            }
        } catch (e: Exception) {
            Utils.log(
                "connectFail",
                "车辆端随机数解析异常: ${e.message}"
            )
        }
    }

    /** Replies of message types this generation does not handle itself. */
    protected open fun onApplicationData(decrypt: ByteArray) {}

    /**
     * Expects JSON with "result" and "dataresult"; success fires only when result equals
     * "success", otherwise failed gets code "10". A missing key throws JSONException, which is
     * only printed, so neither callback fires.
     */
    private fun getEncryptBikeStatusResult(
        data: ByteArray,
        success: (String) -> Unit,
        failed: (String, String) -> Unit
    ) {
        val dataState = adbBle.getEncryptBikeStatusResult(data)
        try {
            val jsonObject = JSONObject(dataState)
            if (!TextUtils.isEmpty(
                    jsonObject.getString("result")
                )
            ) {
                // The value is discarded, but getString throws if the key is missing, so this
                // happens before any callback is invoked.
                jsonObject.getString("dataresult")
                if (jsonObject.getString("result") == "success") {
                    success(jsonObject.getString("dataresult"))
                    Utils.log(
                        TAG,
                        "查询SUCCESS         : " + jsonObject.getString("dataresult")
                    )
                } else {
                    failed("10", jsonObject.getString("dataresult"))
                    Utils.log(
                        TAG,
                        "查询ERROR         : " + jsonObject.getString("dataresult")
                    )
                }
            } else {
                failed("10", jsonObject.getString("dataresult"))
                Utils.log(
                    TAG,
                    "查询失败         : " + jsonObject.getString("dataresult")
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun getEncryptCommandResult(data: ByteArray) {
        // 1. 调用 AdbBle 解析
        // adbBle.getEncryptCommandResult 方法返回一个携带结果的JSON字符串。
        val encryptCommandResult = adbBle.getEncryptCommandResult(data)
        // 2. 解析返回的JSON结果
        try {
            val jsonObject = JSONObject(encryptCommandResult)
            if (!TextUtils.isEmpty(
                    jsonObject.getString("result")
                )
            ) {
                // A reply without a "command" field maps to -100, which matches no stored callback
                // and so completes nothing.
                val commandId = jsonObject.optInt("command", -100)
                if (jsonObject.getString("result") == "success") {
                    Utils.log(TAG, "控制SUCCESS         : " + jsonObject.getString("dataresult"))
                    mCommandSuccessCallbackMap[commandId]?.let {
                        CallbackHelper.invokeSuccess(
                            it,
                            "0",
                            jsonObject.getString("dataresult")
                        )
                        // Both maps are cleared for either outcome, so a single reply completes
                        // its command only once.
                        mCommandSuccessCallbackMap.remove(commandId)
                        mCommandFailedCallbackMap.remove(commandId)
                    }
                } else {
                    Utils.log(TAG, "控制ERROR         : " + jsonObject.getString("dataresult"))
                    mCommandFailedCallbackMap[commandId]?.let {
                        // Failure is reported as ErrorStatus.ERROR; the vehicle's "dataresult"
                        // text is only logged.
                        CallbackHelper.invokeFailed(it, ErrorStatus.ERROR)
                        mCommandSuccessCallbackMap.remove(commandId)
                        mCommandFailedCallbackMap.remove(commandId)
                    }
                }
            } else {
                Utils.log(TAG, "控制失败")
            }
        } catch (e: JSONException) {
            Utils.log(TAG, "控制异常")
            e.printStackTrace()
        }
    }

    protected fun write(
        data: ByteArray,
        success: (Map<String, Any?>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        // FastBle write with split set to false, so the data is sent as one write through the
        // manager's service and characteristic UUIDs.
        BleManager.getInstance().write(
            bleDevice,
            manager.writeServiceUUid,
            manager.writeUUid,
            data,
            false,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    Utils.log(TAG, "onWriteSuccess: " + Utils.bytes2HexString(justWrite))
                    val bikeMsg = Utils.bytes2HexString(Utils.subByteArray(justWrite, 0, 9))
                    Utils.log(TAG, "onWriteSuccess123: $bikeMsg")
                    // When the first nine bytes of the written packet equal this fixed value, the
                    // manager is told the link is CONNECTED.
                    if (bikeMsg == "25250100010101008E") {
                        manager.uploadBleStatus(BleStatus.CONNECTED)
                    }
                    // The counter advances for every successful write, including handshake
                    // packets, before the success callback runs.
                    ivPhoneNumberAdd()
                    CallbackHelper.invokeSuccess(success)
                }

                override fun onWriteFailure(exception: BleException) {
                    Utils.log(TAG, "onWriteFailure: $exception")
                    // Write failures are reported as IO_EXCEPTION, and ivPhoneNumber does not
                    // advance.
                    CallbackHelper.invokeFailed(failed, ErrorStatus.IO_EXCEPTION)
                }
            })
    }

    /**
     * Wraps from Int.MAX_VALUE to 0 instead of overflowing to a negative value.
     */
    private fun ivPhoneNumberAdd() {
        if (ivPhoneNumber < Int.MAX_VALUE) {
            ivPhoneNumber++
        } else {
            ivPhoneNumber = 0
        }
    }

    /**
     * Each call returns 28 new bytes from a new SecureRandom.
     */
    private fun newPhoneNonce(): ByteArray {
        val nonce = ByteArray(28)
        SecureRandom().nextBytes(nonce)
        return nonce
    }

    protected fun serialNumberAdd() {
        if (serialNumber < Short.MAX_VALUE) {
            serialNumber++
        } else {
            serialNumber = 1
        }
    }
}
