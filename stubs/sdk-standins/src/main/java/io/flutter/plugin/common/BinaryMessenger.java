// Stand-in for the Flutter engine: a messenger that carries method calls unencoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Delivers a call made on the plug-in side of {@code channel} to the host. */
  void send(String channel, MethodCall call);

  /** Sets (or, with null, clears) the plug-in's handler for calls the host makes on {@code channel}. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
