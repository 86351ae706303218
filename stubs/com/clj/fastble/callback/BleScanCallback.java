// Stand-in for the FastBle library, written for this project: only what the app uses.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Called for every scan result that passes the rule, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Called once per device the first time it is seen in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
