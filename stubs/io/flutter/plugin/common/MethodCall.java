// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.plugin.common;

import java.util.Map;

/** A method call: a method name and its arguments, passed as-is (no codec). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Returns the arguments, cast to the type the caller expects (unchecked). */
    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /**
     * Returns the value under key when the arguments are a Map, null when there are no
     * arguments; throws ClassCastException when the arguments are not a Map.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter, a JSONObject argument throws here; Flutter reads it with opt.
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException(
                "arguments are not a Map: " + arguments.getClass().getName());
    }
}
