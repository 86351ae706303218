package com.renbenix.plugin.screen_status

import android.content.Context
import android.os.PowerManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ScreenStatusPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    var context: Context? = null
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "screen_status")
        channel.setMethodCallHandler(this)
        // The application context, not an Activity, so it stays valid for the whole engine
        // lifetime. It stays null until attach runs.
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getStatus") {
            context?.let {
                val pm = it.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The reply is the text "true" or "false", not a boolean, so the Dart side must
                // compare strings.
                result.success(pm.isInteractive.toString());
            }?: run {
                // With no context yet, the call reports notImplemented rather than an error.
                result.notImplemented()
            }
        } else {
            result.notImplemented()
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
