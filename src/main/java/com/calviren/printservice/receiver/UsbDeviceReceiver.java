/*
 * Turns USB broadcasts into calls on the one CallBack given at construction. The receiver does not
 * register itself; the caller registers it for the actions it wants, including the action that a
 * permission PendingIntent sends.
 */
package com.calviren.printservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Passes USB attach, detach and granted-permission broadcasts to a CallBack. Any other action
 * that carries EXTRA_PERMISSION_GRANTED true counts as the permission reply.
 */
public class UsbDeviceReceiver extends BroadcastReceiver {

    public interface CallBack {
        void onPermissionGranted(UsbDevice usbDevice);

        void onDeviceAttached(UsbDevice usbDevice);

        void onDeviceDetached(UsbDevice usbDevice);
    }

    private final CallBack callBack;

    public UsbDeviceReceiver(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The device is read before the action is checked, so each callback gets the same device,
        // which is null if the intent lacks the extra.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            callBack.onDeviceAttached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            callBack.onDeviceDetached(device);
        } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            callBack.onPermissionGranted(device);
        }
    }
}
