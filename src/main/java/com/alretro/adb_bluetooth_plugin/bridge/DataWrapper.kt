/*
 * Reads typed values from the parameter map by converting each stored value through toString. The
 * default is returned only when the key is absent or maps to null.
 */
package com.alretro.adb_bluetooth_plugin.bridge

class DataWrapper(val params: HashMap<String, Any>) {

    fun getString(key: String, default: String = ""): String {
        val o = params[key]
        if (o == null)
            return default
        return o.toString()
    }

    fun getInt(key: String, default: Int = -1): Int {
        val o = params[key]
        if (o == null)
            return default
        // A present value that is not integer text, such as "1.5", throws NumberFormatException
        // instead of falling back to the default.
        return o.toString().toInt()
    }

    fun getFloat(key: String, default: Float = -1f): Float {
        val o = params[key]
        if (o == null)
            return default
        return o.toString().toFloat()
    }

    fun getDouble(key: String, default: Double = -1.0): Double {
        val o = params[key]
        if (o == null)
            return default
        return o.toString().toDouble()
    }
}
