// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Creates a FlutterEngine and registers the app's plug-ins on it. */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private static final String REGISTRANT = "io.flutter.plugins.GeneratedPluginRegistrant";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        registerGeneratedPlugins(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    /** Calls GeneratedPluginRegistrant.registerWith by reflection, as the real embedding does. */
    private static void registerGeneratedPlugins(FlutterEngine engine) {
        Class<?> registrant;
        try {
            registrant = Class.forName(REGISTRANT);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "GeneratedPluginRegistrant not found; no plug-ins registered");
            return;
        }
        try {
            Method registerWith = registrant.getMethod("registerWith", FlutterEngine.class);
            registerWith.invoke(null, engine);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            Log.w(TAG, "Could not call GeneratedPluginRegistrant.registerWith", e);
        } catch (InvocationTargetException e) {
            // A failure thrown inside registerWith is unwrapped and rethrown here, so it ends
            // onCreate; the Flutter embedding instead catches it and only logs an error.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
