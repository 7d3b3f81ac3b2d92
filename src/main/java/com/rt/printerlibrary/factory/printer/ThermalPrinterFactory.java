package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.posdevice.RTPosDevice;
import com.rt.printerlibrary.posdevice.ThermalPosDevice;

public class ThermalPrinterFactory extends PrinterFactory {

    @Override
    public RTPosDevice create() {
        return new ThermalPosDevice();
    }
}
