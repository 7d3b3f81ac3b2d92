package com.rt.printerlibrary.driver.usb.rw;

public class DataUtils {

    /**
     * Copies length bytes from src at srcOffset into dst at dstOffset.
     */
    public static void copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
