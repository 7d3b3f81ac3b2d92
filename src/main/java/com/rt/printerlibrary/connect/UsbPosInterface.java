/*
 * Passes connection, writes and reads to a UsbPrinterDriver thread that each connect creates from
 * the UsbConfigBean. The driver is linked back to this interface before it starts, so it can
 * report state and data.
 */
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.driver.usb.UsbPrinterDriver;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;

/**
 * A USB connection, run by a UsbPrinterDriver, which reports to the observers itself.
 */
public class UsbPosInterface extends PosInterface {
    private UsbPrinterDriver driver;

    @Override
    public void connect(Object target) throws Exception {
        if (target != null) {
            setConfigObject(target);
        }
        driver = new UsbPrinterDriver((UsbConfigBean) getConfigObject());
        // Must come before start, so the driver has this interface before its thread runs.
        driver.setPrinterInterface(this);
        driver.start();
    }

    @Override
    public void disConnect() {
        if (driver != null) {
            driver.close();
        }
    }

    /**
     * NoConnect when the driver has no state to give.
     */
    @Override
    public ConnectStateEnum getConnectState() {
        ConnectStateEnum state = driver == null ? null : driver.getConnectState();
        return state == null ? ConnectStateEnum.NoConnect : state;
    }

    @Override
    protected void send(byte[] data) {
        if (driver != null) {
            driver.writeMsg(data);
        }
    }

    @Override
    public byte[] readMsg() {
        // Returns null, not an empty array, before the first connect.
        return driver == null ? null : driver.readMsg();
    }
}
