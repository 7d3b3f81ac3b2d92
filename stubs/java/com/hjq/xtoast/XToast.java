// Stand-in for com.hjq.xtoast.XToast (hjq's floating-window toast library), which no package
// registry serves.
package com.hjq.xtoast;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A toast-like view in an overlay window. It is removed when the duration ends; a duration set
 * while shown counts from the moment it is set.
 */
public class XToast<X extends XToast<?>> {

    private final Application application;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            if (showing) {
                windowManager.removeView(view);
                showing = false;
            }
        }
    };
    private View view;
    private int duration;
    private boolean showing;

    @SuppressWarnings("deprecation")
    public XToast(Application application) {
        this.application = application;
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
    }

    public X setView(int layoutId) {
        view = LayoutInflater.from(application).inflate(layoutId, null);
        return self();
    }

    /**
     * A gravity without a horizontal part is centred horizontally.
     */
    public X setGravity(int gravity) {
        params.gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0
                ? gravity | Gravity.CENTER_HORIZONTAL : gravity;
        return self();
    }

    public X setYOffset(int y) {
        params.y = y;
        return self();
    }

    public X setText(int viewId, int stringId) {
        return setText(viewId, application.getText(stringId));
    }

    public X setText(int viewId, CharSequence text) {
        ((TextView) view.findViewById(viewId)).setText(text);
        return self();
    }

    public X setDuration(int duration) {
        this.duration = duration;
        if (showing) {
            scheduleRemove();
        }
        return self();
    }

    public boolean isShow() {
        return showing;
    }

    public void show() {
        windowManager.addView(view, params);
        showing = true;
        scheduleRemove();
    }

    private void scheduleRemove() {
        handler.removeCallbacks(removeRunnable);
        if (duration > 0) {
            handler.postDelayed(removeRunnable, duration);
        }
    }

    @SuppressWarnings("unchecked")
    private X self() {
        return (X) this;
    }
}
