package com.rt.printerlibrary.driver.usb.rw;

/**
 * A USB vendor and product id pair.
 */
public class USBDeviceId {
    public int vendorId;
    public int productId;

    public USBDeviceId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
