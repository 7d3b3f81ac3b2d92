// Stand-in for com.hjq.toast.ToastUtils (hjq's Toast library), which no package registry serves.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows plain toasts on the main thread from any thread, keeping the last one so cancel() can
 * hide it.
 */
public final class ToastUtils {

    private static Application application;
    private static Handler handler;
    private static Toast toast;
    private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private static int xOffset;
    private static int yOffset;

    public static void init(Application app) {
        application = app;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A gravity without a horizontal part is centred horizontally.
     */
    public static void setGravity(int g, int x, int y) {
        gravity = (g & Gravity.HORIZONTAL_GRAVITY_MASK) == 0 ? g | Gravity.CENTER_HORIZONTAL : g;
        xOffset = x;
        yOffset = y;
    }

    public static void show(int resId) {
        show(application.getText(resId));
    }

    public static void show(final CharSequence text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(application, text, Toast.LENGTH_SHORT);
                toast.setGravity(gravity, xOffset, yOffset);
                toast.show();
            }
        });
    }

    public static void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
