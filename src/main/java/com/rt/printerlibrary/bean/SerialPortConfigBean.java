/*
 * SerialPortInterface hands this mutable holder to ComDriver. Until the setters are called, the
 * file is null and the baud rate is zero.
 */
package com.rt.printerlibrary.bean;

import java.io.File;

/**
 * The serial device file and its baud rate.
 */
public class SerialPortConfigBean {
    private File file;
    private int baudrate;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }
}
