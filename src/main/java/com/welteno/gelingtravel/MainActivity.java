/*
 * Flutter host activity that adds nothing to FlutterActivity.
 */
package com.welteno.gelingtravel;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
