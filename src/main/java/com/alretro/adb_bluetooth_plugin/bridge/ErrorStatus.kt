package com.alretro.adb_bluetooth_plugin.bridge

/** Failure reasons; callers see the ordinal as the error code, so the order is fixed. */
enum class ErrorStatus {
    JSON_EXCEPTION,
    BLUETOOTH_DISABLE,
    BLUETOOTH_DISCONNECT,
    ERROR,
    INVALID_ACTION,
    IO_EXCEPTION,
}
