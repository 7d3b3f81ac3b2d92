/*
 * Labels each attached USB device for the shared two-line row, using its system device name and
 * its vendor and product ids.
 */
package com.calviren.printservice.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Shows each device's name and vendor and product ids.
 */
public class UsbDeviceAdapter extends DeviceListAdapter<UsbDevice> {

    public UsbDeviceAdapter(Context context, List<UsbDevice> devices) {
        super(context, devices);
    }

    @Override
    String name(UsbDevice device) {
        return device.getDeviceName();
    }

    @Override
    String detail(UsbDevice device) {
        // The ids print in decimal, e.g. vendor 4660 and product 8 show as "VID: 4660  PID: 8".
        return "VID: " + device.getVendorId() + "  PID: " + device.getProductId();
    }
}
