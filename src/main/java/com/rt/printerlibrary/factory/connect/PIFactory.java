package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.PosInterface;
import com.rt.printerlibrary.enumerate.BluetoothType;

/**
 * Makes the connection (PosInterface) for one kind of link.
 */
public abstract class PIFactory {

    public abstract PosInterface create();

    /**
     * Only Bluetooth tells the types apart; any other factory gives create().
     */
    public PosInterface create(BluetoothType blueType) {
        return create();
    }
}
