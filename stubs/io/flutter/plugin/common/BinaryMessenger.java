// Stand-in for the Flutter engine's BinaryMessenger. It keeps what each channel name registers,
// so that the engine's side can call a channel's handler with its own Result, open and cancel a
// channel's stream with its own EventSink, and receive each invokeMethod the plugin sends.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The engine's BinaryMessenger is an interface that sends encoded bytes; this class hands
 * MethodCall objects and handlers straight across, with no codec.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
  private final BiConsumer<String, MethodCall> engine;

  /** engine receives the channel name and the call of each invokeMethod. */
  public BinaryMessenger(BiConsumer<String, MethodCall> engine) {
    this.engine = engine;
  }

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  void invokeMethod(String channel, MethodCall call) {
    engine.accept(channel, call);
  }

  /** The engine's side: hands a call to the handler that channel registered. */
  public void call(String channel, MethodCall call, MethodChannel.Result result) {
    handlers.get(channel).onMethodCall(call, result);
  }

  /** The engine's side: opens the stream of channel with sink. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    streamHandlers.get(channel).onListen(arguments, sink);
  }

  /** The engine's side: cancels the stream of channel. */
  public void cancel(String channel, Object arguments) {
    streamHandlers.get(channel).onCancel(arguments);
  }
}
