/*
 * Starts the push service as soon as the application process is created, after
 * FlutterApplication's own setup.
 */
package com.welteno.gelingtravel

import com.jarvanmo.rammus.RammusPlugin

import io.flutter.app.FlutterApplication

class AimaApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        RammusPlugin.initPushService(this)
    }
}
