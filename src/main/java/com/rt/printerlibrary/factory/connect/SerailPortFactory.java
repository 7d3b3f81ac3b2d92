package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.SerialPortInterface;
import com.rt.printerlibrary.connect.PosInterface;

/**
 * Makes serial-port connections.
 */
public class SerailPortFactory extends PIFactory {

    @Override
    public PosInterface create() {
        return new SerialPortInterface();
    }
}
