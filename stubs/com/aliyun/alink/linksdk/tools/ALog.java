// Stand-in written for this project: replaces the Aliyun IoT LinkKit SDK
// (logging, forwarded to android.util.Log).
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

public final class ALog {
    private ALog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
