// Plain stand-in for the Flutter Android embedding (in-process channels, no codec),
// written for this project.
package io.flutter.app;

import android.app.Application;

/** Application base class of a Flutter app. */
public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        // The real class also starts the Flutter loader here; there is no Flutter runtime in
        // this stand-in, so only the base setup runs.
        super.onCreate();
    }
}
