// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the channel handlers by channel name. The host side (send, listen) is what a
 * test driver standing in for Dart calls.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartReceiver dartReceiver;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Hands a native-to-Dart call to the Dart receiver; dropped when none is set. */
    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        DartReceiver receiver = dartReceiver;
        if (receiver != null) {
            receiver.onMethodCall(channel, new MethodCall(method, arguments));
        }
    }

    /**
     * Delivers a call from Dart to the channel's handler. With no handler the reply is
     * notImplemented. Only the first reply passes through; a later one throws
     * IllegalStateException. Exceptions from the handler propagate to the caller.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        // Flutter's MethodChannel turns a RuntimeException from the handler into an error reply,
        // but here it reaches the caller.
        handler.onMethodCall(call, new SingleReply(reply));
    }

    /** Calls the stream handler's onListen; returns false when the channel has none. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    /** Sets the receiver of native-to-Dart calls; null drops them. */
    public void setDartReceiver(DartReceiver receiver) {
        this.dartReceiver = receiver;
    }

    /** The Dart side's receiver of calls made from native code. */
    public interface DartReceiver {
        void onMethodCall(String channel, MethodCall call);
    }

    /** Passes the first reply on and rejects any later one. */
    private static final class SingleReply implements MethodChannel.Result {
        private final MethodChannel.Result delegate;
        private boolean done;

        SingleReply(MethodChannel.Result delegate) {
            this.delegate = delegate;
        }

        private synchronized void markDone() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public void success(Object result) {
            markDone();
            delegate.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            markDone();
            delegate.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            markDone();
            delegate.notImplemented();
        }
    }
}
