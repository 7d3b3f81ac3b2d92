/*
 * Creates Bluetooth connection objects. create() always returns a BluetoothInterface, while
 * create(BluetoothType) picks BluetoothInterface or BleInterface by type.
 */
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.BleInterface;
import com.rt.printerlibrary.connect.BluetoothInterface;
import com.rt.printerlibrary.connect.PosInterface;
import com.rt.printerlibrary.enumerate.BluetoothType;

public class BluetoothFactory extends PIFactory {


    /**
     * 创建蓝牙连接
     * @return 蓝牙连接接口
     */
    @Override
    public PosInterface create() {
        return new BluetoothInterface();
    }

    @Override
    public PosInterface create(BluetoothType blueType) {
        if (BluetoothType.BLUETOOTH_EDR == blueType) {
            return new BluetoothInterface();
        } else if (BluetoothType.BLUETOOTH_BLE == blueType) {
            return new BleInterface();
        } else {
            // Any other value, including null, yields null, which callers must check.
            return null;
        }
    }
}
