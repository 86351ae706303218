// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the DartExecutor and the attached plug-ins. */
public class FlutterEngine {
    private final Context applicationContext;
    private final DartExecutor dartExecutor;
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        this.applicationContext = context.getApplicationContext();
        this.dartExecutor = new DartExecutor();
        this.plugins = new Plugins();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plug-in and forgets them. */
    public void destroy() {
        plugins.detachAll();
    }

    /** Attaches plug-ins on add; a second plug-in of the same class is ignored. */
    private final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> byClass =
                new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor);

        @Override
        public void add(FlutterPlugin plugin) {
            if (byClass.containsKey(plugin.getClass())) {
                return;
            }
            byClass.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        void detachAll() {
            List<FlutterPlugin> attached = new ArrayList<>(byClass.values());
            byClass.clear();
            for (FlutterPlugin plugin : attached) {
                plugin.onDetachedFromEngine(binding);
            }
        }
    }
}
