/*
 * Drives the screens with Robolectric: each click records the intent it would start,
 * getNextStartedActivity reads it back, and the next activity is built from that intent, so its
 * extras reach it. The test then checks the version text and, for each policy row, the url extra,
 * the title and the loaded asset. It also checks that each back button finishes its activity.
 */
package com.calviren.printservice.printerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** About, reached from the settings screen, and the two bundled policy pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPolicyTest {

    @Test
    public void aboutShowsVersionAndOpensBothPagesAndBackFinishes() {
        // Both are set before setup(), so the settings activity is created with the launcher flag
        // stored and overlay drawing allowed.
        MyTool.saveSPBoolean(RuntimeEnvironment.getApplication(), Constent.SP_LAUNCHER, true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<PrintServiceSettingActivity> settings =
                Robolectric.buildActivity(PrintServiceSettingActivity.class).setup();
        settings.get().findViewById(R.id.ib_about_us).performClick();
        Intent toAbout = shadowOf(settings.get()).getNextStartedActivity();
        // The settings activity is torn down once its intent is captured; About is built on its
        // own from that intent.
        settings.pause().stop().destroy();
        assertEquals(AboutActivity.class.getName(), toAbout.getComponent().getClassName());

        Activity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        // Compared as a literal, so a new version name needs this value changed.
        assertEquals("V2.3.3", ((TextView) about.findViewById(R.id.tv_cur_version)).getText().toString());
        // rows and pages pair by index: row i must send url extra pages[i][0], and the page it
        // opens must show title pages[i][1] and load pages[i][2].
        int[] rows = {R.id.rl_user_rule, R.id.rl_privicy_policy};
        String[][] pages = {{"user", "用户协议", "file:///android_asset/user.html"},
                {"policy", "隐私政策", "file:///android_asset/plocy.html"}};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent toPage = shadowOf(about).getNextStartedActivity();
            assertEquals(PrivicyPolicyActivity.class.getName(), toPage.getComponent().getClassName());
            assertEquals(pages[i][0], toPage.getStringExtra("url"));
            Activity page = Robolectric.buildActivity(PrivicyPolicyActivity.class, toPage).setup().get();
            assertEquals(pages[i][1], ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(pages[i][2], shadowOf((WebView) page.findViewById(R.id.web_view_advice)).getLastLoadedUrl());
            page.findViewById(R.id.imgv_back).performClick();
            // isFinishing shows that back called finish on the page, without the test destroying
            // it.
            assertTrue(page.isFinishing());
        }
        about.findViewById(R.id.imgv_back).performClick();
        assertTrue(about.isFinishing());
    }
}
