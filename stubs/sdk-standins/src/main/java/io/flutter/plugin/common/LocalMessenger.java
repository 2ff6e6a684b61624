// Stand-in for the Flutter engine: the host's end of the channels, in the same process.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class LocalMessenger implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> listeners = new HashMap<>();

  /** Host side: receives what the plug-in invokes on {@code channel} (its result is null). */
  public void listen(String channel, MethodChannel.MethodCallHandler listener) {
    listeners.put(channel, listener);
  }

  /** Host side: calls the plug-in's handler of {@code channel}; none answers notImplemented. */
  public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  @Override
  public void send(String channel, MethodCall call) {
    MethodChannel.MethodCallHandler listener = listeners.get(channel);
    if (listener != null) {
      listener.onMethodCall(call, null);
    }
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }
}
