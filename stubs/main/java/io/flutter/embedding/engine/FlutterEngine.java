// Stand-in for the Flutter embedding's plugin API: only what the plugins here call and what a host
// needs to drive them. No Flutter engine is served to these builds.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The engine, reduced to the Dart side that its plugins talk to.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor;

    public FlutterEngine(DartExecutor.DartListener dart) {
        dartExecutor = new DartExecutor(dart);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
