// Stand-in for the Flutter Android embedding: the standard codec (arguments arrive already decoded here).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
