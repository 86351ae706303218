// Stand-in for the scooter's Bluetooth module, radio side: a Robolectric shadow of BluetoothGatt
// that links each new GATT client to the ScooterModule in range at its address, and hands it
// every write and read the app makes.
package standin.scooter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ScooterGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;
    private ScooterModule module;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (module == null) {
            module = ScooterModule.at(gatt.getDevice().getAddress());
            if (module != null) {
                module.attach(gatt, this);
            }
        }
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Out of range, the write fails without reaching Robolectric's shadow, so no write
        // callback follows.
        if (module == null || !module.reachable()) {
            return false;
        }
        byte[] value = characteristic.getValue().clone();
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written) {
            module.onWrite(gatt, characteristic.getUuid(), value);
        }
        return written;
    }

    @Override
    public boolean readIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (module == null || !module.reachable()) {
            return false;
        }
        characteristic.setValue(module.onRead(characteristic.getUuid()));
        return super.readIncomingCharacteristic(characteristic);
    }
}
