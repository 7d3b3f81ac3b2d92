/*
 * Serves the print service side: it shares one PrinterManager with the application, hands out
 * discovery sessions and carries each queued job from the system to a MyAsyncTask. A queued job is
 * posted to a handler after a delay chosen from the connection type and from whether the printer
 * is already connected. The handler then copies the document to a file and starts the task. Other
 * classes, such as the discovery session, report back through sendHanderMsg, whose messages
 * complete, fail or cancel jobs and update a single reusable toast. The manager, session and task
 * are held in static fields.
 */
package com.calviren.printservice.printerservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.view.Gravity;

import com.hjq.xtoast.XToast;
import com.calviren.printservice.MyApplication;
import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;
import com.calviren.printservice.util.LogUtils;
import com.calviren.printservice.util.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RtPrinterService extends PrintService {
  private static final String TAG = "RtPrinterService";
  private static RtPrintDiscoverySession rtPrinterDiscoverySession;
  /**
   * Created lazily during session creation. While it is null, onPrintJobQueued runs that setup
   * itself.
   */
  XToast xToast;
  private static PrinterManager printerManager;
  private static MyAsyncTask myAsyncTask;

  public MyApplication getApp() {
    return (MyApplication) getApplicationContext();
  }

  @Override
  protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
    LogUtils.d(TAG, "KaesonKK onCreatePrinterDiscoverySession()");
    // Reuses the application's manager, so connection and printing state outlive sessions and
    // service instances. A new manager is made and stored only when the application has none.
    printerManager = getApp().getPrinterManager();

    if (printerManager == null) {
      LogUtils.d(TAG, "KaesonKK onCreatePrinterDiscoverySession() printerManager=null,new one");
      printerManager = new PrinterManager(getApplicationContext());
      getApp().setPrinterManager(printerManager);
    }
    if (checkPrinterManagerNullPoint(printerManager)) {
      MyToast.show(R.string.tip_initfail);
      return null;
    }
    // Built once per service. The outcome and progress cases of myHandler use it, so it must exist
    // before those messages arrive.
    if (xToast == null) {
      xToast = new XToast<>(getApplication());
      xToast
          .setView(R.layout.toast_hint)
          .setGravity(Gravity.BOTTOM)
          .setYOffset(50);

    }
    // A new session is made on each call and receives the shared manager.
    rtPrinterDiscoverySession = new RtPrintDiscoverySession(this, printerManager);

    return rtPrinterDiscoverySession;
  }

  private boolean checkPrinterManagerNullPoint(PrinterManager printerManager) {
    if (printerManager == null) {
      return true;
    }
    return false;
  }

  @Override
  protected void onRequestCancelPrintJob(PrintJob printJob) {
    LogUtils.d(TAG, "KaesonKK onRequestCancelPrintJob()");
    // Flags cancellation on the manager, when one exists, before the job itself is cancelled.
    if (printerManager != null) printerManager.setPrintCancel(true);
    printJob.cancel();
  }

  @Override
  protected void onDisconnected() {
    super.onDisconnected();
    LogUtils.d(TAG, "KaesonKK onDisconnected()");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LogUtils.d(TAG, "KaesonKK onDestroy()");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    LogUtils.d(TAG, "KaesonKK onCreate()");
  }

  @Override
  protected void onConnected() {
    super.onConnected();
    LogUtils.d(TAG, "KaesonKK onConnected()");
  }

  @Override
  protected void onPrintJobQueued(final PrintJob printJob) {
    // A job can come before any discovery session of this instance, e.g. after a restart, so the
    // manager and the toast are made here the same way first.
    if (xToast == null) onCreatePrinterDiscoverySession();
    if (printerManager != null) {
      LogUtils.d(TAG, "KaesonKK onPrintJobQueued() connectPrinter");
      printerManager.connectPrinter();
    }
    // The delay is in milliseconds: 500 by default, 2500 for connection types 0 and 1, and 1 when
    // the manager already reports a connection, which overrides both. For example, an unconnected
    // Bluetooth printer waits 2500 ms.
    long delayTime = 500;
    if (MyTool.getPrinterConType(getApplicationContext()) == 0 || MyTool.getPrinterConType(getApplicationContext()) == 1) { //蓝牙或USB
      delayTime = 2500;
    }
    if (printerManager.getIsConnect()) {
      delayTime = 1;
    }
    LogUtils.d(TAG, "KaesonKK onPrintJobQueued() delaytime = " + delayTime);
    // The job travels as the message object and is handled after the delay.
    Message message = myHandler.obtainMessage(Constent.MSG_JOBSTART, printJob);
    myHandler.sendMessageDelayed(message, delayTime);

  }

  /**
   * Any exception here, including a failed copy, fails the job with the exception's message.
   */
  private void handlePrintJob(PrintJob printJob) {
    try {
      // A job that left the queued state during the delay is not started; only a tip is shown.
      if (!printJob.isQueued()) {
        LogUtils.d(TAG, "KaesonKK onPrintJobQueued isnotQueued");
        MyToast.show(R.string.tip_something_wrong);
        return;
      }
      printJob.start();
      // One copy per job, deleted by its task, so a job queued while another waits or prints
      // cannot replace the file that one has yet to read.
      String fileName = "PRINTSERVICE" + printJob.getId().hashCode() + ".pdf";

      File outFile = new File(getFilesDir(), fileName);
      // Removes a leftover file with the same name before writing.
      if (outFile.exists()) outFile.delete();
      int BUFFER_SIZE = 8192;
      ParcelFileDescriptor.AutoCloseInputStream input =
          new ParcelFileDescriptor.AutoCloseInputStream(
              printJob.getDocument().getData());

      byte[] buffer = new byte[BUFFER_SIZE];
      FileOutputStream fileOutputStream = null;
      try {
        fileOutputStream = new FileOutputStream(outFile);

        int length;
        // read returns -1 at end of stream, which ends the copy.
        while ((length = input.read(buffer)) > 0) {
          fileOutputStream.write(buffer, 0, length);

        }

      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      } finally {
        // A copy error fails the job through the catch below, after both streams are closed.
        try {
          fileOutputStream.close();
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }


      // The static field keeps only the most recently started task.
      myAsyncTask = new MyAsyncTask(outFile, printJob, this, printerManager);
      myAsyncTask.execute();

    } catch (Exception e) {
      LogUtils.d(TAG, "KaesonKK handlePrintJob fail " + e.getMessage());
      printJob.fail(e.getMessage());
    }

  }

  @SuppressLint("HandlerLeak")
  private Handler myHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case Constent.MSG_JOBSTART:
          handlePrintJob((PrintJob) msg.obj);
          break;
        // The outcome cases only change the toast text and duration. Only MSG_SHOW_PROGRESS
        // calls show().
        case Constent.MSG_JOBCOMPLETE:
          // arg1 is the string resource for the toast.
          xToast.setText(R.id.toast_msg, msg.arg1);
          xToast.setDuration(3000);
          PrintJob printJob = (PrintJob) msg.obj;
          printJob.complete();
          break;
        case Constent.MSG_JOBFAIL:
          PrintJob failedJob = (PrintJob) msg.obj;
          // Here arg2 holds the toast text and arg1 the failure reason passed to the job, both as
          // string resources.
          xToast.setText(R.id.toast_msg, msg.arg2);
          xToast.setDuration(3000);
          failedJob.fail(getResources().getString(msg.arg1));
          break;
        case Constent.MSG_JOBCANCEL:
          xToast.setText(R.id.toast_msg, msg.arg1);
          xToast.setDuration(3000);
          PrintJob cancelledJob = (PrintJob) msg.obj;
          cancelledJob.cancel();
          break;
        case Constent.MSG_SHOW_PROGRESS:
          // When arg2 is 2, arg1 is a text resource shown for 15 s. Any other arg2 treats arg1 as
          // a percentage: 40 shows the progress label, "40 %, " and the wait tip for 30 s.
          if (msg.arg2 == 2) {
            xToast.setText(R.id.toast_msg, msg.arg1);
            xToast.setDuration(15000);
          } else {
            String s = getApp().getResources().getString(R.string.str_Current_progress) + msg.arg1 + " %, " + getApp().getResources().getString(R.string.tip_wait);
            xToast.setText(R.id.toast_msg, s);
            xToast.setDuration(30000);
          }
          // A toast already on screen just takes the new text and duration.
          if (!xToast.isShow())
            xToast.show();
          break;
      }
    }
  };

  /**
   * Lets other classes post results to the handler thread. obj may be any value; only the job start
   * and outcome cases cast it to PrintJob.
   */
  public void sendHanderMsg(int what, int arg1, int arg2, Object obj) {
    // Sent without delay, so messages are handled in the order posted. A what value that matches
    // no case is ignored.
    Message message = new Message();
    message.what = what;
    message.arg1 = arg1;
    message.arg2 = arg2;
    message.obj = obj;
    myHandler.sendMessage(message);
  }
}
