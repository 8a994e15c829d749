/*
 * Stand-in for the Flutter engine's platform view type: a native view the engine embeds.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    void onFlutterViewAttached(View view);

    void onFlutterViewDetached();
}
