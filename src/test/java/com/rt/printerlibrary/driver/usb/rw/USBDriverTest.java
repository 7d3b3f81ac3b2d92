/*
 * Checks that USBDriver.close tears down a USBPort by first releasing its interface and then
 * closing its device connection, and records each call through an anonymous UsbDeviceConnection
 * subclass.
 */
package com.rt.printerlibrary.driver.usb.rw;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBDriverTest {

    @Test
    public void closeReleasesTheInterfaceAndClosesTheConnection() {
        List<String> calls = new ArrayList<>();
        USBPort port = new USBPort();
        port.usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        port.connection = new UsbDeviceConnection(null) {
            @Override
            public boolean releaseInterface(UsbInterface usbInterface) {
                calls.add("release " + usbInterface.getName());
                return true;
            }

            @Override
            public void close() {
                calls.add("close");
            }
        };
        new USBDriver().close(port);
        // The list order shows the interface is released before the connection closes; a missing,
        // extra or reversed call fails the equality.
        assertEquals(Arrays.asList("release printer", "close"), calls);
    }
}
