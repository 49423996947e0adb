// Stand-in for the Flutter Android embedding: the codec type of platform view arguments.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
