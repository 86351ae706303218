package com.alretro.adb_bluetooth_plugin

import android.app.Application
import android.os.Build

import com.alretro.adb_bluetooth_plugin.bridge.DataWrapper
import com.alretro.adb_bluetooth_plugin.bridge.PluginBridge

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

 class AdbBluetoothPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var statusChannel: EventChannel
    private lateinit var pluginBridge: PluginBridge;

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "adb_bluetooth_plugin")
        channel.setMethodCallHandler(this)
        pluginBridge = PluginBridge()
        (flutterPluginBinding.applicationContext as Application?)?.apply {
            pluginBridge.init(this)
        }
        //将蓝牙状态返回给flutter层
        statusChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "adb_bluetooth_upload");
        // Status events reach Flutter only after a Dart listener subscribes. Each onListen
        // replaces the bridge listener with one bound to the new sink; onCancel drops it.
        statusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                //初始化蓝牙回调
                events?.let { eventSink ->
                    pluginBridge.setBleStatusListener {
                        eventSink.success(it)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
                pluginBridge.setBleStatusListener {}
            }
        })

    }

    override fun onMethodCall(call: MethodCall, result:MethodChannel.Result) {

        // Answered here without the bridge, and its arguments are never read.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            val method: String = call.method
            // Every other method must send a map of arguments; a call with none throws here before
            // the bridge is reached.
            val params: HashMap<String, Any> = call.arguments()!!
            // A false return from dispatch means the method name is unknown, and the call is then
            // answered with notImplemented.
            if (!pluginBridge.dispatch(
                    method,
                    DataWrapper(params),
                    {
                        // A Flutter Result accepts only one reply. A second reply throws, so this
                        // catch keeps a repeated callback from crashing the plugin.
                        try {
                            result.success(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    },
                    { code: String, message: String ->
                        try {
                            result.error(code, message, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
            ) {
                try {
                    result.notImplemented()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
