// Plain stand-in for the Rammus push-service plug-in, written for this project: it has no push
// server behind it.
package com.jarvanmo.rammus;

import android.app.Application;
import android.util.Log;

/** Push-service plug-in entry point; records the application it was started with. */
public class RammusPlugin {
    private static final String TAG = "RammusPlugin";

    private static volatile Application pushServiceApplication;

    /** No push server exists here: logs the start and keeps the application. */
    public static void initPushService(Application application) {
        pushServiceApplication = application;
        Log.i(TAG, "Push service started");
    }

    /** The application given to initPushService, or null until it is called. */
    public static Application pushServiceApplication() {
        return pushServiceApplication;
    }
}
