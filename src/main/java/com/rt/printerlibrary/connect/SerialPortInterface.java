/*
 * Passes each PosInterface operation to a ComDriver thread that is built from the
 * SerialPortConfigBean on connect. Before the first connect, every call does nothing and readMsg
 * returns null.
 */
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.driver.serialport.ComDriver;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;

/**
 * A serial port connection, run by a ComDriver, which reports to the observers itself.
 */
public class SerialPortInterface extends PosInterface {
    private ComDriver driver;

    @Override
    public void connect(Object target) throws Exception {
        if (target != null) {
            setConfigObject(target);
        }
        driver = new ComDriver(this, (SerialPortConfigBean) getConfigObject());
        driver.start();
    }

    @Override
    public void disConnect() {
        if (driver != null) {
            driver.close();
        }
    }

    @Override
    public ConnectStateEnum getConnectState() {
        // Before any connect there is no driver, so the state is NoConnect.
        return driver == null ? ConnectStateEnum.NoConnect : driver.getConnectState();
    }

    @Override
    protected void send(byte[] data) {
        if (driver != null) {
            driver.write(data);
        }
    }

    @Override
    public void writeMsgAsync(byte[] data) {
        if (driver != null) {
            // Calls the driver's own async write and skips writeMsg, so getIsPrinting and the send
            // interval do not cover this write.
            driver.writeASync(data);
        }
    }

    @Override
    public byte[] readMsg() {
        return driver == null ? null : driver.readMsg();
    }
}
