/*
 * Shows short messages on screen through two paths: the ToastUtils library, and the platform Toast
 * API driven by makeToast. Three static fields are shared by all callers: one reused Toast, one
 * Timer for repeating messages, and a flag that mutes makeToast. showLongToast starts a repeating
 * timer that cancelToast stops. hideMyToast sets the flag, and only showLongToast clears it again.
 * The showToast and showMyToast variants post their work to the main looper, so callers on any
 * thread can use them.
 */
package com.calviren.printservice.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.hjq.toast.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MyToast {
    private static Toast toast;
    private static Timer timer = null;
    /**
     * Set by hideMyToast and cleared only by showLongToast; while true, makeToast shows nothing,
     * so every showToast call is dropped.
     */
    private static boolean isToastCancle = false;

    public static void show(int msgId) {
        // The gravity call is static, so each show sets its own bottom offset: 30 here, 50 for
        // text messages in show(String).
        ToastUtils.setGravity(Gravity.BOTTOM, 0, 30);
        ToastUtils.show(msgId);

    }

    public static void cancel() {
        ToastUtils.cancel();
    }

    public static void show(String message) {
        ToastUtils.setGravity(Gravity.BOTTOM, 0, 50);
        ToastUtils.show(message);
    }

    public static void showNomalToast(Context context, int messageId) {
        // Runs on the calling thread and makes a new toast each time; it does not check the
        // hideMyToast flag.
        Toast.makeText(context,context.getResources().getString(messageId),Toast.LENGTH_LONG).show();

    }

    @SuppressLint("ShowToast")
    private static void makeToast(Context context, String message) {

        if (!isToastCancle) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above a new toast is made on each call, and it replaces the
                    // reference that hideMyToast cancels.
                    toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Older versions reuse one toast instance instead of stacking new ones
                    if (toast == null) {

                        // The application context is used because this toast stays in a static
                        // field and is reused on later calls.
                        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
                    } else {
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setText(message);
                    }
                    toast.show();

                }
            } catch (Exception e) {
                // Failures are only printed, so the caller gets no sign that nothing was shown.
                e.printStackTrace();
            }
        }

    }

    public static void showLongToast(Context context, final int toastInt) {
        // Clears the mute flag, so showToast calls made after this work again.
        isToastCancle = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        }
        final long periodTime = 5000;
        // A daemon timer, so a repeat left running does not keep the process alive. The first show
        // happens at once (delay 0), then every 5000 ms. A repeat already running is stopped
        // first, so cancelToast() always reaches the one left.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        // Re-show the message every period until cancelToast() is called
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ToastUtils.setGravity(Gravity.BOTTOM, 0, 30);
                // Runs on the timer's own thread, not on the main looper that showToast uses.
                ToastUtils.show(toastInt);

            }
        };
        timer.schedule(timerTask, 0, periodTime);
    }

    public static void cancelToast() {
        if (timer != null) {
            timer.cancel();
        }
        // Set to null so the next showLongToast starts with a new timer instead of cancelling this
        // one again.
        timer = null;
        ToastUtils.cancel();
    }

    public static void hideMyToast() {
        // Only makeToast checks this flag; ToastUtils messages and a running repeat timer keep
        // showing.
        isToastCancle = true;
        if (toast != null) {
            toast.cancel();
        }
    }

    public static void showToast(final Context context, final String toastStr) {
        // Posting to the main looper means makeToast and the shared toast field are used only on
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                makeToast(context, toastStr);
            }
        });

    }

    public static void showMyToast(final Context context, final int toastInt) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showNomalToast(context, toastInt);
            }
        });

    }

    public static void showToast(final Context context, final int toastInt) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The string is resolved inside the posted task, when it runs on the main thread.
                makeToast(context, context.getResources().getString(toastInt));
            }
        });

    }
}
