// Stand-in for the Flutter embedding's plugin API: only what the plugins here call and what a host
// needs to drive them. No Flutter engine is served to these builds.
package io.flutter.embedding.engine.plugins.activity;

/**
 * A plugin that the host attaches to its activity.
 */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
