// Stand-in for the Flutter embedding's plugin API: only what the plugins here call and what a host
// needs to drive them. No Flutter engine is served to these builds.
package io.flutter.plugin.common;

/**
 * The link between the channels of a plugin and Dart: channels register their handlers here and
 * send their calls to Dart through it.
 */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void send(String channel, MethodCall call);
}
