package com.rt.printerlibrary.bean;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth device to connect to, for classic (EDR) and BLE links alike.
 */
public class BluetoothEdrConfigBean {
    public BluetoothDevice bluetoothDevice;

    public BluetoothEdrConfigBean(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
