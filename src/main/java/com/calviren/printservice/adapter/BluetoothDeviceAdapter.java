/*
 * Supplies the two lines that DeviceListAdapter draws for each classic Bluetooth device: the name
 * the device reports on the first line and its hardware address on the second.
 */
package com.calviren.printservice.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

/**
 * Shows each device's name and address.
 */
public class BluetoothDeviceAdapter extends DeviceListAdapter<BluetoothDevice> {

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        super(context, devices);
    }

    @Override
    String name(BluetoothDevice device) {
        return device.getName();
    }

    @Override
    String detail(BluetoothDevice device) {
        return device.getAddress();
    }
}
