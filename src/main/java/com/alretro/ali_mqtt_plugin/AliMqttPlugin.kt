/*
 * Bridges Flutter to the LinkKit MQTT client singleton. Calls on the "ali_mqtt_plugin" method
 * channel are routed by name to setup, publish, subscribe, unsubscribe or destroy. Each call is
 * answered once, from the LinkKit callback, with a status map. setup deinits and re-initializes
 * LinkKit with the device credentials, and the other calls act on that same singleton. The
 * "ali_mqtt_upload" event channel streams connection-state changes and incoming messages through
 * one push listener, kept in the shared listener field.
 */
package com.alretro.ali_mqtt_plugin

import android.content.Context

import com.aliyun.alink.dm.api.DeviceInfo
import com.aliyun.alink.linkkit.api.ILinkKitConnectListener
import com.aliyun.alink.linkkit.api.IoTMqttClientConfig
import com.aliyun.alink.linkkit.api.LinkKit
import com.aliyun.alink.linkkit.api.LinkKitInitParams
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest
import com.aliyun.alink.linksdk.cmp.core.base.AMessage
import com.aliyun.alink.linksdk.cmp.core.base.ARequest
import com.aliyun.alink.linksdk.cmp.core.base.AResponse
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectUnscribeListener
import com.aliyun.alink.linksdk.tools.AError
import com.aliyun.alink.linksdk.tools.ALog

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AliMqttPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  val TAG = "AliMqttPlugin"

  /**
   * Held as a field so that detach can clear its stream handler.
   */
  private lateinit var statusChannel: EventChannel

  /**
   * Application context from the engine binding, passed to LinkKit.init. It is null after detach.
   */
  var context: Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ali_mqtt_plugin")
    channel.setMethodCallHandler(this)

    statusChannel = EventChannel(flutterPluginBinding.binaryMessenger, "ali_mqtt_upload")
    statusChannel.setStreamHandler(object : StreamHandler {
      // Each new Dart subscription builds a fresh listener bound to this sink. A null sink
      // registers nothing.
      override fun onListen(arguments: Any?, events: EventSink?) {

        events?.let {
          registerOnNotifyListener(it)
        }
      }

      // Stops pushes by unregistering the current listener from LinkKit. If no listener was ever
      // created, nothing happens.
      override fun onCancel(arguments: Any?) {
        listener?.let {
          LinkKit.getInstance().unRegisterOnPushListener(it)
        }
      }
    })
  }

  /**
   * Every call, destroy included, must carry a map argument: the !! throws on null arguments
   * before the method name is checked.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    val params = call.arguments<HashMap<String, Any>>()!!

    when(call.method){
      "publish" -> publish(params, result)
      "setup" -> setup(params, result)
      "subscribe" -> subscribe(params, result)
      "unsubscribe" -> unsubscribe(params, result)
      "destroy" -> destroy(result)
      else -> callbackNotSupport(result)

    }
  }

  /**
   * All three reply helpers use result.success with a {status, message} map: "0"/"success",
   * "1"/error text, or "2"/"notSupport". Dart must therefore inspect status, because result.error
   * is not used anywhere here.
   */
  fun callbackSuccess(result: Result) {
    val resultMap: MutableMap<String, String> = mutableMapOf()
    resultMap["status"] = "0"
    resultMap["message"] = "success"
    result.success(resultMap)
  }

  fun callbackFailed(result: Result, msg: String) {
    val resultMap: MutableMap<String, String> = mutableMapOf()
    resultMap["status"] = "1"
    resultMap["message"] = msg
    result.success(resultMap)
  }
  fun callbackNotSupport(result: Result){
    val resultMap: MutableMap<String, String> = mutableMapOf()
    resultMap["status"] = "2"
    resultMap["message"] = "notSupport"
    result.success(resultMap)
  }

  /**
   * Each credential must arrive as a non-null String, or the cast throws. The same three values go
   * into both DeviceInfo and the MQTT client config.
   */
  fun setup(params: HashMap<String, Any>, result: Result){

    val productKey = params["productKey"] as String
    val deviceName = params["deviceName"] as String
    val deviceSecret = params["deviceSecret"] as String
    val deviceInfo = DeviceInfo()
    deviceInfo.productKey = productKey
    deviceInfo.deviceName = deviceName
    deviceInfo.deviceSecret = deviceSecret
    val initParams = LinkKitInitParams()

    val mqttClientConfig = IoTMqttClientConfig()
    mqttClientConfig.productKey = productKey
    mqttClientConfig.deviceName = deviceName
    mqttClientConfig.deviceSecret = deviceSecret
    mqttClientConfig.receiveOfflineMsg = false

    initParams.mqttClientConfig = mqttClientConfig
    initParams.deviceInfo = deviceInfo


    // Deinit first, so that a repeated setup re-initializes the singleton with the new
    // credentials.
    LinkKit.getInstance().deinit()
    LinkKit.getInstance()
      .init(
        context,
        initParams,
        object : ILinkKitConnectListener {
          // The Dart setup future stays pending until LinkKit reports through onError or
          // onInitDone. A null error message falls back to a fixed text.
          override fun onError(aError: AError?) {
            ALog.i(TAG, "onError result=" + aError + "  msg : " + aError?.msg)
            callbackFailed(result, aError?.msg ?: "未知错误")
          }

          override fun onInitDone(aError: Any?) {
            ALog.e(TAG, "onInitDone a error = $aError")
            callbackSuccess(result)

            // A destroy unregisters the push listener, so the next setup registers it again; when Dart
            // listens later, registerOnNotifyListener registers the new one.
            listener?.let {
              LinkKit.getInstance().registerOnPushListener(it)
            }
          }
        })
  }

  /**
   * The push listener is unregistered before deinit. Any exception becomes a status "1" reply
   * instead of reaching the channel. Detach does not deinit LinkKit; only this call does.
   */
  fun destroy(result: Result){
    try {
      LinkKit.getInstance().unRegisterOnPushListener(listener)
      LinkKit.getInstance().deinit()
      callbackSuccess(result)
    }catch (e: Exception){
      callbackFailed(result, "destroy exception")
    }
  }



  /**
   * Uses the same request type as subscribe; isSubscribe set to false marks it as an unsubscribe.
   */
  fun unsubscribe(params: HashMap<String, Any>, result: Result) {
    val topic = params["topic"] as String
    val unSubscribeRequest = MqttSubscribeRequest()
    unSubscribeRequest.topic = topic
    unSubscribeRequest.isSubscribe = false
    LinkKit.getInstance().unsubscribe(unSubscribeRequest, object : IConnectUnscribeListener {
      override fun onSuccess() {
        ALog.d(TAG, "onSuccess ")
        callbackSuccess(result)
      }

      override fun onFailure(aError: AError) {
        ALog.d(TAG, "onFailure " + "" + aError.code + aError.msg)
        callbackFailed(result, aError.msg)
      }
    })
  }

  /**
   * The reply only confirms the subscription. Messages on the topic arrive later through onNotify
   * on the event channel.
   */
  fun subscribe(params:HashMap<String, Any>, result: Result) {
    val topic:String = params["topic"] as String
    val mqttSubscribeRequest = MqttSubscribeRequest()
    mqttSubscribeRequest.topic = topic
    mqttSubscribeRequest.isSubscribe = true
    LinkKit.getInstance()
      .subscribe(mqttSubscribeRequest, object : IConnectSubscribeListener {
        override fun onSuccess() {
          ALog.d(TAG, "onSuccess ")
          callbackSuccess(result)
        }

        override fun onFailure(aError: AError) {
          ALog.d(TAG, "onFailure " + "" + aError.code + aError.msg)
          callbackFailed(result, aError.msg)
        }
      })
  }

  /**
   * iQos must arrive as an Int. The standard Flutter codec sends a Dart int as Int only when it
   * fits in 32 bits, so a larger value fails the cast.
   */
  fun publish(
    params: HashMap<String, Any>,
    result: Result
  ) {
    val topic:String = params["topic"] as String
    val content:String = params["content"] as String
    val iQos:Int = params["iQos"] as Int
    //向topic发布消息
    val sendMessageRequest = MqttPublishRequest()
    sendMessageRequest.topic = topic
    sendMessageRequest.qos = iQos
    sendMessageRequest.payloadObj = content
    LinkKit.getInstance().publish(sendMessageRequest, object : IConnectSendListener {
      override fun onResponse(aRequest: ARequest?, aResponse: AResponse?) {
        // Success is reported whatever the response holds, even when the response is null.
        ALog.d(TAG, "onResponse " + if (aResponse == null) "" else aResponse.data)

        callbackSuccess(result)
      }

      override fun onFailure(
        aRequest: ARequest?,
        aError: AError?
      ) {
        ALog.d(TAG, "onFailure " + if (aError == null) "" else "" + aError.code + aError.msg)
        callbackFailed(result, aError?.msg ?: "未知错误")
      }
    })
  }


  /**
   * Handlers are unbound and the listener is unregistered, but the LinkKit connection itself is
   * left initialized.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = null
    channel.setMethodCallHandler(null)
    statusChannel.setStreamHandler(null)
    listener?.let {
      LinkKit.getInstance().unRegisterOnPushListener(it)
    }
  }

  /**
   * Shared by onListen, onCancel, setup's onInitDone, destroy and detach. It stays null until Dart
   * first listens.
   */
  var listener: IConnectNotifyListener? = null
  fun registerOnNotifyListener(events: EventSink) {

    // Each onListen replaces the stored listener and registers it with LinkKit at once, so events
    // reach Dart also when setup finished before Dart listened. A listener registered earlier with
    // LinkKit is not removed, so both can keep firing.
    listener = object : IConnectNotifyListener {
      // Emits {type: 0, onConnectStateChange: {connectId, state}}, leaving out any null field.
      // state is the enum ordinal, so Dart must map numbers to ConnectState's declaration order.
      override fun onConnectStateChange(connectId: String?, state: ConnectState?) {
        //map的 key字段为type,value为0为连接状态信息 为1时为payload消息
        val eventInfo: MutableMap<String, Any> = mutableMapOf()
        val params : MutableMap<String, Any> = mutableMapOf()
        eventInfo["type"] = 0
        eventInfo["onConnectStateChange"] = params

        connectId?.let {
          params["connectId"] = it
        }
        state?.let {
          params["state"] = it.ordinal
        }

        events.success(eventInfo)
      }

      // Returning true lets every topic reach onNotify.
      override fun shouldHandle(connectId: String?, topic: String?): Boolean {
        return true
      }

      // Emits {type: 1, onNotify: {connectId, topic, data}}, leaving out any null field.
      override fun onNotify(connectId: String?, topic: String?, aMessage: AMessage?) {

        val eventInfo: MutableMap<String, Any> = mutableMapOf()
        val params : MutableMap<String, Any> = mutableMapOf()
        eventInfo["type"] = 1
        eventInfo["onNotify"] = params
        connectId?.let {
          params["connectId"] = it
        }
        topic?.let {
          params["topic"] = it
        }
        // The payload must be a ByteArray, or the cast throws. Kotlin's String(ByteArray) decodes
        // it as UTF-8, so a binary payload may arrive garbled.
        aMessage?.let { msg ->

          msg.data?.let {  byteArray ->
            val str = String(byteArray as ByteArray)
            params["data"] = str
          }

        }

        events.success(eventInfo)
      }
    }
    LinkKit.getInstance().registerOnPushListener(listener)
  }
}
