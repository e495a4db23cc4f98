/*
 * Stand-in for Flutter's MethodCall (see FlutterActivity): a method name and its arguments, a map
 * of named values or nothing.
 */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : ((Map<String, T>) arguments).get(key);
    }
}
