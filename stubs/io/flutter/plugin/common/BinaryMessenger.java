// Stand-in for the Flutter Android embedding: what carries method calls between Dart and native code.
package io.flutter.plugin.common;

/**
 * Flutter's own messenger sends encoded ByteBuffers, not method names and arguments.
 */
public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler of Dart's calls on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a native call on a channel to the Dart side; Dart answers callback, when given. */
    void send(String channel, String method, Object arguments, MethodChannel.Result callback);
}
