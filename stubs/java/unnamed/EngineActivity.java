package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Flutter embedding's activity: it makes the engine when created, hands it to
 * configureFlutterEngine, and to cleanUpFlutterEngine when destroyed. The Dart side reaches the
 * app through engine.executor.messenger.
 */
public class EngineActivity extends Activity {
    public EngineHandle engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle();
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        super.onDestroy();
    }

    public void configureFlutterEngine(EngineHandle flutterEngine) {
    }

    public void cleanUpFlutterEngine(EngineHandle flutterEngine) {
    }
}
