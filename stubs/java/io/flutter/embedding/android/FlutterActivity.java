package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter embedding's activity: it makes the engine when created, hands it to
 * configureFlutterEngine, and to cleanUpFlutterEngine when destroyed.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
