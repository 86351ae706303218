package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plug-ins on an engine. */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.alretro.adb_bluetooth_plugin.AdbBluetoothPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin adb_bluetooth_plugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alretro.ali_mqtt_plugin.AliMqttPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ali_mqtt_plugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.geocode_search_plugin.GeocodeSearchPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin geocode_search_plugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.renbenix.plugin.screen_status.ScreenStatusPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin screen_status", e);
        }
    }
}
