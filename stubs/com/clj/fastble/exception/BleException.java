// Stand-in for the FastBle library, written for this project: only what the app uses.
package com.clj.fastble.exception;

/** Describes why a Bluetooth LE operation failed. */
public class BleException {

    /**
     * Carries no error code, unlike FastBle's BleException.
     */
    private final String description;

    private BleException(String description) {
        this.description = description;
    }

    public static BleException timeout() {
        return new BleException("no answer within the time limit");
    }

    public static BleException gatt(int status) {
        return new BleException("the GATT layer answered with status " + status);
    }

    public static BleException other(String description) {
        return new BleException(description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException: " + description;
    }
}
