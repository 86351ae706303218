// Stand-in for the FastBle library, written for this project: only what the app uses.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.bluetooth.BleBluetooth;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point: scanning, and the per-device operations, which are handed to the device's
 * {@link BleBluetooth} link. All user callbacks are posted to the main looper.
 */
@SuppressWarnings("deprecation")
public class BleManager {

    private static final String TAG = "FastBle";
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();

    /** Links by MAC address, from the start of connect() until the link ends. */
    private final Map<String, BleBluetooth> links = new ConcurrentHashMap<>();

    // State of the running scan; scanCallback is null when no scan runs. Guarded by this.
    private LeScanCallback scanCallback;
    private BluetoothLeScanner scanner;
    private BleScanCallback userScanCallback;
    private final List<BleDevice> scanDevices = new ArrayList<>();
    private final Runnable scanTimeout = () -> stopScan(true);
    private Handler handler;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.context = app;
    }

    public Context getContext() {
        return context;
    }

    public BleManager enableLog(boolean enable) {
        this.enableLog = enable;
        return this;
    }

    /** A failed connect is tried again count times, intervalMillis apart, before it is reported. */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        this.reConnectCount = count;
        this.reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setConnectOverTime(long millis) {
        this.connectOverTime = millis;
        return this;
    }

    public BleManager setOperateTimeout(int millis) {
        this.operateTimeout = millis;
        return this;
    }

    /** Connect timeout in milliseconds (used by BleBluetooth). */
    public long getConnectOverTime() {
        return connectOverTime;
    }

    /** Retries of a failed connect, and the pause before each (used by BleBluetooth). */
    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    /** Timeout of write, read, notify, indicate and setMtu in milliseconds (used by BleBluetooth). */
    public int getOperateTimeout() {
        return operateTimeout;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        this.scanRuleConfig = config == null ? new BleScanRuleConfig.Builder().build() : config;
    }

    // ---------------------------------------------------------------- scan

    /** Starts a scan; a second scan while one runs reports onScanStarted(false). */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner leScanner =
                isBlueEnable() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
        LeScanCallback cb;
        synchronized (this) {
            if (leScanner == null || scanCallback != null) {
                log("scan not started: bluetooth off or a scan is already running");
                post(() -> callback.onScanStarted(false));
                return;
            }
            cb = new LeScanCallback();
            scanCallback = cb;
            scanner = leScanner;
            userScanCallback = callback;
            scanDevices.clear();
        }
        // Posted before startScan: Robolectric delivers known results inside startScan.
        post(() -> callback.onScanStarted(true));
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler().postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        leScanner.startScan(null, settings, cb);
    }

    /** Stops the running scan, if any, and posts onScanFinished with the devices seen. */
    public void cancelScan() {
        stopScan(true);
    }

    private void stopScan(boolean report) {
        LeScanCallback cb;
        BluetoothLeScanner leScanner;
        BleScanCallback user;
        List<BleDevice> found;
        synchronized (this) {
            if (scanCallback == null) {
                return;
            }
            cb = scanCallback;
            leScanner = scanner;
            user = userScanCallback;
            found = new ArrayList<>(scanDevices);
            scanCallback = null;
            scanner = null;
            userScanCallback = null;
            scanDevices.clear();
        }
        handler().removeCallbacks(scanTimeout);
        try {
            leScanner.stopScan(cb);
        } catch (RuntimeException e) {
            log("stopScan failed: " + e); // e.g. Bluetooth was switched off meanwhile
        }
        if (report) {
            post(() -> user.onScanFinished(found));
        }
    }

    private synchronized void onResult(LeScanCallback cb, ScanResult result) {
        if (cb != scanCallback || result == null || result.getDevice() == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        String mac = scanRuleConfig.getDeviceMac();
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(device.getAddress())) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device);
        BleScanCallback user = userScanCallback;
        boolean isNew = true;
        for (BleDevice seen : scanDevices) {
            if (device.getAddress().equals(seen.getMac())) {
                isNew = false;
            }
        }
        // Results still queued when the scan ends are dropped.
        post(() -> {
            if (isCurrentScan(cb)) {
                user.onLeScan(bleDevice);
            }
        });
        if (isNew) {
            scanDevices.add(bleDevice);
            post(() -> {
                if (isCurrentScan(cb)) {
                    user.onScanning(bleDevice);
                }
            });
        }
    }

    private synchronized boolean isCurrentScan(LeScanCallback cb) {
        return cb == scanCallback;
    }

    private class LeScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(this, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(this, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            if (isCurrentScan(this)) {
                stopScan(true);
            }
        }
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        return new BleBluetooth(bleDevice).connect(bleDevice, scanRuleConfig.isAutoConnect(), callback);
    }

    /** Throws IllegalArgumentException for a malformed MAC address. */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter == null ? null : adapter.getRemoteDevice(mac);
        return connect(new BleDevice(device), callback);
    }

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth link = bleDevice == null ? null : links.get(String.valueOf(bleDevice.getMac()));
        if (link != null) {
            link.disconnect();
        }
    }

    /** Stops the scan and closes every link, without posting any further callback. */
    public void destroy() {
        stopScan(false);
        for (BleBluetooth link : new ArrayList<>(links.values())) {
            link.destroy();
        }
        links.clear();
    }

    /** Registers a link that has started connecting; an older link to the same MAC is closed. */
    public void addBleBluetooth(BleBluetooth link) {
        BleBluetooth old = links.put(String.valueOf(link.getBleDevice().getMac()), link);
        if (old != null && old != link) {
            log("replacing the previous link to " + link.getBleDevice().getMac());
            old.destroy();
        }
    }

    public void removeBleBluetooth(BleBluetooth link) {
        links.remove(String.valueOf(link.getBleDevice().getMac()), link);
    }

    /** The registered link, or a detached unconnected one whose operations all fail. */
    private BleBluetooth linkFor(BleDevice bleDevice) {
        BleBluetooth link = bleDevice == null ? null : links.get(String.valueOf(bleDevice.getMac()));
        return link != null ? link : new BleBluetooth(bleDevice);
    }

    // ---------------------------------------------------------------- operations

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
            BleNotifyCallback callback) {
        linkFor(bleDevice).notify(serviceUuid, characteristicUuid, callback);
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
            BleIndicateCallback callback) {
        linkFor(bleDevice).indicate(serviceUuid, characteristicUuid, callback);
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
            byte[] data, boolean split, BleWriteCallback callback) {
        write(bleDevice, serviceUuid, characteristicUuid, data, split, true, 0, callback);
    }

    /**
     * Callers always pass split=false, so the whole array is written as one packet; split,
     * sendNextWhenLastSuccess and intervalBetweenTwoPackage are ignored.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
            byte[] data, boolean split, boolean sendNextWhenLastSuccess,
            long intervalBetweenTwoPackage, BleWriteCallback callback) {
        linkFor(bleDevice).write(serviceUuid, characteristicUuid, data, callback);
    }

    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
            BleReadCallback callback) {
        linkFor(bleDevice).read(serviceUuid, characteristicUuid, callback);
    }

    /** May be called from any thread. */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        linkFor(bleDevice).setMtu(mtu, callback);
    }

    // ---------------------------------------------------------------- helpers

    private synchronized Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private void post(Runnable runnable) {
        handler().post(runnable);
    }

    private void log(String message) {
        if (enableLog) {
            Log.d(TAG, message);
        }
    }
}
