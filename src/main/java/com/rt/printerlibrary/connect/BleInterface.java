/*
 * Runs a printer link over Bluetooth Low Energy. connect starts a GATT connection; the callbacks
 * then discover services, take the first characteristic that accepts writes, enable notifications
 * on the characteristics that notify, and only then report state 1. Notifications feed received. A
 * drop, or no writable characteristic, closes the GATT and reports state 0. Callers' writes go
 * through send, which the semaphore paces to one chunk per write callback.
 */
package com.rt.printerlibrary.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth Low Energy (GATT) connection to a BluetoothEdrConfigBean's device. It counts as
 * connected once a writable characteristic is found; data goes to the first one, 20 bytes a write.
 */
@SuppressWarnings("deprecation")
public class BleInterface extends PosInterface {
    /**
     * 20 fits the default ATT MTU of 23 bytes minus its 3-byte header.
     */
    private static final int CHUNK = 20;
    private static final long WRITE_WAIT_MS = 1000;
    /**
     * Starts with no permits; each write callback adds one for send to wait on.
     */
    private final Semaphore written = new Semaphore(0);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writer;
    /**
     * disConnect clears open first, so the disconnect callback that follows does not run lost and
     * report state 0 a second time.
     */
    private volatile boolean open = false;
    private volatile boolean connected = false;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && open) {
                lost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic found = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    // The found == null test keeps the first writable characteristic while the
                    // loops go on enabling notifications.
                    if (found == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        found = c;
                    }
                    if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(c, true);
                    }
                }
            }
            if (found == null) {
                lost(g);
            } else {
                writer = found;
                connected = true;
                notifyState(1);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Released whatever the status, so a failed write also lets send go on.
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }
    };

    private void lost(BluetoothGatt g) {
        open = false;
        connected = false;
        gatt = null;
        g.close();
        notifyState(0);
    }

    @Override
    public void connect(Object target) throws Exception {
        if (target != null) {
            setConfigObject(target);
        }
        BluetoothDevice device = ((BluetoothEdrConfigBean) getConfigObject()).bluetoothDevice;
        open = true;
        // The context argument is unused since API 26.
        gatt = device.connectGatt(null, false, callback);
    }

    @Override
    public void disConnect() {
        open = false;
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        notifyState(0);
    }

    @Override
    public ConnectStateEnum getConnectState() {
        return connected ? ConnectStateEnum.Connected : ConnectStateEnum.NoConnect;
    }

    /**
     * One chunk at a time, each after the previous one's write callback (or WRITE_WAIT_MS).
     */
    @Override
    protected void send(byte[] data) {
        // Locking on the semaphore keeps the chunks of two messages from interleaving.
        synchronized (written) {
            BluetoothGatt g = gatt;
            BluetoothGattCharacteristic c = writer;
            // Data is dropped until discovery has found a writer, and again after a drop.
            if (!connected || g == null || c == null) {
                return;
            }
            try {
                for (int off = 0; off < data.length; off += CHUNK) {
                    c.setValue(Arrays.copyOfRange(data, off, Math.min(data.length, off + CHUNK)));
                    // Clears permits left by late callbacks, so the wait below matches this chunk.
                    written.drainPermits();
                    if (!g.writeCharacteristic(c)) {
                        return;
                    }
                    // The wait's result is ignored, so the next chunk goes after WRITE_WAIT_MS at
                    // most. For example, 45 bytes go as writes of 20, 20 and 5.
                    written.tryAcquire(WRITE_WAIT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public byte[] readMsg() {
        return takeReply();
    }
}
