/*
 * Stand-in for the Flutter engine's ActivityPluginBinding (the engine cannot be had here).
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Only getActivity here; Flutter's binding also registers activity-result and permission
 * listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
