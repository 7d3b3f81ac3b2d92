/*
 * Opens an RFCOMM socket for StreamInterface, which calls open on its reader thread and then reads
 * and writes through the streams set here.
 */
package com.rt.printerlibrary.connect;

import android.bluetooth.BluetoothSocket;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;

import java.io.IOException;
import java.util.UUID;

/**
 * A classic Bluetooth (RFCOMM, serial port profile) connection to a BluetoothEdrConfigBean's
 * device.
 */
public class BluetoothInterface extends StreamInterface {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override
    void open() throws IOException {
        BluetoothEdrConfigBean bean = (BluetoothEdrConfigBean) getConfigObject();
        BluetoothSocket socket = bean.bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        // link is set before the blocking connect, so a disconnect during connecting can close the
        // socket and abort the attempt.
        link = socket;
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }
}
