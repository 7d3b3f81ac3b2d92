package com.calviren.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.calviren.printservice.printerservice.PrintServiceSettingActivity;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSettingsWithSavedValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MyTool.saveSPInt(context, Constent.SP_CONNECT_TYPE, 2);
        MyTool.saveSPString(context, Constent.SP_WIFI_IP, "10.1.2.3");
        MyTool.saveSPString(context, Constent.SP_WIFI_PORT, "9101");
        MyTool.saveSPInt(context, Constent.SP_PRINTER_TYPE, 80);
        MyTool.saveSPInt(context, Constent.SP_PAPER_TYPE, 2);
        MyTool.saveSPInt(context, Constent.SP_FONT_SIZE, 8);
        MyTool.saveSPFloat(context, Constent.SP_TIMES, 3.5f);
        MyTool.saveSPInt(context, Constent.SP_BOTTOM_MARGIN, 6);

        ActivityController<? extends Activity> controller = LaunchExample.launch(context);
        Activity activity = controller.get();
        assertTrue(activity instanceof PrintServiceSettingActivity);
        List<String> texts = LaunchExample.texts(activity.getWindow().getDecorView());
        String[] paper = context.getResources().getStringArray(R.array.paper_type);
        String[] font = context.getResources().getStringArray(R.array.font_size);
        for (String saved : new String[]{"10.1.2.3 : 9101", "Wi-Fi", "80mm", paper[2], font[8], "3.5", "7"}) {
            assertTrue(saved + " in " + texts, texts.contains(saved));
        }
        assertEquals(1, texts.stream().filter(context.getString(R.string.connect)::equals).count());
        controller.pause().stop().destroy();
    }
}
