package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.posdevice.RTPosDevice;

/**
 * Makes a printer of one kind, still without a connection.
 */
public abstract class PrinterFactory {

    public abstract RTPosDevice create();
}
