package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.UsbPosInterface;
import com.rt.printerlibrary.connect.PosInterface;

/**
 * Makes USB connections.
 */
public class UsbFactory extends PIFactory {

    @Override
    public PosInterface create() {
        return new UsbPosInterface();
    }
}
