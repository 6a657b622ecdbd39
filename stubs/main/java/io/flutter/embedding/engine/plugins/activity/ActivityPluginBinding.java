// Stand-in for the Flutter embedding's plugin API: only what the plugins here call and what a host
// needs to drive them. No Flutter engine is served to these builds.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * The host's activity, and the listeners it hands that activity's results to.
 */
public interface ActivityPluginBinding {

    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
