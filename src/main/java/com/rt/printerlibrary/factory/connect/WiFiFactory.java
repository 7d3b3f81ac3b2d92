package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.WiFiInterface;
import com.rt.printerlibrary.connect.PosInterface;

/**
 * Makes Wi-Fi connections.
 */
public class WiFiFactory extends PIFactory {

    @Override
    public PosInterface create() {
        return new WiFiInterface();
    }
}
