package io.flutter.plugin.common;

/** Stand-in for the Flutter embedding's plugin registry: its permission result listener. */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int code, String[] permissions, int[] results);
    }
}
