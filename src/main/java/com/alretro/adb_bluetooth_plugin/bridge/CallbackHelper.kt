/*
 * Builds the bridge's callback payloads: success gets a map with "status" (default "0") and
 * "message" (default "ok"), and failure gets the ErrorStatus ordinal as its code and its
 * toString() as its text.
 */
package com.alretro.adb_bluetooth_plugin.bridge

class CallbackHelper {

    companion object {
        fun invokeSuccess(success: (Map<String, Any>) -> Unit, status: String = "0", msg: Any = "ok") {
            val map = mutableMapOf<String, Any>()
            map["status"] = status
            map["message"] = msg
            success.invoke(map)
        }

        fun invokeFailed(failed: (String, String) -> Unit, status: ErrorStatus) {
            failed.invoke(status.ordinal.toString(), status.toString())
        }
    }
}
