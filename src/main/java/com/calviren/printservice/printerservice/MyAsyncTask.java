/*
 * Renders the print job's PDF file into page bitmaps on a background thread and sends each page to
 * the printer as ESC commands through PrinterManager, repeating the whole page set once per copy.
 * Progress accumulates in mProgress, which each publishMyProgess call raises by mProgressIdx; each
 * phase sets that step first, and the total reaches RtPrinterService as MSG_SHOW_PROGRESS.
 * Outcomes go to the same service as cancel, fail or complete messages. PrinterManager's printing
 * flag is set when the work starts and cleared by whichever path ends the task. Paper width,
 * margins, page spacing and print effect are read from stored settings through MyTool.
 */
package com.calviren.printservice.printerservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.util.Log;

import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;
import com.calviren.printservice.util.LogUtils;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.factory.cmd.CmdFactory;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 用于具体打印
 */
public class MyAsyncTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "MyAsyncTask";
    /**
     * The job whose copy count is read at construction; it is attached to every cancel, fail and
     * complete message sent to the service.
     */
    private final PrintJob printJob;
    private final WeakReference<RtPrinterService> printerServiceWeakReference;
    private final RtPrinterService printerService;
    private final Context myContext;
    private final int copies;

    private static final String BITMAPERR = "Bitmap error";
    private static final String CANCEL = "PrintJob is canceled";
    private static final String DISCONECT = "Printer is disconnected";
    private static final String FINISH = "Print finish";
    private static final String WIFIERR = "WIFI error";
    private static final String UNKNOWNERR = "Unknown error";
    private final File file;
    /**
     * Set before each page is printed: true only for the last page of the current copy, so
     * escPrint adds the bottom margin and a full cut after that page, and only pageSpace line
     * feeds after the others.
     */
    private boolean lastPage = false;
    private final PrinterManager printerManager;
    /**
     * Line feeds between pages, chosen in onPreExecute from a stored setting.
     */
    private int pageSpace = 0;
    /**
     * Latest Wi-Fi state from MyTool.checkWifiState, refreshed only when the printer connection
     * type is 2.
     */
    private int wifiStatus = Constent.WIFI_BEST_STRONG;
    /**
     * Running progress total. Each publishMyProgess call adds mProgressIdx to it, so every phase
     * sets mProgressIdx to the step it wants per call.
     */
    int mProgress = 0;
    int mProgressIdx = 0;

    public MyAsyncTask(File file, PrintJob printJob, RtPrinterService printerService, PrinterManager printerManager) {
        this.file = file;
        this.printJob = printJob;
        printerServiceWeakReference = new WeakReference<>(printerService);
        copies = printJob.getInfo().getCopies();
        this.printerService = printerServiceWeakReference.get();
        this.printerManager = printerManager;
        myContext = printerService.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {

        // The printing flag is cleared by handleCancle, handleJobFail, onPostExecute or
        // onCancelled, whichever ends the task.
        printerManager.setPrintingStatus(true);
        int i,k;
        // A printer that is not connected fails the job before any PDF rendering is done.
        if (! printerManager.getIsConnect()) {
            handleJobFail(R.string.tip_cantconnect, R.string.tip_cant_find_device);
            return DISCONECT;
        }
        if (isCancelled()) {
            handleCancle(R.string.tip_printing_cancel);
            return CANCEL;
        }
        // A null list means the PDF could not be opened or rendered, including running out of
        // memory, and is reported as a file error, as is an empty list, which has nothing to print.
        ArrayList<Bitmap> printeBmp = pdfToBitmap(file);
        if (printeBmp != null && !printeBmp.isEmpty()) {
            // Each page sent makes five publishMyProgess calls in escPrint, so this spreads about
            // 50 points over all pages of all copies using integer division. For example, 2 copies
            // of 3 pages gives 50/6/5 = 1, which adds 30 points. More than 50 pages in total gives
            // a step of 0.
            mProgressIdx = 50 / (copies*printeBmp.size()) / 5;
            for (i = 1; i <= copies; i++) {
                for (k = 0; k < printeBmp.size(); k++) {
                    try {
                        if (isCancelled()) {
                            handleCancle(R.string.tip_printing_cancel);
                            return CANCEL;
                        }
                        // lastPage is recomputed inside each copy, so every copy ends with its own
                        // margin and cut.
                        if (k == printeBmp.size() - 1) {
                            lastPage = true;
                        } else {
                            lastPage = false;
                        }
                        // ERR_DISCONNECT, ERR_FILE_TOO_BIG (the bitmap cannot be printed) and the
                        // Wi-Fi codes WIFI_VERY_WEAK and WIFI_NOT_CONNECT stop the job. Any other
                        // value means the page was sent.
                        int result = escPrint(printeBmp.get(k));
                        if (result == Constent.ERR_DISCONNECT) {
                            handleJobFail(R.string.tip_cantconnect, R.string.tip_cant_find_device);
                            return DISCONECT;
                        } else if (result == Constent.ERR_FILE_TOO_BIG) {
                            handleJobFail(R.string.tip_filebig, R.string.tip_file_err);
                            return BITMAPERR;
                        }else if (result == Constent.WIFI_NOT_CONNECT) {
                            handleJobFail(R.string.tip_wifidisconnect, R.string.tip_wifidisconnect);//路由器断开
                            return WIFIERR;
                        }
                        else if (result == Constent.WIFI_VERY_WEAK) {
                            handleJobFail(R.string.tip_wifiweak, R.string.tip_wifiweak);
                            return WIFIERR;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleCancle(R.string.tip_something_wrong);
                        return UNKNOWNERR;
                    }
                }
            }
        } else {
            handleJobFail(R.string.tip_filebig, R.string.tip_file_err);
            return BITMAPERR;
        }
        try {
            // Clearing the step before setting 100 makes this publish report exactly 100. The task
            // then waits one second before returning FINISH, which leads to onPostExecute.
            mProgressIdx = 0;
            mProgress = 100;
            publishMyProgess();
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return FINISH;

    }

    /**
     * Sends the ESC header command on its own, ahead of each page's command buffer. Nothing is
     * sent when printerManager is null.
     */
    private void printerInit(){
        CmdFactory escFac = new EscFactory();
        Cmd escCmd = escFac.create();
        if (printerManager != null){
            printerManager.writeMsg(escCmd.getHeaderCmd());
        }
    }

    /**
     * pdf to bitmap
     */
    private ArrayList<Bitmap> pdfToBitmap(File file) {

        // All pages are rendered and held in memory before the first one is printed.
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        // Below Lollipop, where PdfRenderer does not exist, nothing is rendered, and the empty
        // list leads doInBackground to report a file error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PdfRenderer mPdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_ONLY));
                int pageCount = mPdfRenderer.getPageCount();

                // The first publish adds 10. Each page then publishes twice, and one more publish
                // follows the loop, with a step of 40/pageCount/4. For 2 pages the step is 40/2/4
                // = 5, so progress reaches 10 + 4*5 + 5 = 35.
                mProgressIdx = 10;
                publishMyProgess();
                mProgressIdx = 40 / pageCount / 4;
                for (int i = 0; i < pageCount; i++) {
                    // 获取第i页
                    PdfRenderer.Page page = mPdfRenderer.openPage(i);
                    // 设置pdf的pageBitmap宽高，放大3倍
                    int pw = page.getWidth() * 3;
                    int ph = page.getHeight() * 3;
                    // At 3x scale in ARGB_8888 (4 bytes per pixel), a 612 by 792 page becomes 1836
                    // by 2376 pixels, about 17.4 MB. This is why OutOfMemoryError is caught below.
                    Bitmap pageBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
                    //把每一页PDF显示成Bitmap
                    publishMyProgess();
                    Canvas tempCanvas = new Canvas(pageBitmap);
                    // A new ARGB_8888 bitmap starts transparent, so white is filled first and the
                    // rendered page ends up on a white background.
                    tempCanvas.drawColor(Color.WHITE);
                    tempCanvas.drawBitmap(pageBitmap,
                            0, 0, null);
                    publishMyProgess();
                    Rect r = new Rect(0, 0, pw, ph);

                    // The destination rect covers the whole bitmap, so the page content is scaled
                    // to fill the 3x size.
                    page.render(pageBitmap, r, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                    bitmaps.add(pageBitmap);
                    //关闭当前页面
                    page.close();
                }

                // 关闭文档
                mPdfRenderer.close();
            } catch (IOException e) {
                LogUtils.d(TAG, "KaesonKK pdfToBitmap wrong " + e.getMessage());
                e.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
        // One last step after the loop. Below Lollipop mProgressIdx is still 0 here, so progress
        // does not move.
        publishMyProgess();
        return bitmaps;
    }

    /**
     * esc print
     */
    private int escPrint(Bitmap mBitmap) throws Exception {

        // The return value is ERR_FILE_TOO_BIG, ERR_DISCONNECT, WIFI_VERY_WEAK or WIFI_NOT_CONNECT
        // when the page's commands are not written. Otherwise it is the chunk count disPad, which
        // stays 6 for a non-Wi-Fi send.
        publishMyProgess();
        printerInit();//初始化打印机
        Bitmap resizeBmp;
        // A stored type of 58 becomes 48 and 80 becomes 72, and the bitmap width limit below is
        // size*8, so 384 or 576. Any other stored value is used unchanged.
        int size = MyTool.getSPInt(myContext, Constent.SP_PRINTER_TYPE, 58);
        // The bottom margin is counted in line feeds after the last page. No stored value (-1)
        // gives 6, and a stored value n gives n+1, so 0 gives 1.
        int space = MyTool.getSPInt(myContext, Constent.SP_BOTTOM_MARGIN, -1);
        if (space == -1)
            space = 6;
        else
            space ++;
        int disPad = 6;
        if (size == 58)
            size = 48;
        if (size == 80)
            size = 72;

        // A null result from MyTool.resizeBmp marks the page as unprintable, and no page commands
        // are written for it.
        resizeBmp = MyTool.resizeBmp(myContext, mBitmap);
        publishMyProgess();
        if (resizeBmp == null) {
            LogUtils.d(TAG, "KaesonKK escPrint() resizeBmp null");
            disPad = Constent.ERR_FILE_TOO_BIG;//图片无法打印
        } else {
            LogUtils.d(TAG, "KaesonKK escPrint() w: " + resizeBmp.getWidth());
            LogUtils.d(TAG, "KaesonKK escPrint() h: " + resizeBmp.getHeight());
            int w = resizeBmp.getWidth();
            int h = resizeBmp.getHeight();
            CmdFactory escFac = new EscFactory();
            Cmd escCmd = escFac.create();
            CommonSetting commonSetting = new CommonSetting();
            commonSetting.setAlign(1);
            escCmd.append(escCmd.getCommonSettingCmd(commonSetting));
            BitmapSetting bitmapSetting = new BitmapSetting();
            // Effect 0 prints in multi-color mode, 1 in single-color mode, and any other value in
            // text-picture mode.
            int effect = MyTool.getSPInt(myContext, Constent.SP_EFFECT, 0);
            if (effect == 0)
                bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_MULTI_COLOR);
            else if (effect == 1)
                bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_COLOR);
            else
                bitmapSetting.setBmpPrintMode(BmpPrintMode.MODE_TEXT_PICTURE);
            bitmapSetting.setBimtapLimitWidth(size * 8);
            escCmd.append(escCmd.getBitmapCmd(bitmapSetting, resizeBmp));
            publishMyProgess();
            if (lastPage) {
                for (int i = 0; i < space; i++) {
                    escCmd.append(escCmd.getLFCRCmd());
                }
                escCmd.append(escCmd.getAllCutCmd());
            } else {
                for (int i = 0; i < pageSpace; i++) {
                    escCmd.append(escCmd.getLFCRCmd());
                }
            }
            // The connection is checked again after the commands are built. If it has dropped,
            // nothing is written for the page and ERR_DISCONNECT is returned.
            if (!printerManager.getIsConnect()) {
                LogUtils.d(TAG, "KaesonKK printer no connect");
                disPad = Constent.ERR_DISCONNECT;//打印机断开
            } else {
                publishMyProgess();
                // Over Wi-Fi the command is split into disPad chunks. Weaker signal means fewer
                // chunks (WIFI_BEST_STRONG gives 6, WIFI_BETTER_STRONG 5, WIFI_STRONG 4). Taller
                // pages also lower the count: for example, w=384 and h=1700 gives a ratio of about
                // 4.4, so 3 chunks.
                if (MyTool.getPrinterConType(myContext) == 2) {
                    // WIFI_VERY_WEAK and WIFI_NOT_CONNECT return at once without writing, which
                    // stops the job.
                    wifiStatus = MyTool.checkWifiState(myContext);
                    LogUtils.d(TAG, "KaesonKK wifiStatus: " + wifiStatus);
                    if (wifiStatus==Constent.WIFI_VERY_WEAK){
                        disPad = Constent.WIFI_VERY_WEAK;
                        return disPad;
                    }else if (wifiStatus==Constent.WIFI_NOT_CONNECT){
                        disPad = Constent.WIFI_NOT_CONNECT;
                        return disPad;
                    }else if (wifiStatus == Constent.WIFI_BEST_STRONG) {
                        disPad = 6;
                        if (w * 2.8 < h && h <= w * 4)
                            disPad = 4;
                        else if (w * 4 < h && h <= w * 5)
                            disPad = 3;
                        else if (w * 5 < h && h <= w * 6)
                            disPad = 2;
                        else if (w * 6 < h)
                            disPad = 1;
                    } else if (wifiStatus == Constent.WIFI_BETTER_STRONG) {
                        disPad = 5;
                        if (w * 2.8 < h && h <= w * 4)
                            disPad = 4;
                        else if (w * 4 < h && h <= w * 5)
                            disPad = 3;
                        else if (w * 5 < h && h <= w * 6)
                            disPad = 2;
                        else if (w * 6 < h)
                            disPad = 1;
                    } else if (wifiStatus == Constent.WIFI_STRONG) {
                        disPad = 4;
                        if (w * 2.8 < h && h <= w * 4)
                            disPad = 4;
                        else if (w * 4 < h && h <= w * 5)
                            disPad = 3;
                        else if (w * 5 < h && h <= w * 6)
                            disPad = 2;
                        else if (w * 6 < h)
                            disPad = 1;
                    } else if (wifiStatus == Constent.WIFI_WEAK) {
                        // WIFI_WEAK is reported the same way as a very weak signal.
                        disPad = Constent.WIFI_VERY_WEAK;
                        return disPad;
                    }

                    // A Wi-Fi status outside the listed ones leaves disPad at its starting 6.
                    LogUtils.d(TAG, "KaesonKK escPrint() times: " + disPad);
                    // Sends the whole page buffer split into disPad chunks.
                    printerManager.writeSubcontractMsg(escCmd.getAppendCmds(), disPad);
                } else {
                    // Other connection types send the page buffer in a single write.
                    printerManager.writeMsg(escCmd.getAppendCmds());
                }
                LogUtils.d(TAG, "KaesonKK escPrint() writeMsg");
                publishMyProgess();
            }
        }
        return disPad;

    }


    /**
     * 取消处理
     */
    private void handleCancle(int statusId) {
        // MSG_JOBCANCEL reports a cancellation and MSG_JOBFAIL a failure. Both set the cancel flag
        // and cancel the task, so onPostExecute is skipped and the completion message is not sent.
        printerService.sendHanderMsg(Constent.MSG_JOBCANCEL,
                statusId, -1, printJob);
        printerManager.setPrintCancel(true);
        printerManager.setPrintingStatus(false);
        // cancel(true) also interrupts the worker thread. doInBackground returns right after this,
        // and AsyncTask then calls onCancelled, which clears the flag and deletes the file.
        cancel(true);
    }

    /**
     * 任务异常处理
     */
    private void handleJobFail(int tipID, int statusId) {
        // Unlike a cancellation, a failure carries two string IDs, a tip and a status text; in the
        // Wi-Fi cases the same ID fills both.
        printerService.sendHanderMsg(Constent.MSG_JOBFAIL, tipID,
                statusId, printJob);
        printerManager.setPrintCancel(true);
        printerManager.setPrintingStatus(false);
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        LogUtils.d(TAG, "KaesonKKKK onPreExecute");
        publishMyProgess();
        // Stored page spacing 0, 1 and 2 gives 0, 3 and 5 line feeds between pages. Any other
        // value leaves the default of 0.
        int tPageSpace = MyTool.getSPInt(myContext, Constent.SP_PAGE_SPACE, 0);
        if (tPageSpace == 0)
            pageSpace = 0;
        else if (tPageSpace == 1)
            pageSpace = 3;
        else if (tPageSpace == 2)
            pageSpace = 5;
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        LogUtils.d(TAG, "KaesonKKKK onPostExecute");
        try {
            // This runs on the main thread after doInBackground returns FINISH, so the completion
            // message follows about three seconds after 100 is reported (1 s in the task plus 2 s
            // here).
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.d("KaesonKK", "err " + e.getMessage());
            e.printStackTrace();
        }
        printerManager.setPrintingStatus(false);
        printerService.sendHanderMsg(Constent.MSG_JOBCOMPLETE, R.string.tip_printing_complete, -1, printJob);
        printerManager.setJobFinish(true);
        // The rendered PDF file is deleted once the job is reported complete.
        file.delete();
    }

    /**
     * Looks up the device for the Bluetooth address saved in settings.
     */
    private BluetoothDevice getBTDevice(){
        BluetoothDevice BTDevice = null;
        // An empty stored address returns null without a lookup.
        String BTDeviceAdd = MyTool.getSPString(myContext, Constent.SP_BT_ADD, "");
        if (!BTDeviceAdd.equals("")) {
            BTDevice = MyTool.getBlueToothDevices(BTDeviceAdd);
        }
        return  BTDevice;
    }

    private void publishMyProgess(){
        mProgress += mProgressIdx;
        publishProgress(mProgress);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Each progress value goes to the service as MSG_SHOW_PROGRESS, with the value as the
        // first argument and no print job attached.
        printerService.sendHanderMsg(Constent.MSG_SHOW_PROGRESS, values[0], -1, -1);
        LogUtils.d(TAG, "KaesonKKKK onProgressUpdate values: " + values[0]);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        LogUtils.d(TAG, "KaesonKKKK onCancelled s: " + s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Reached through onCancelled(String) after cancel(true), for user cancels and failures
        // alike, so the PDF file is also removed on those paths.
        printerManager.setPrintingStatus(false);
        file.delete();
        LogUtils.d(TAG, "KaesonKKKK onCancelled");
    }

    /**
     * Returns true only while the printer is connected and the task has not been cancelled.
     */
    private boolean checkShowProcessToast() {
        //判断打印机连接状态
        if (! printerManager.getIsConnect())
            return false;
        else if (isCancelled())//被关闭了
            return false;
        return true;
    }

}
