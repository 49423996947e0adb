// Stand-in for the Flutter engine's messenger, in one process: routes the calls that whoever plays
// Dart delivers to the handler set on that channel, and hands native invokeMethod calls to that player.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InProcessMessenger implements BinaryMessenger {
    /** Whoever plays the Dart side: it sees every native call and may answer its callback. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final DartSide dart;

    public InProcessMessenger(DartSide dart) {
        this.dart = dart;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments, MethodChannel.Result callback) {
        dart.onInvoke(channel, method, arguments, callback);
    }

    /** Delivers a call from Dart; a channel with no handler answers notImplemented. */
    public void deliver(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
