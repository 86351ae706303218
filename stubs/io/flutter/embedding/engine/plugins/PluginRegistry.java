// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.embedding.engine.plugins;

/** The plug-ins attached to an engine. */
public interface PluginRegistry {
    /**
     * Flutter's registry also has get, has and remove.
     */
    void add(FlutterPlugin plugin);
}
