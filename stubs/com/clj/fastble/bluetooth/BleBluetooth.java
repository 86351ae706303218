// Stand-in for the FastBle library, written for this project: only what the app uses.
package com.clj.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One GATT link to one device. All user callbacks are posted to the main looper. Pending
 * callbacks are registered before each android.bluetooth call, because Robolectric's shadows
 * answer synchronously from inside those calls.
 */
@SuppressWarnings("deprecation")
public class BleBluetooth {

    private static final String TAG = "FastBle";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A write, read, descriptor write or MTU request waiting for its GATT answer. */
    private static final class Pending {
        final Object callback;
        final byte[] data;
        Runnable timeout;

        Pending(Object callback, byte[] data) {
            this.callback = callback;
            this.data = data;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleDevice bleDevice;
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt;
    // Link state, guarded by this: finished means the link ended and is no longer registered.
    private boolean connected;
    private boolean finished;
    private boolean activeDisconnect;
    private boolean autoConnect;
    /** How many more times a failed connect is tried again before onConnectFail is posted. */
    private int retriesLeft = BleManager.getInstance().getReConnectCount();

    /** Pending operations, keyed "w"/"r"/"d" + characteristic UUID, or "mtu". */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /** Notify or indicate callback per characteristic UUID. */
    private final Map<UUID, Object> subscriptions = new ConcurrentHashMap<>();
    private final Runnable connectTimeout = () -> failConnect(BleException.timeout());

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(BleDevice device, boolean autoConnect, BleGattCallback callback) {
        if (device != null) {
            bleDevice = device;
        }
        gattCallback = callback;
        this.autoConnect = autoConnect;
        BleManager manager = BleManager.getInstance();
        BluetoothDevice remote = bleDevice == null ? null : bleDevice.getDevice();
        if (!manager.isBlueEnable() || remote == null) {
            synchronized (this) {
                finished = true;
            }
            String why = remote == null ? "no device to connect to" : "Bluetooth is switched off";
            reportConnectFail(BleException.other(why));
            return null;
        }
        manager.addBleBluetooth(this);
        post(callback::onStartConnect);
        handler.postDelayed(connectTimeout, manager.getConnectOverTime());
        BluetoothGatt result;
        try {
            result = remote.connectGatt(manager.getContext(), autoConnect, new Callback(),
                    BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            failConnect(BleException.other("connectGatt failed: " + e));
            return null;
        }
        synchronized (this) {
            if (gatt == null) {
                gatt = result;
            }
        }
        if (result == null) {
            failConnect(BleException.other("connectGatt returned null"));
        }
        return result;
    }

    /** Disconnects; posts onDisConnected(true, ...) if the link was connected. */
    public void disconnect() {
        BluetoothGatt g;
        synchronized (this) {
            activeDisconnect = true;
            g = gatt;
        }
        if (g != null) {
            g.disconnect(); // Robolectric may report STATE_DISCONNECTED from inside this call
        }
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
        }
        if (end() && wasConnected) {
            // Unlike FastBle, which reports onDisConnected from the system's disconnect callback
            // with that callback's status, this stub posts it right away with status 0. If
            // STATE_DISCONNECTED arrives after this, end() has already run, so that callback is
            // ignored.
            post(() -> gattCallback.onDisConnected(true, bleDevice, g, 0));
        }
        if (g != null) {
            g.close();
        }
    }

    /** Ends the link without posting anything further; pending operations are dropped. */
    public void destroy() {
        BluetoothGatt g;
        synchronized (this) {
            activeDisconnect = true;
            g = gatt;
        }
        end();
        for (Pending p : pending.values()) {
            handler.removeCallbacks(p.timeout);
        }
        pending.clear();
        subscriptions.clear();
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /** Marks the link ended and unregisters it; false if it had already ended. */
    private boolean end() {
        synchronized (this) {
            if (finished) {
                return false;
            }
            finished = true;
        }
        handler.removeCallbacks(connectTimeout);
        if (bleDevice != null) {
            BleManager.getInstance().removeBleBluetooth(this);
        }
        return true;
    }

    private void failConnect(BleException e) {
        BluetoothGatt g;
        synchronized (this) {
            if (connected) {
                return;
            }
            g = gatt;
        }
        if (!end()) {
            return;
        }
        log("connect failed: " + e);
        if (g != null) {
            g.close();
        }
        reportConnectFail(e);
    }

    /**
     * Posts onConnectFail, or while retries are left connects a fresh link after the interval.
     * The fresh link is registered while it waits, so disconnect or destroy calls it off.
     */
    private void reportConnectFail(BleException e) {
        BleManager manager = BleManager.getInstance();
        if (retriesLeft <= 0 || bleDevice == null) {
            post(() -> gattCallback.onConnectFail(bleDevice, e));
            return;
        }
        log("connect failed, trying again: " + e);
        BleBluetooth next = new BleBluetooth(bleDevice);
        next.retriesLeft = retriesLeft - 1;
        manager.addBleBluetooth(next);
        handler.postDelayed(() -> {
            synchronized (next) {
                if (next.finished) {
                    return;
                }
            }
            next.connect(bleDevice, autoConnect, gattCallback);
        }, manager.getReConnectInterval());
    }

    private class Callback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean wasConnected;
            boolean active;
            synchronized (BleBluetooth.this) {
                if (gatt == null) {
                    gatt = g;
                }
                if (finished) {
                    return;
                }
                wasConnected = connected;
                active = activeDisconnect;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!wasConnected && !g.discoverServices()) {
                    failConnect(BleException.other("service discovery could not start"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && end()) {
                g.close();
                if (wasConnected) {
                    post(() -> gattCallback.onDisConnected(active, bleDevice, g, status));
                } else if (!active) {
                    reportConnectFail(BleException.gatt(status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (BleBluetooth.this) {
                if (finished || connected) {
                    return;
                }
                connected = status == BluetoothGatt.GATT_SUCCESS;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(BleException.gatt(status));
                return;
            }
            handler.removeCallbacks(connectTimeout);
            post(() -> gattCallback.onConnectSuccess(bleDevice, g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCC.equals(d.getUuid())) {
                answer("d" + d.getCharacteristic().getUuid(), status, p -> subscribed(p.callback));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            changed(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch,
                byte[] value) {
            changed(ch, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch,
                int status) {
            answer("w" + ch.getUuid(), status,
                    p -> ((BleWriteCallback) p.callback).onWriteSuccess(1, 1, p.data));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch,
                int status) {
            onCharacteristicRead(g, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch,
                byte[] value, int status) {
            byte[] copy = value == null ? new byte[0] : value.clone();
            answer("r" + ch.getUuid(), status,
                    p -> ((BleReadCallback) p.callback).onReadSuccess(copy));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            answer("mtu", status, p -> ((BleMtuChangedCallback) p.callback).onMtuChanged(mtu));
        }
    }

    /** Completes the pending operation for key: posts success, or a failure with the status. */
    private void answer(String key, int status, Consumer<Pending> success) {
        Pending p = complete(key);
        if (p != null && status == BluetoothGatt.GATT_SUCCESS) {
            post(() -> success.accept(p));
        } else if (p != null) {
            fail(p.callback, BleException.gatt(status));
        }
    }

    private void changed(BluetoothGattCharacteristic ch, byte[] value) {
        Object cb = subscriptions.get(ch.getUuid());
        byte[] copy = value == null ? new byte[0] : value.clone();
        if (cb instanceof BleNotifyCallback) {
            post(() -> ((BleNotifyCallback) cb).onCharacteristicChanged(copy));
        } else if (cb instanceof BleIndicateCallback) {
            post(() -> ((BleIndicateCallback) cb).onCharacteristicChanged(copy));
        }
    }

    // ---------------------------------------------------------------- operations

    public void notify(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        subscribe(serviceUuid, characteristicUuid, callback, false);
    }

    public void indicate(String serviceUuid, String characteristicUuid,
            BleIndicateCallback callback) {
        subscribe(serviceUuid, characteristicUuid, callback, true);
    }

    private void subscribe(String serviceUuid, String characteristicUuid, Object callback,
            boolean indicate) {
        BluetoothGatt g = connectedGatt(callback);
        if (g == null) {
            return;
        }
        BluetoothGattCharacteristic ch = characteristic(g, serviceUuid, characteristicUuid);
        if (ch == null) {
            fail(callback, BleException.other("no such characteristic"));
            return;
        }
        subscriptions.put(ch.getUuid(), callback);
        if (!g.setCharacteristicNotification(ch, true)) {
            fail(callback, BleException.other("enabling notifications was refused"));
            return;
        }
        BluetoothGattDescriptor d = ch.getDescriptor(CCC);
        if (d == null) {
            // This stub treats a characteristic without the client configuration descriptor as
            // subscribed. FastBle instead reports onNotifyFailure or onIndicateFailure when that
            // descriptor is null.
            post(() -> subscribed(callback));
            return;
        }
        String key = "d" + ch.getUuid();
        begin(key, callback, null);
        d.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(d) && complete(key) != null) {
            fail(callback, BleException.other("the descriptor write could not start"));
        }
    }

    public void write(String serviceUuid, String characteristicUuid, byte[] data,
            BleWriteCallback callback) {
        if (data == null || data.length == 0) {
            fail(callback, BleException.other("nothing to write"));
            return;
        }
        BluetoothGatt g = connectedGatt(callback);
        if (g == null) {
            return;
        }
        BluetoothGattCharacteristic ch = characteristic(g, serviceUuid, characteristicUuid);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (ch == null || (ch.getProperties() & writable) == 0) {
            fail(callback, BleException.other("the characteristic cannot be written"));
            return;
        }
        // One packet: the whole array is written at once (callers never ask for splitting).
        String key = "w" + ch.getUuid();
        byte[] copy = data.clone();
        begin(key, callback, copy);
        ch.setValue(copy);
        if (!g.writeCharacteristic(ch) && complete(key) != null) {
            fail(callback, BleException.other("the write could not start"));
        }
    }

    public void read(String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BluetoothGatt g = connectedGatt(callback);
        if (g == null) {
            return;
        }
        BluetoothGattCharacteristic ch = characteristic(g, serviceUuid, characteristicUuid);
        if (ch == null || (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            fail(callback, BleException.other("the characteristic cannot be read"));
            return;
        }
        String key = "r" + ch.getUuid();
        begin(key, callback, null);
        if (!g.readCharacteristic(ch) && complete(key) != null) {
            fail(callback, BleException.other("the read could not start"));
        }
    }

    public void setMtu(int mtu, BleMtuChangedCallback callback) {
        if (mtu > 512 || mtu < 23) {
            fail(callback, BleException.other("the MTU must lie between 23 and 512"));
            return;
        }
        BluetoothGatt g = connectedGatt(callback);
        if (g == null) {
            return;
        }
        begin("mtu", callback, null);
        if (!g.requestMtu(mtu) && complete("mtu") != null) {
            fail(callback, BleException.other("the MTU request could not start"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The gatt of a connected link, or null after posting "not connected" to the callback. */
    private BluetoothGatt connectedGatt(Object callback) {
        synchronized (this) {
            if (connected && !finished && gatt != null) {
                return gatt;
            }
        }
        fail(callback, BleException.other("the device is not connected"));
        return null;
    }

    /** Malformed UUID strings throw IllegalArgumentException, which is left to the caller. */
    private static BluetoothGattCharacteristic characteristic(BluetoothGatt g, String serviceUuid,
            String characteristicUuid) {
        UUID serviceId = UUID.fromString(serviceUuid);
        UUID characteristicId = UUID.fromString(characteristicUuid);
        BluetoothGattService service = g.getService(serviceId);
        return service == null ? null : service.getCharacteristic(characteristicId);
    }

    /** Registers a pending operation and arms its operate timeout. */
    private void begin(String key, Object callback, byte[] data) {
        Pending p = new Pending(callback, data);
        p.timeout = () -> {
            if (pending.remove(key, p)) {
                fail(callback, BleException.timeout());
            }
        };
        Pending old = pending.put(key, p); // a newer request replaces an unanswered one
        if (old != null) {
            handler.removeCallbacks(old.timeout);
        }
        handler.postDelayed(p.timeout, BleManager.getInstance().getOperateTimeout());
    }

    /** Takes the pending operation for key and disarms its timeout; null if none. */
    private Pending complete(String key) {
        Pending p = pending.remove(key);
        if (p != null) {
            handler.removeCallbacks(p.timeout);
        }
        return p;
    }

    private void subscribed(Object callback) {
        if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifySuccess();
        } else if (callback instanceof BleIndicateCallback) {
            ((BleIndicateCallback) callback).onIndicateSuccess();
        }
    }

    /** Posts the failure method matching the callback type; a failed subscription is dropped. */
    private void fail(Object callback, BleException e) {
        log("operation failed: " + e);
        subscriptions.values().remove(callback);
        post(() -> {
            if (callback instanceof BleWriteCallback) {
                ((BleWriteCallback) callback).onWriteFailure(e);
            } else if (callback instanceof BleReadCallback) {
                ((BleReadCallback) callback).onReadFailure(e);
            } else if (callback instanceof BleNotifyCallback) {
                ((BleNotifyCallback) callback).onNotifyFailure(e);
            } else if (callback instanceof BleIndicateCallback) {
                ((BleIndicateCallback) callback).onIndicateFailure(e);
            } else if (callback instanceof BleMtuChangedCallback) {
                ((BleMtuChangedCallback) callback).onSetMTUFailure(e);
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private static void log(String message) {
        if (BleManager.getInstance().isEnableLog()) {
            Log.d(TAG, message);
        }
    }
}
