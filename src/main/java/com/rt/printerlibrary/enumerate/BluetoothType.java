package com.rt.printerlibrary.enumerate;

/**
 * Classic Bluetooth (RFCOMM) or Bluetooth Low Energy (GATT).
 */
public enum BluetoothType {
    BLUETOOTH_EDR, BLUETOOTH_BLE
}
