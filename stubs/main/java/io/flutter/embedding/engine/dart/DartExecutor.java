// Stand-in for the Flutter embedding's plugin API: only what the plugins here call and what a host
// needs to drive them. No Flutter engine is served to these builds.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart side of the engine: the host calls plugin methods and listens to event channels
 * through it, and what the plugins send to Dart reaches the host's DartListener.
 */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final DartListener dart;

    public DartExecutor(DartListener dart) {
        this.dart = dart;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        dart.onMethodCall(channel, call.method, call.arguments);
    }

    /**
     * A call from Dart. With no handler on the channel the method is not implemented; a handler
     * that throws answers with an error, as the engine does.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.toString(), null);
        }
    }

    /**
     * Dart starts listening to an event channel; its events reach the DartListener.
     */
    public boolean listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, event -> dart.onEvent(channel, event));
        }
        return handler != null;
    }

    public interface DartListener {
        void onMethodCall(String channel, String method, Object arguments);

        void onEvent(String channel, Object event);
    }
}
