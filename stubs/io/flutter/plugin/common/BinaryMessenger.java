/*
 * Stand-in for Flutter's messenger (see FlutterActivity): it keeps each channel's handler, and
 * invokeMethod calls a method on a channel the way the Dart side would.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }
}
