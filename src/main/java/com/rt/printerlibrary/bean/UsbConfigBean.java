package com.rt.printerlibrary.bean;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * The USB printer to open, the context to reach the USB service with, and the intent that a
 * permission request answers to.
 */
public class UsbConfigBean {
    public UsbDevice usbDevice;
    public PendingIntent pendingIntent;
    private Context context;

    public UsbConfigBean(Context context, UsbDevice usbDevice, PendingIntent pendingIntent) {
        this.context = context;
        this.usbDevice = usbDevice;
        this.pendingIntent = pendingIntent;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public Context getContext() {
        return context;
    }
}
