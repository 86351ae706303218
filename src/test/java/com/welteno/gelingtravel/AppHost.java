/*
 * Drives the app from the Flutter side inside Robolectric. boot starts the VehicleCloud and map
 * web-service servers once per JVM, prepares permissions, Bluetooth and location, builds
 * MainActivity, and hooks its Dart executor so that each call into Dart and each event on the
 * listed channels is printed. run then handles one text line at a time, either changing the
 * emulated phone or sending a method call, and each outcome is appended to out, which tests search
 * afterwards. boot must come before run, because run depends on the app and dart fields that boot
 * sets.
 */
package com.welteno.gelingtravel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.amap.AmapWebService;
import standin.cloud.VehicleCloud;
import standin.scooter.ScooterModule;

/**
 * The Dart side, for trying the app: boots AimaApplication and MainActivity as a phone has them
 * (Bluetooth and location on, screen on), listens on every event channel, then runs the lines of
 * the file named by -Dcalls. Each line is `<channel> <method> [JSON arguments]` or a host line:
 * `wait <ms>`, `bluetooth on|off`, `location on|off`, `screen on|off`,
 * `scooter <MAC> <adbKey> <glUserHex>` (a stand-in module in range), `leave <MAC>`,
 * `file <path> <bytes>` (a firmware file of random bytes), `setting <name> <value>`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Only these channels get a listener during boot, so events on any other channel are not
     * printed.
     */
    private static final String[] EVENT_CHANNELS = {"adb_bluetooth_upload", "ali_mqtt_upload", "geocode_search_plugin_stream"};
    /**
     * Static, so the servers start once per JVM and every later boot reuses them, including a
     * second AppHost booted inside the same test.
     */
    private static VehicleCloud cloud;
    private static AmapWebService amap;

    /**
     * Every printed line in order. It is only ever appended to, and tests read it after running
     * their lines.
     */
    public final List<String> out = new ArrayList<>();
    private Application app;
    private DartExecutor dart;

    @Test
    public void main() throws Exception {
        // Keeps a -Dvehicle.cloud.port given on the command line and otherwise sets 18080. boot
        // then finds a fixed port, rather than 0 for any free port, when it runs from a calls
        // file.
        System.setProperty("vehicle.cloud.port", System.getProperty("vehicle.cloud.port", "18080"));
        boot();
        // Lines run in file order; the file named by -Dcalls must exist, or readAllLines throws
        // before anything runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            run(line);
        }
    }

    /**
     * Boots the app; the vehicle cloud stand-in listens on -Dvehicle.cloud.port (any free port in tests, 18080 for a
     * calls file), and the AMap web-service stand-in on a free port that the JVM's HTTP proxy settings point at.
     */
    public AppHost boot() throws IOException {
        // A null cloud means this is the first boot in the JVM. Later boots skip both server
        // starts and the proxy settings.
        if (cloud == null) {
            // Integer.getInteger falls back to 0 when the property is unset, so the server takes
            // any free port.
            cloud = VehicleCloud.start(Integer.getInteger("vehicle.cloud.port", 0));
            amap = AmapWebService.start(0);
            // Plain HTTP requests that go through the JVM proxy settings are sent to the map
            // server's port instead of to their real host.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(amap.port()));
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location(true);
        // setup() takes the activity through create, start and resume, which attaches the Flutter
        // engine and its plug-ins; the engine's Dart executor then carries every call and event.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Each call from the app into Dart prints as "call <channel> <method> <arguments>", which
        // tests match by prefix.
        dart.setDartReceiver((channel, call) -> print("call " + channel + " " + call.method + " " + show(call.arguments)));
        for (String channel : EVENT_CHANNELS) {
            // Listens with null arguments. Each sink callback prints one line tagged with its
            // channel, for success, error or end of stream.
            dart.listen(channel, null, new EventChannel.EventSink() {
                public void success(Object event) { print("event " + channel + " " + show(event)); }
                public void error(String code, String message, Object details) { print("event " + channel + " error " + code + " " + message); }
                public void endOfStream() { print("event " + channel + " end"); }
            });
        }
        return this;
    }

    public String cloudUrl() {
        return cloud.url();
    }

    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // A limit of 3 keeps the JSON arguments whole even when they contain spaces. For example,
        // a line ending in {"keywords":"charging station"} still gives the channel, the method and
        // the complete JSON.
        String[] words = line.split("\\s+", 3);
        // on is true only when the second word is exactly "on"; any other word, or no second word,
        // means off.
        boolean on = words.length > 1 && words[1].equals("on");
        switch (words[0]) {
            case "wait":
                // Waits in real time, idling the main looper in 10 ms slices so that background
                // threads can finish and their posts run. The final idle runs whatever they posted
                // last.
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                    Thread.sleep(10);
                }
                ShadowLooper.idleMainLooper();
                break;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                // The adapter state is changed first and then STATE_CHANGED is broadcast with the
                // matching extra. Idling the main looper delivers the broadcast before the next
                // line runs.
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "location":
                location(on);
                break;
            case "screen":
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
                break;
            case "scooter":
                // words[2] holds "<adbKey> <glUserHex>" and is split again here.
                String[] module = words[2].split("\\s+");
                ScooterModule.place(words[1], module[0], module[1]);
                break;
            case "leave":
                ScooterModule.leave(words[1]);
                break;
            case "file":
                // The Random is seeded with the length, so a given size always writes the same
                // bytes and runs can be repeated.
                byte[] image = new byte[Integer.parseInt(words[2])];
                new Random(image.length).nextBytes(image);
                try (FileOutputStream file = new FileOutputStream(words[1])) {
                    file.write(image);
                }
                break;
            case "setting":
                // Sets only a JVM system property, which reaches the app wherever it reads System
                // properties.
                System.setProperty(words[1], words[2]);
                break;
            default:
                // Any other first word is taken as a channel name. JSON arguments become Maps and
                // Lists through map, and a line with only a channel and a method sends null
                // arguments.
                call(words[0], words[1], words.length > 2 ? map(new JSONObject(words[2])) : null);
        }
        // After every line, activities the app started are drained and each is printed by its
        // action, for example "started android.settings.LOCATION_SOURCE_SETTINGS".
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("started " + started.getAction());
        }
    }

    /**
     * The Result prints a "reply" line for success, error or notImplemented. An exception thrown
     * while sending is printed as "throws" rather than ending the run.
     */
    private void call(String channel, String method, Object arguments) {
        String prefix = "reply " + channel + " " + method + " ";
        try {
            dart.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) { print(prefix + "success " + show(result)); }
                public void error(String code, String message, Object details) { print(prefix + "error " + code + " " + message); }
                public void notImplemented() { print(prefix + "notImplemented"); }
            });
        } catch (RuntimeException e) {
            print(prefix + "throws " + e);
        }
        // Idling runs any main-thread work the handler posted, so replies given that way appear
        // before run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both the LocationManager flags and the secure LOCATION_MODE setting, so code that
     * checks either one sees the same state.
     */
    private void location(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Synchronized because sinks and results can print from threads other than the test thread.
     */
    private synchronized void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /**
     * Maps and Lists print as JSON text; anything else goes through String.valueOf, so a null
     * prints as "null".
     */
    private static String show(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        return value instanceof List ? new JSONArray((List<?>) value).toString() : String.valueOf(value);
    }

    /**
     * Recursively turns parsed JSON into HashMap, ArrayList and plain values for the method codec,
     * with JSONObject.NULL becoming null. For example, {"a":[1,null]} becomes a map from "a" to
     * the list [1, null].
     */
    private static Object map(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, map(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(map(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
