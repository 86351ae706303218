// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.plugin.common;

/** The in-process channel hub that method and event channels register with. */
public interface BinaryMessenger {
    /** Sets the method call handler for a channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets the stream handler for a channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a method call from native code to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
