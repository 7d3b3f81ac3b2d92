/*
 * Calls MyToast.showLongToast twice with the same text, cancels, lets the main looper settle,
 * clears the recorded toasts, then waits past a 5 s repeat period and checks that no toast was
 * shown after the cancel.
 */
package com.calviren.printservice.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calviren.printservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyToastTest {

    @Test
    public void cancelStopsTheRepeatAfterASecondLongToast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MyToast.showLongToast(app, R.string.tip_wait);
        MyToast.showLongToast(app, R.string.tip_wait);
        MyToast.cancelToast();
        // The short wait and idle let work posted by the two calls and the cancel run before the
        // toast record is cleared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the record here means the final count covers only the window after cancelToast.
        ShadowToast.reset();
        // past the 5 s period of a repeat
        Thread.sleep(5300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
