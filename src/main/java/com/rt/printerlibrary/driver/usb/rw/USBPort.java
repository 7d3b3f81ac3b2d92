package com.rt.printerlibrary.driver.usb.rw;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * What USBDriver needs to open a device (the first four fields) and what it finds there (the rest).
 */
public class USBPort {
    public UsbManager usbManager;
    public Context context;
    public UsbDevice usbDevice;
    public PendingIntent permissionIntent;
    public UsbInterface usbInterface;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;
    public UsbDeviceConnection connection;
}
