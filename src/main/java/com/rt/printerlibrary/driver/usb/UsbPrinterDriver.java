/*
 * Drives a USB printer. The constructor takes the device and context from the config bean, picks
 * the device's first interface and builds a permission broadcast intent. run() scans that
 * interface's bulk endpoints, opening and claiming the device on the OUT endpoint and reporting
 * the result to observers. writeMsg splits data into 5120-byte packets for write, which sends each
 * with a blocking bulk transfer and then does a short bulk read whose buffer is passed to
 * observers. readMsg instead queues one request on the IN endpoint and waits for it, and close()
 * releases the connection and reports disconnection.
 */
package com.rt.printerlibrary.driver.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.connect.UsbPosInterface;
import com.rt.printerlibrary.driver.BaseDriver;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.observer.PosObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;

import java.nio.ByteBuffer;

public class UsbPrinterDriver extends BaseDriver {
    /**
     * Action carried by the broadcast intent created in the constructor.
     */
    public static final String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    private UsbInterface usbInterface;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private PendingIntent permissionIntent;
    private UsbDevice usbDevice;
    private Context context;
    private UsbPosInterface printerInterface;
    /**
     * Loop variable of connectUsbPrinter kept as a field; after the scan it holds the last
     * endpoint examined.
     */
    private UsbEndpoint currentEndpoint;

    /**
     * Replaced by a fresh 128-byte array on each write, and that array is what observers receive.
     */
    private byte[] bytes;//保存读取数据
    private UsbConfigBean usbConfig;

    /**
     * Any value other than 1 is reported to observers as 0.
     */
    private void notifyConnectState(int connect) {
        for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
            if (printerInterface != null) {
                printerInterface.setConfigObject(usbConfig);
            }
            if (connect == 1) {
                o.posObserverCallback(printerInterface, 1);
            } else {
                o.posObserverCallback(printerInterface, 0);
            }
        }
    }

    private void notifyReadData(byte[] readdata) {
        for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
            if (printerInterface != null) {
                printerInterface.setConfigObject(usbConfig);
            }
            o.posReadMsgCallback(printerInterface, readdata);
        }
    }

    /**
     * Interface 0 of the configured device is taken as the one holding the printer endpoints.
     */
    public UsbPrinterDriver(UsbConfigBean usbConfig) {
        this.usbConfig = usbConfig;
        usbDevice = this.usbConfig.getUsbDevice();
        context = this.usbConfig.getContext();
        //获取usb打印设备使用的接口
        usbInterface = usbDevice.getInterface(0);
        //获取usb服务
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Broadcast PendingIntent for ACTION_USB_PERMISSION with request code 0 and no flags.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

    }

    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        this.context = null;
        this.usbManager = null;
        // Observers get state 0 even when no connection was open.
        notifyConnectState(0);
    }

    public void connectUsbPrinter(final UsbDevice usbDevice) {
        if (usbDevice != null) {
            // Only bulk endpoints count: the OUT one opens the connection and the IN one is kept
            // for reads, whichever order the interface lists them in.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                currentEndpoint = usbInterface.getEndpoint(i);
                if (currentEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        //不管有没有权限都尝试连接
                        //通过usb服务开启usb端
                        connection = usbManager.openDevice(usbDevice);
                        //connection != null说明前面设置能够正常使用
                        outEndpoint = currentEndpoint;
                        // Connected is reported only when the device opened and the interface was
                        // claimed with force set, which detaches any kernel driver; otherwise
                        // observers get 0.
                        if (connection != null && connection.claimInterface(usbInterface, true)) {
                            notifyConnectState(1);
                        } else {
                            notifyConnectState(0);
                        }
                    } else if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = currentEndpoint;
                    }
                }
            }
        } else {
            // A null device is only logged and reported as disconnected.
            Log.e("UsbPrinterDriver", "UsbDevice cant be null");
            notifyConnectState(0);
        }
    }


    @Override
    public ConnectStateEnum getConnectState() {
        return null;
    }

    public UsbPosInterface getPrinterInterface() {
        return printerInterface;
    }

    public byte[] readMsg() {
        // Reads one packet: the buffer is sized to the IN endpoint's maximum packet size, and its
        // whole backing array is returned whatever length arrived.
        int inMax = inEndpoint.getMaxPacketSize();
        ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);
        UsbRequest usbRequest = new UsbRequest();
        //connection 连接用USB端，inEndpoint 读端点
        usbRequest.initialize(connection, inEndpoint);
        // 队列要读取的字节数据
        usbRequest.queue(byteBuffer, inMax);
        // requestWait blocks until any queued request on this connection completes; null is
        // returned when it is a different request.
        if (connection.requestWait() == usbRequest) {
            return byteBuffer.array();
        }
        return null;
    }

    @Override
    public void run() {
        super.run();
        connectUsbPrinter(usbDevice);
    }

    public void setPrinterInterface(UsbPosInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    public void write(byte[] data) {
        if (connection != null) {
            // The write may block up to 50 s. After every write, a read of up to 128 bytes
            // follows; it waits 100 ms at most, since a printer seldom answers a data chunk.
            Log.i("UsbPrinterDriver", "write status" + connection.bulkTransfer(outEndpoint, data, data.length, 50000));
            bytes = new byte[128];
            // usbIn is the number of bytes read, or negative on failure or timeout; the buffer is
            // forwarded either way and is all zeros when nothing arrived.
            int usbIn = connection.bulkTransfer(inEndpoint, bytes, bytes.length, 100);
            notifyReadData(bytes);
            Log.i("UsbPrinterDriver", "receive status" + usbIn);
        } else {
            // With no connection the data is dropped and only logged.
            Log.e("UsbPrinterDriver", "UsbDevice cant be used");
        }
    }


    /**
     * Runs writeMsg with the stored data on usbPrinterDriver; the outer class sets
     * usbPrinterDriver directly and data through setOut.
     */
    private class WriteRunnable implements Runnable {
        UsbPrinterDriver usbPrinterDriver;
        byte[] data;

        @Override
        public void run() {
            usbPrinterDriver.writeMsg(data);
        }

        public void setOut(byte[] data) {
            this.data = data;
        }
    }

    /**
     * synchronized so packets from concurrent callers do not interleave. Example: 12000 bytes
     * gives num 2 full 5120-byte packets, and the remaining 1760 bytes are sent last.
     */
    public synchronized void writeMsg(byte[] msg) {
        // 每包数据的大小
        int size = 1024 * 5;
        int num = msg.length / size;
        int less = msg.length % size;
        for (int i = 0; i < num; i++) {
            byte[] tmp = new byte[size];
            for (int j = 0; j < size; j++) {
                tmp[j] = msg[i * size + j];
            }
            write(tmp);
        }
        // When the length is an exact multiple of 5120, an empty final packet is still written,
        // and the read after it still runs.
        byte[] tmp = new byte[less];
        for (int j = 0; j < tmp.length; j++) {
            tmp[j] = msg[num * size + j];
        }
        write(tmp);
    }
}
