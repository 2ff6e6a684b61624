// Stand-in for the Flutter engine: messages are not encoded here, so the codec has no members.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
