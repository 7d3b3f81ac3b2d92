/*
 * Application subclass that sets up the toast and crash-report libraries once at process start and
 * holds one PrinterManager that other components store and fetch through its setter and getter.
 */
package com.calviren.printservice;

import android.app.Application;

import com.hjq.toast.ToastUtils;
import com.calviren.printservice.printerservice.PrinterManager;
import com.tencent.bugly.crashreport.CrashReport;

public class MyApplication extends Application
{
    /**
     * Stays null until some caller sets it, so getPrinterManager can return null.
     */
    public PrinterManager printerManager = null;


    public void setPrinterManager(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    public PrinterManager  getPrinterManager (){
        return this.printerManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);//吐丝工具初始化

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);//腾讯bugly收集崩溃日志
    }
}
