/*
 * Manages one thermal printer connection and sends print data to it. connectPrinter builds a fresh
 * device, registers this object as the sole printer observer, and picks Bluetooth, USB, Wi‑Fi or
 * serial from the stored connection type. Each path hands a config bean to a matching connect
 * method, which attaches an interface and calls connect. The library then reports state through
 * posObserverCallback, which rebroadcasts it on EventBus and sets isConnect; writeMsg and the
 * two-argument chunked writer check that flag, and both chunked writers poll isPrintCancel between
 * blocks. disConnectPrinter does nothing while printingStatus is true, so callers clear that flag
 * first.
 */
package com.calviren.printservice.printerservice;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;
import com.calviren.printservice.util.LogUtils;
import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.bean.WiFiConfigBean;
import com.rt.printerlibrary.connect.PosInterface;
import com.rt.printerlibrary.factory.connect.BluetoothFactory;
import com.rt.printerlibrary.factory.connect.PIFactory;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.connect.UsbFactory;
import com.rt.printerlibrary.factory.connect.WiFiFactory;
import com.rt.printerlibrary.factory.printer.PrinterFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PosObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.posdevice.RTPosDevice;
import com.sinfone.Sdk;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class PrinterManager implements PosObserver {

    private static final String TAG = "PrinterManager";
    private PrinterFactory printerFactory;
    private RTPosDevice rtPrinter;
    private Context myContext;
    /**
     * Set true by the connected callback or setConnect; while true connectPrinter skips
     * reconnecting, and while false writeMsg drops data.
     */
    private boolean isConnect = false;
    /**
     * Checked before each block by both writeSubcontractMsg methods and reset to false whenever a
     * connection is reported.
     */
    private boolean isPrintCancel = false;
    /**
     * Not read inside this class; it is only exposed through its accessors.
     */
    private boolean isJobFinish = true;
    /**
     * While true, disConnectPrinter does nothing.
     */
    private boolean printingStatus = false;

    public PrinterManager(Context context) {
        myContext = context;
        isConnect = false;
    }

    public boolean isJobFinish() {
        return isJobFinish;
    }

    public void setJobFinish(boolean isJobFinish){
        this.isJobFinish = isJobFinish;
    }

    public void setPrintCancel(boolean isPrintCancel) {
        this.isPrintCancel = isPrintCancel;
    }

    public void setPrintingStatus(boolean isPrinting){
        this.printingStatus = isPrinting;
    }

    public boolean getPrintingStatus(){
        Log.d(TAG,"MarloKK printing " + printingStatus);
        return printingStatus;
    }

    public boolean getIsConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public void addPrinterObserver() {
        // Clearing first removes any earlier observers, including other PrinterManager instances,
        // so this object is not registered twice by repeated connects.
        PrinterObserverManager.getInstance().clear();
        PrinterObserverManager.getInstance().add(this);
    }

    public void clearPrinterObserver() {
        PrinterObserverManager.getInstance().clear();
    }

    public void connectPrinter() {
        if (isConnect) {
            LogUtils.d(TAG, "MarloKK printer is connected return");
        } else {
            // A new device is built on every attempt and replaces any earlier rtPrinter; the
            // connect methods below do nothing until this has run, because rtPrinter starts null.
            printerFactory = new ThermalPrinterFactory();
            rtPrinter = printerFactory.create();
            addPrinterObserver();

            // Stored type 0 is Bluetooth, 1 USB, 2 Wi‑Fi and 3 serial; any other value connects
            // nothing.
            switch (MyTool.getPrinterConType(myContext)) {
                case 0: // bluetooth
                    String btAddress = MyTool.getSPString(myContext, Constent.SP_BT_ADD, "");
                    Log.d("MarloKKKKK", "CON_BLUETOOTH###" + btAddress);
                    // An empty saved address, or one with no matching device, skips the attempt
                    // without any callback.
                    if (!btAddress.equals("")) {
                        BluetoothDevice bluetoothDevice = MyTool.getBlueToothDevices(btAddress);
                        if (bluetoothDevice != null) {
                            BluetoothEdrConfigBean bluetoothEdrConfigBean = new BluetoothEdrConfigBean(bluetoothDevice);
                            connectBluetooth(bluetoothEdrConfigBean);
                        }
                    }
                    break;
                case 1: // usb
                    int productID = MyTool.getSPInt(myContext, Constent.SP_USB_PRODUCTID, -1);
                    int vendorID = MyTool.getSPInt(myContext, Constent.SP_USB_VENDORID, -1);
                    // -1 is the default when nothing was saved, so both IDs must be stored before
                    // USB is tried.
                    if (productID != -1 && vendorID != -1) {
                        UsbDevice mUsbDevice = MyTool.getUSBDevices(myContext, productID, vendorID);
                        if (mUsbDevice != null) {
                            // The permission result is broadcast with the app's package name as
                            // its action; whoever receives it has to call connect again, because
                            // connectUSB only requests permission when it is missing.
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                                    myContext, 0, new Intent(myContext.getApplicationInfo().packageName), 0);

                            UsbConfigBean usbConfigBean = new UsbConfigBean(myContext, mUsbDevice, mPermissionIntent);
                            connectUSB(usbConfigBean);
                        }
                    }

                    break;
                case 2: // wifi
                    connectWifi();
                    break;
                case 3: // serial port
                    connectAP02COMPrinter();
                    break;
                default:
                    break;
            }
        }
    }

    public void connectAP02COMPrinter() {
        SerialPortConfigBean serialPortConfigBean = new SerialPortConfigBean();
        // The device path and baud rate are fixed here rather than read from preferences.
        serialPortConfigBean.setFile(new File("/dev/ttyMT1"));
        serialPortConfigBean.setBaudrate(115200);
        connectSerialPort(serialPortConfigBean);
        // Power is switched on after the connect call returns.
        openAP02PrinterPower(true);
    }

    private void connectSerialPort(SerialPortConfigBean serialPortConfigBean) {

        PIFactory piFactory = new SerailPortFactory();
        PosInterface printerInterface = piFactory.create();
        printerInterface.setConfigObject(serialPortConfigBean);

        if (rtPrinter != null) {
            rtPrinter.setPosInterface(printerInterface);
            try {
                rtPrinter.connect(serialPortConfigBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeAP02PrinterPOwer() {
        // Power is cut only on the AP02 model when the stored connection type is serial (3).
        if ((MyTool.isAP02Model(myContext)) && (MyTool.getPrinterConType(myContext) == 3)) {
            openAP02PrinterPower(false);
        }
    }

    public void openAP02PrinterPower(boolean isOpen) {

        // If this system service is absent, the call does nothing.
        Sdk sdk = (Sdk) myContext.getSystemService("sinfone_sdk");
        if (sdk != null) {
            if (isOpen) {
                sdk.setIo(13, 1, 1);
            } else {
                sdk.setIo(13, 1, 0);
            }
        }
    }

    public void connectWifi() {
        // The defaults apply when nothing was stored; a stored port that is not a number makes
        // parseInt throw NumberFormatException before any connect.
        String strIp = MyTool.getSPString(myContext, Constent.SP_WIFI_IP, "192.168.0.0");
        String strPort = MyTool.getSPString(myContext, Constent.SP_WIFI_PORT, "9100");

        LogUtils.d(TAG, "MarloKKKK ip " + strIp + "  port " + strPort);

        WiFiConfigBean configObj = new WiFiConfigBean(strIp, Integer.parseInt(strPort));
        connectWifi(configObj);
    }

    public void connectWifi(WiFiConfigBean wiFiConfigBean) {
        PIFactory piFactory = new WiFiFactory();
        PosInterface printerInterface = piFactory.create();
        printerInterface.setConfigObject(wiFiConfigBean);

        // Exceptions from connect are printed and swallowed; isConnect changes only through
        // posObserverCallback.
        if (rtPrinter != null) {
            rtPrinter.setPosInterface(printerInterface);
            try {
                rtPrinter.connect(wiFiConfigBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void connectUSB(UsbConfigBean usbConfigBean) {

        UsbManager mUsbManager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);
        PIFactory piFactory = new UsbFactory();
        PosInterface printerInterface = piFactory.create();
        printerInterface.setConfigObject(usbConfigBean);
        if (rtPrinter != null) {
            rtPrinter.setPosInterface(printerInterface);
            // Without permission no connection is made: requestPermission returns at once and the
            // answer arrives on the pending intent.
            if (mUsbManager.hasPermission(usbConfigBean.usbDevice)) {
                try {
                    rtPrinter.connect(usbConfigBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mUsbManager.requestPermission(usbConfigBean.usbDevice, usbConfigBean.pendingIntent);                //for receive
            }
        }

    }

    /**
     * Reports the current grant only and never prompts the user.
     */
    public boolean checkUSBPermission(UsbDevice usbDevice){
        UsbManager mUsbManager = (UsbManager) myContext.getSystemService(Context.USB_SERVICE);
        boolean isUSBPermissionGranted = false;
        if(mUsbManager.hasPermission(usbDevice)){
            isUSBPermissionGranted = true;
        }else{
            isUSBPermissionGranted = false;
        }
        return isUSBPermissionGranted;
    }

    public void connectBluetooth(BluetoothEdrConfigBean bluetoothEdrConfigBean) {

        LogUtils.d(TAG, "MarloKK connectBluetooth");
        PIFactory piFactory = new BluetoothFactory();
        PosInterface printerInterface = piFactory.create();
        printerInterface.setConfigObject(bluetoothEdrConfigBean);
        if (rtPrinter != null) {
            rtPrinter.setPosInterface(printerInterface);
            try {
                rtPrinter.connect(bluetoothEdrConfigBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void disConnectPrinter() {
        // A request made while printing or while not connected is dropped, not deferred.
        if (rtPrinter != null && isConnect && !printingStatus) {
            rtPrinter.disConnect();
            // Unregisters this observer; a later connectPrinter adds it back.
            PrinterObserverManager.getInstance().clear();
            closeAP02PrinterPOwer();
            LogUtils.d(TAG,"MarloKK disConnectPrinter()");
        }
    }

    public void writeMsg(byte[] bytes) {
        if (rtPrinter != null) {
            // Bytes are dropped without notice when no interface is attached or the connected
            // callback has not yet arrived.
            if (rtPrinter.getPosInterface() != null && isConnect) {
                rtPrinter.writeMsg(bytes);
            }
        }
    }

    /**
     * Splits btMsg into blocks of contract*times bytes, writes them in order with a 5 ms pause
     * between them, then sends the remainder through writeMsg. For example, 2500 bytes with
     * contract 512 and times 2 give pkgNum 1024, loop 2 and least 452: two 1024-byte writes, then
     * 452 bytes. The full blocks go straight to rtPrinter, and only the remainder passes the
     * connection check. A null btMsg does nothing, and a product of zero makes the division throw
     * ArithmeticException.
     */
    public void writeSubcontractMsg(byte[] btMsg,int contract,int times){
        if(btMsg!=null){
            int cmdSumLen = btMsg.length;
            int pkgNum = contract*times;
            int loop = cmdSumLen / pkgNum;
            int least = cmdSumLen % pkgNum;
            LogUtils.d(TAG,"MarloKK writeMsg loop : "+loop);


            for (int i = 0; i < loop; i++) {
                // A cancel drops the current block, any later blocks and the tail; the flag stays
                // true until the next connected callback.
                if(isPrintCancel){
                    LogUtils.d(TAG,"MarloKK writeMsg cancel "+i);
                    return;
                }
                byte[] btSend = new byte[pkgNum];
                for (int j = 0; j < pkgNum; j++) {
                    btSend[j] = btMsg[i * pkgNum + j];
                }
                rtPrinter.writeMsg(btSend);
                try {
                    // An interrupt during the pause is printed and the loop carries on.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // least can be 0, which gives an empty final write.
            byte[] btLeast = new byte[least];
            for (int i = 0; i < btLeast.length; i++) {
                btLeast[i] = btMsg[loop * pkgNum + i];
            }
            writeMsg(btLeast);
        }
    }

    /**
     * Uses the same chunking with a fixed 1024-byte unit: times 2 gives 2048-byte blocks, so 5000
     * bytes become two blocks and a 904-byte tail. Unlike the three-argument form, the whole
     * transfer is skipped when not connected, and btMsg must not be null.
     */
    public void writeSubcontractMsg(byte[] btMsg,int times) {
        if (rtPrinter != null) {
            if (rtPrinter.getPosInterface() != null && isConnect) {
                int cmdSumLen = btMsg.length;
                int pkgNum = 1024*times;
                int loop = cmdSumLen / pkgNum;
                int least = cmdSumLen % pkgNum;
                LogUtils.d(TAG,"MarloKK writeMsg loop : "+loop);


                for (int i = 0; i < loop; i++) {
                    if(isPrintCancel){
                        LogUtils.d(TAG,"MarloKK writeMsg cancel "+i);
                        return;
                    }
                    byte[] btSend = new byte[pkgNum];
                    for (int j = 0; j < pkgNum; j++) {
                        btSend[j] = btMsg[i * pkgNum + j];
                    }
                    rtPrinter.writeMsg(btSend);
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                byte[] btLeast = new byte[least];
                for (int i = 0; i < btLeast.length; i++) {
                    btLeast[i] = btMsg[loop * pkgNum + i];
                }
                // The tail is written directly, even when it is empty.
                rtPrinter.writeMsg(btLeast);

            }
        }
    }

    //事件回调通知刷新UI
    @Override
    public void posObserverCallback(PosInterface printerInterface, int state) {
        // Every state, including ones not handled below, is posted as an Integer on the default
        // EventBus before isConnect changes.
        EventBus.getDefault().post(state);
        switch (state) {
            case 1: // connected
                if (rtPrinter != null) {
                    // A new connection clears any leftover cancel, so the chunk loops of the next
                    // job run.
                    isPrintCancel = false;
                    LogUtils.d(TAG, "MarloKK printerObserverCallback " + printerInterface.getConfigObject().toString() + " connected");
                    // The interface that reports the connection replaces the one attached during
                    // connect.
                    rtPrinter.setPosInterface(printerInterface);
                    isConnect = true;
                } else {
                    LogUtils.d(TAG, "MarloKK printerObserverCallback rtPrinter is null");
                    isConnect = false;
                }
                break;
            case 0: // disconnected
                isConnect = false;
                // The config object is only logged here; these null checks let a disconnect be
                // reported without an interface.
                if (printerInterface == null || printerInterface.getConfigObject() == null) {
                    LogUtils.d(TAG, "MarloKK printerObserverCallback disconnect");
                } else {
                    LogUtils.d(TAG, "MarloKK printerObserverCallback " + printerInterface.getConfigObject().toString() + " disconnect");
                }
            default:
                break;
        }
    }

    /**
     * Data read back from the printer is ignored.
     */
    @Override
    public void posReadMsgCallback(PosInterface printerInterface, byte[] bytes) {

    }

}
