/*
 * Builds the single printer entry this print service shows to the system and keeps that entry
 * current. Discovery reads the saved connection type from preferences to make a description
 * string. It then checks activation and the manager's printing flag to choose between idle and
 * unavailable, and adds the entry through the session's own printer list. State tracking finds the
 * entry again, attaches capabilities built from saved paper settings and the device model, and
 * re-adds it with a fresh status. The description is held in a field between the two calls, so
 * tracking reuses what the last discovery computed.
 */
package com.calviren.printservice.printerservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.support.annotation.RequiresApi;

import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;
import com.calviren.printservice.util.LogUtils;
import com.calviren.printservice.util.MyToast;

import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RtPrintDiscoverySession extends PrinterDiscoverySession {
    private static String TAG = "RtPrintDiscoverySession";

  /**
   * Both fields are static, so each new session overwrites the context and service that every
   * instance sees. The static setPrinterCapabilities depends on a constructor having set
   * rtPrinterService first.
   */
  private static Context myContext;
  private static RtPrinterService rtPrinterService;
    private PrinterManager printerManager;
    /**
     * Written only by discovery, so tracking before any discovery in this session uses the empty
     * string. Branches that set nothing keep the previous value.
     */
    private String desc = "";

    public RtPrintDiscoverySession(
            RtPrinterService printService, PrinterManager printerManager) {
        LogUtils.d(TAG, "KaesonKK RtPrintDiscoverySession()");
        this.rtPrinterService = printService;
        this.printerManager = printerManager;
        this.myContext=printService.getApplicationContext();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        LogUtils.d(TAG, "KaesonKK onStartPrinterDiscovery");
        // The built entry is appended to the session's current list and the whole list is
        // re-added. Adding a printer whose id is already present updates that entry rather than
        // duplicating it.
        List<PrinterInfo> printers = getPrinters();



        // The localized model name is both the display name and the seed for the printer id, so
        // every discovery yields the same id and replaces the same entry.
        String localName = rtPrinterService.getResources().getString(R.string.str_model);

        // An unmatched type and case 4 leave desc as it was.
        switch (MyTool.getPrinterConType(myContext)) {
            //蓝牙
            case 0:
                // Each getBTDevice call rereads the saved address and looks the device up again.
                // With no saved address it returns null and desc is left unchanged.
                if (getBTDevice() != null) {
                    if (getBTDevice().getName() != null) {
                        desc = getBTDevice().getName();
                    } else {
                        // Used when the device reports no name. The single-space default applies
                        // only if the preference is absent.
                        desc = MyTool.getSPString(myContext, Constent.SP_BT_ADD, " ");
                    }
                }
                break;
            //USB
            case 1:
                // -1 marks an unsaved id. If either id is missing, nothing is set and desc keeps
                // its old value.
                int findPid = MyTool.getSPInt(myContext, Constent.SP_USB_PRODUCTID, -1);
                int findVid = MyTool.getSPInt(myContext, Constent.SP_USB_VENDORID, -1);
                if (findPid != -1 && findVid != -1) {
                    UsbDevice mUsbDevice = MyTool.getUSBDevices(myContext,findPid, findVid);
                    if (mUsbDevice != null) {
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(myContext, 0,
                                new Intent(myContext.getApplicationInfo().packageName), 0);

                        // With vendor id 1234 and product id 5678 saved and that device found,
                        // desc reads VID:1234;PID:5678. A saved pair whose device is not found
                        // clears desc.
                        desc = "VID:" + findVid + ";PID:" + findPid;
                    } else {
                        desc = "";
                    }
                }
                break;

            //WiFi
            case 2:
                // With nothing saved, desc becomes just " : ".
                desc = MyTool.getSPString(myContext, Constent.SP_WIFI_IP, "") + " : " +
                        MyTool.getSPString(myContext, Constent.SP_WIFI_PORT, "");
                break;
            //USB 转 RS232
            case 3:
                desc = myContext.getResources().getString(R.string.tip_AP02_default_com);

                break;
            //串口
            case 4:

                break;
        }
        //STATUS_UNAVAILABLE   STATUS_IDLE
        PrinterInfo myprinter=null;
        // The printer is blocked only when all three hold: activation checking is on, the app
        // package name equals the one written here, and the saved activation code is anything but
        // 1, including unset, which reads as -1.
        if (MyTool.checkActivation()&&MyTool.getAppName(myContext).equals("com.polpos.printservice")&&
                MyTool.getSPInt(myContext, Constent.SP_ACTIVATIONCODE, -1)!=1){
             myprinter = new PrinterInfo.Builder(rtPrinterService.generatePrinterId(localName), localName, PrinterInfo.STATUS_UNAVAILABLE)
                    .setDescription(desc).build();
            MyToast.show(rtPrinterService.getResources().getString(R.string.tip_activation_first));
            LogUtils.d(TAG, "KaesonKK RtPrintDiscoverySession polpos ACTIVATION fail");
        }else{
            // Otherwise the entry starts idle and is rebuilt below only if the manager reports a
            // job in progress.
            myprinter = new PrinterInfo.Builder(rtPrinterService.generatePrinterId(localName), localName, PrinterInfo.STATUS_IDLE)
                    .setDescription(desc).build();
            // While a job is printing the printer is listed as unavailable, and
            // MSG_SHOW_PROGRESS with arg2 2 shows the tip for 15 s.
            if (printerManager.getPrintingStatus()) {  //打印中
                myprinter = new PrinterInfo.Builder(rtPrinterService.generatePrinterId(localName), localName, PrinterInfo.STATUS_UNAVAILABLE)
                        .setDescription(desc).build( );
                rtPrinterService.sendHanderMsg(Constent.MSG_SHOW_PROGRESS, R.string.tip_printer_is_working, 2, -1);
            }
        }




        printers.add(myprinter);
        addPrinters(printers);
    }

    @Override
    public void onStopPrinterDiscovery() {
        LogUtils.d("KaesonKK", "onStopPrinterDiscovery");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        LogUtils.d("KaesonKK", "onValidatePrinters");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        LogUtils.d(TAG, "KaesonKK onStartPrinterStateTracking()");



        // The builders below copy this entry's id, name and other fields before overriding status,
        // description and capabilities.
        PrinterInfo current = findPrinterInfo(printerId);
        PrinterInfo updated;

        // Same activation test as in discovery. When it blocks, the method returns before
        // re-adding, so the session keeps the entry from discovery unchanged.
        if (MyTool.checkActivation()&&MyTool.getAppName(myContext).equals("com.polpos.printservice")&&
                MyTool.getSPInt(myContext, Constent.SP_ACTIVATIONCODE, -1)!=1){
             updated = new PrinterInfo.Builder(current)
                    .setDescription(desc).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build();
            MyToast.show(rtPrinterService.getResources().getString(R.string.tip_activation_first));
            LogUtils.d(TAG, "KaesonKK RtPrintDiscoverySession polpos ACTIVATION fail return");
            return;
        }

        // Rebuilt on every tracking start, so changed paper preferences take effect the next time
        // the printer is tracked.
        PrinterCapabilitiesInfo capabilities = setPrinterCapabilities(printerId);

        if(printerManager.getPrintingStatus()) {  //打印中
            updated = new PrinterInfo.Builder(current).setCapabilities(capabilities).
                    setDescription(desc).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build();
            rtPrinterService.sendHanderMsg(Constent.MSG_SHOW_PROGRESS,R.string.tip_printer_is_working,2,-1);
        }else{
            updated = new PrinterInfo.Builder(current).setCapabilities(capabilities).
                    setDescription(desc).setStatus(PrinterInfo.STATUS_IDLE).build();
        }

        // Re-adding replaces the entry with the same id, which now carries capabilities.
        List<PrinterInfo> list = getPrinters();
        list.add(updated);
        addPrinters(list);
    }

    /**
     * Linear search by id. Returns null when the session holds no entry with that id.
     */
    private PrinterInfo findPrinterInfo(PrinterId printerId) {
        List<PrinterInfo> printers = getPrinters();
        int printerCount = getPrinters().size();
        for (int i = 0; i < printerCount; i++) {
            PrinterInfo printer = printers.get(i);
            if (printer.getId().equals(printerId)) {
                return printer;
            }
        }
        return null;
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        LogUtils.d("KaesonKK", "RtPrintDiscoverySession onStopPrinterStateTracking");
    }

    @Override
    public void onDestroy() {
        LogUtils.d("KaesonKK", "RtPrintDiscoverySession onDestroy");
    }

    /**
     * MediaSize takes thousandths of an inch; the height is the width times the saved multiplier.
     * Example: type 1 with the default multiplier 2 gives 4000 by 8000. Any type other than 1, 2
     * or 3, including the default 0, gives 5000 wide.
     */
    private static PrinterCapabilitiesInfo setPrinterCapabilities(PrinterId pid){
        int printWidth;
        int paperType = MyTool.getSPInt(rtPrinterService.getApplicationContext(), Constent.SP_PAPER_TYPE, 0);
        if (paperType==3){
            printWidth=2000;
        }else if (paperType==2){
            printWidth=3000;
        }else if (paperType==1){
            printWidth=4000;
        }else{
            printWidth=5000;
        }
        float times = MyTool.getSPFloat(rtPrinterService.getApplicationContext(), Constent.SP_TIMES, 2);
        // Only prefixes the labels of the extra roll sizes.
        int printType = MyTool.getSPInt(rtPrinterService.getApplicationContext(), Constent.SP_PRINTER_TYPE, 58);
        //mobile smart printer
        String modle = android.os.Build.MODEL;

        PrinterCapabilitiesInfo printCapabilitiesInfo=null;
        // A model name containing any of these substrings gets one default size and no roll
        // choices. Every other device gets the default size plus four fixed ratios. Both branches
        // declare zero minimum margins, one resolution and monochrome as the only color mode.
        if (modle!=null&&
                (modle.contains("A1")||modle.contains("Y1")||modle.contains("P1")||modle.contains("S1"))){
            printCapabilitiesInfo = new PrinterCapabilitiesInfo.Builder(pid)
                    .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))

                    .addMediaSize(new PrintAttributes.MediaSize("CUS2", "Default",
                            printWidth, (int)(printWidth*times)), true)

                    .addResolution(new PrintAttributes.Resolution("R1","200x200", 72, 72), true)
                    .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes
                            .COLOR_MODE_MONOCHROME).build();
        }else {
            printCapabilitiesInfo = new PrinterCapabilitiesInfo.Builder(pid)
                    .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                    .addMediaSize(new PrintAttributes.MediaSize("CUS4", "Default",
                            printWidth, (int) (printWidth * times)).asPortrait(), true)
                    .addMediaSize(new PrintAttributes.MediaSize("CUS0", printType + " Roll(1:2.5)",
                            printWidth, (int) (printWidth * 2.5)).asPortrait(), false)
                    .addMediaSize(new PrintAttributes.MediaSize("CUS1", printType + " Roll(1:1.0)",
                            printWidth, printWidth * 1).asPortrait(), false)
                    .addMediaSize(new PrintAttributes.MediaSize("CUS2", printType + " Roll(1:1.5)",
                            printWidth, (int) (printWidth * 1.5)).asPortrait(), false)
                    .addMediaSize(new PrintAttributes.MediaSize("CUS3", printType + " Roll(1:2.0)",
                            printWidth, printWidth * 2).asPortrait(), false)
                    .addResolution(new PrintAttributes.Resolution("R1", "200x200", 72, 72), true)
                    .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                            PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
        }
        return printCapabilitiesInfo;
    }

    /**
     * Resolves the saved Bluetooth address through MyTool. An empty or unset address gives null
     * without a lookup.
     */
    private BluetoothDevice getBTDevice() {

        String BTDeviceAdd = "";
        BluetoothDevice BTDevice = null;
        BTDeviceAdd = MyTool.getSPString(myContext, Constent.SP_BT_ADD, "");

        if (!BTDeviceAdd.equals("")) {
            BTDevice = MyTool.getBlueToothDevices(BTDeviceAdd);
        } else {
            BTDevice = null;
        }
        return BTDevice;
    }
}
