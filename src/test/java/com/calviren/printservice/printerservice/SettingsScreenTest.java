package com.calviren.printservice.printerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calviren.printservice.LoopbackPrinter;
import com.calviren.printservice.PrintExample;
import com.calviren.printservice.MyApplication;
import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The settings screen's jobs, driven by clicks on its real rows, dialogs and popups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * The Robolectric application: MyTool preferences and the seeded system services are read
     * through it both by the tests and by the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can run the activity through pause, stop and destroy; it stays null in a
     * test that never launches.
     */
    private ActivityController<PrintServiceSettingActivity> controller;
    private Activity act;

    @After
    public void tearDown() {
        // The PrinterManager comes from MyApplication rather than the activity, so its connection
        // has to be closed on its own; the null checks cover tests that never created a manager or
        // an activity.
        PrinterManager manager = ((MyApplication) app).getPrinterManager();
        if (manager != null) manager.disConnectPrinter();
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void openingShowsSavedValuesThenAsksConsentAndOverlayPermission() {
        // Keys and values are paired by index, and each saved int should come back as the label
        // asserted below: connect type 1 shows "USB", and bottom margin 6 shows "7".
        String[] keys = {Constent.SP_PAPER_TYPE, Constent.SP_FONT_SIZE, Constent.SP_PRINTER_TYPE,
                Constent.SP_CONNECT_TYPE, Constent.SP_PAGE_SPACE, Constent.SP_EFFECT, Constent.SP_MARGIN,
                Constent.SP_BOTTOM_MARGIN, Constent.SP_USB_PRODUCTID, Constent.SP_USB_VENDORID};
        // Product id 0x20 and vendor id 0x0FE6 are the same ids given to the USB device built
        // below, so the device line names that attached device.
        int[] values = {2, 4, 80, 1, 2, 2, 1, 6, 0x20, 0x0FE6};
        for (int i = 0; i < keys.length; i++) MyTool.saveSPInt(app, keys[i], values[i]);
        // The paper ratio is the one float setting and is shown as "3.5".
        MyTool.saveSPFloat(app, Constent.SP_TIMES, 3.5f);
        UsbDevice usb = usb("/dev/bus/usb/001/002", 0x0FE6, 0x20);
        // The true flag registers the device with permission already granted in the shadow USB
        // manager.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // Overlays stay denied here so that agreeing to the consent leads on to the overlay
        // request.
        ShadowSettings.setCanDrawOverlays(false);
        launch();

        // All ten labels are compared as one list, so a failure shows every row at once; the
        // device line is the print_device string followed by the attached device's id.
        assertEquals(Arrays.asList("76 mm (3 in)", "90%", "80mm", "USB", "3.5", "Large", "Text", "Medium", "7",
                app.getString(R.string.print_device) + usb.getDeviceId()), Arrays.asList(text(R.id.tv_selet_papertype),
                text(R.id.tv_selet_fontsize), text(R.id.tv_printertype), text(R.id.tv_connecttype),
                text(R.id.tv_paperratio), text(R.id.tv_pagespace), text(R.id.tv_effect), text(R.id.tv_margin),
                text(R.id.tv_bottommargin), text(R.id.select_device)));

        // First start: only the consent dialog; its two links open the policy and the user agreement.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.tv_pracy_content);
        Spanned spanned = (Spanned) content.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Sorting by span start puts the links in text order, whatever order getSpans returns them
        // in: the policy link comes first, then the user agreement.
        Arrays.sort(links, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        assertEquals(2, links.length);
        String[] urls = {"policy", "user"};
        for (int i = 0; i < 2; i++) {
            // Each link is clicked as a tap would; getNextStartedActivity consumes the intent, so
            // the second pass sees the second start, carrying a "url" extra of "user".
            links[i].onClick(content);
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(PrivicyPolicyActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(urls[i], started.getStringExtra("url"));
        }

        // Agreeing closes the consent dialog and stores SP_LAUNCHER as true; because overlays are
        // still denied, a different dialog then asks for the overlay permission.
        consent.findViewById(R.id.btn_pracy_agreed).performClick();
        idle();
        assertFalse(consent.isShowing());
        assertTrue(MyTool.getSPBoolean(app, Constent.SP_LAUNCHER, false));
        Dialog note = ShadowDialog.getLatestDialog();
        assertNotSame(consent, note);
        assertTrue(note.isShowing());
        assertEquals(app.getString(R.string.tip_overlays_title), title(note));
        // The positive button opens the system overlay settings for this package with request code
        // 5001 and closes the note.
        note.findViewById(R.id.positiveButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.intent.getAction());
        assertEquals("package:com.calviren.printservice", settings.intent.getDataString());
        assertEquals(5001, settings.requestCode);
        assertFalse(note.isShowing());

        // Permission is granted before the result is delivered, so the activity's result handling
        // sees it and shows the success toast.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Authorization successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSettingRowSavesAndShowsThePick() {
        start();
        // Columns: row id, label id, list position, expected item text, preference key, stored
        // value. Most rows store the position itself, but the printer-type row stores 104 for
        // position 2. The effect row runs before the printer-type row, so the reset checked below
        // is a real change from 2 to 1.
        Object[][] rows = {
                {R.id.rl_papertype, R.id.tv_selet_papertype, 3, "51 mm (2 in)", Constent.SP_PAPER_TYPE, 3},
                {R.id.rl_fontsize, R.id.tv_selet_fontsize, 8, "50%", Constent.SP_FONT_SIZE, 8},
                {R.id.rl_pagespace, R.id.tv_pagespace, 2, "Large", Constent.SP_PAGE_SPACE, 2},
                {R.id.rl_effect, R.id.tv_effect, 2, "Text", Constent.SP_EFFECT, 2},
                {R.id.rl_margin, R.id.tv_margin, 2, "Small", Constent.SP_MARGIN, 2},
                {R.id.rl_bottommargin, R.id.tv_bottommargin, 9, "10", Constent.SP_BOTTOM_MARGIN, 9},
                {R.id.rl_printertype, R.id.tv_printertype, 2, "104mm", Constent.SP_PRINTER_TYPE, 104}};
        for (Object[] row : rows) {
            // pick checks the item at the position before clicking it, and the dialog must then be
            // closed.
            Dialog dialog = pick((int) row[0], (int) row[2], (String) row[3]);
            assertFalse(dialog.isShowing());
            assertEquals(row[3], text((int) row[1]));
            assertEquals(row[5], MyTool.getSPInt(app, (String) row[4], -1));
        }
        // 104 mm resets the effect to the black-and-white picture.
        assertEquals(1, MyTool.getSPInt(app, Constent.SP_EFFECT, -1));
        assertEquals(app.getString(R.string.str_effectpic2), text(R.id.tv_effect));

        click(R.id.rl_paperratio);
        Dialog ratio = ShadowDialog.getLatestDialog();
        EditText field = ratio.findViewById(R.id.et_paperratio);
        // With no ratio saved (start() writes none), the field opens showing "2.0".
        assertEquals("2.0", field.getText().toString());
        // Non-numeric input keeps the dialog open and writes nothing: reading back the -1 default
        // shows the key was never set.
        type(ratio, field, "abc");
        assertTrue(ratio.isShowing());
        assertEquals(-1f, MyTool.getSPFloat(app, Constent.SP_TIMES, -1f), 0f);
        // 5.5 is over the limit, so 4.0 replaces it in the field, the label and the preference, a
        // max-value toast appears, and the dialog stays open for another entry.
        type(ratio, field, "5.5");
        assertTrue(ratio.isShowing());
        assertEquals("4.0", field.getText().toString());
        assertEquals("4.0", text(R.id.tv_paperratio));
        assertEquals(4f, MyTool.getSPFloat(app, Constent.SP_TIMES, -1f), 0f);
        assertEquals(app.getString(R.string.tip_maxvalue), ShadowToast.getTextOfLatestToast());
        // 1.5 is in range: it is saved and shown as typed, and the dialog closes.
        type(ratio, field, "1.5");
        assertFalse(ratio.isShowing());
        assertEquals("1.5", text(R.id.tv_paperratio));
        assertEquals(1.5f, MyTool.getSPFloat(app, Constent.SP_TIMES, -1f), 0f);
    }

    @Test
    public void connectionTypeSavesThePickAndShowsItsDevice() {
        MyTool.saveSPString(app, Constent.SP_WIFI_IP, "10.0.0.7");
        MyTool.saveSPString(app, Constent.SP_WIFI_PORT, "9101");
        start();
        String[] types = {"Bluetooth", "USB", "Wi-Fi"};
        String[] lines = {app.getString(R.string.pls_select_bt_device),
                app.getString(R.string.pls_select_usb_device), "10.0.0.7 : 9101"};
        // The positions are visited as 2, 1, 0, so each pick changes the type set by the previous
        // one. Each list holds three types, the stored value is the position, and with no device
        // chosen Bluetooth and USB show their prompt strings.
        for (int pos : new int[]{2, 1, 0}) {
            ListView list = listOf(pick(R.id.rl_connecttype, pos, types[pos]));
            assertEquals(3, list.getCount());
            assertEquals(types[pos], text(R.id.tv_connecttype));
            assertEquals(lines[pos], text(R.id.select_device));
            assertEquals(pos, MyTool.getSPInt(app, Constent.SP_CONNECT_TYPE, -1));
        }
    }

    @Test
    public void bluetoothChooserListsPairedAndFoundPrintersAndFillsTheDeviceLine() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice paired = bt("00:11:22:33:44:55", "Paired printer", 0x0680);
        // A single bonded device: the paired list must hold exactly this object.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        start();
        click(R.id.fragment_connect_relative);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View view = popup.getContentView();
        ListView pairedList = view.findViewById(R.id.boundes_layout_listview);
        assertEquals(1, pairedList.getCount());
        assertEquals(paired, pairedList.getItemAtPosition(0));

        // Tapping the unpaired header leaves it disabled; found devices then arrive as
        // ACTION_FOUND broadcasts sent through the activity.
        view.findViewById(R.id.popup_layout_unpaired).performClick();
        assertFalse(view.findViewById(R.id.popup_layout_unpaired).isEnabled());
        String found = "66:77:88:99:AA:BB";
        // Three broadcasts: the same address twice, then a device of another class. The found list
        // ends with one entry, so neither the repeat nor the other-class device adds a row.
        for (BluetoothDevice device : new BluetoothDevice[]{bt(found, "Found printer", 0x0680),
                bt(found, "Found printer", 0x0680), bt("01:02:03:04:05:06", "Phone", 0x0200)}) {
            act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            idle();
        }
        ListView foundList = view.findViewById(R.id.unboundes_layout_listview);
        assertEquals(1, foundList.getCount());
        // The item click passes a null view with position and id 0; choosing closes the popup and
        // sets the device line to the name, three spaces and the bracketed address.
        foundList.performItemClick(null, 0, 0);
        idle();
        assertFalse(popup.isShowing());
        assertEquals("Found printer   [" + found + "]", text(R.id.select_device));
    }

    @Test
    public void usbChooserFollowsAttachAndDetachAndFillsTheDeviceLine() {
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice first = usb("/dev/bus/usb/001/002", 1, 2), second = usb("/dev/bus/usb/001/003", 3, 4);
        shadowOf(manager).addOrUpdateUsbDevice(first, true);
        start();
        // With USB picked, the connect row opens the USB chooser; it lists the one device attached
        // before launch and hides its empty view.
        pick(R.id.rl_connecttype, 1, "USB");
        click(R.id.fragment_connect_relative);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.tv_choose_device);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.getDeviceName(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.tv_empty).getVisibility());

        // Each broadcast follows a change to the shadow manager's device set, and the list follows
        // that set: 2 rows after the attach, 1 after the detach.
        shadowOf(manager).addOrUpdateUsbDevice(second, true);
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, second);
        assertEquals(2, list.getCount());
        shadowOf(manager).removeUsbDevice(first);
        // The detach carries a new UsbDevice with the same name and ids, not the removed instance,
        // and the first device's row still goes.
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, usb("/dev/bus/usb/001/002", 1, 2));
        assertEquals(1, list.getCount());
        assertEquals(second, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(popup.isShowing());
        assertEquals(app.getString(R.string.print_device) + second.getDeviceId(), text(R.id.select_device));
        // The closed chooser no longer follows plug-ins.
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, first);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(manager).removeUsbDevice(second);
        // With nothing attached, reopening builds a new popup whose list is empty and whose empty
        // view shows.
        click(R.id.fragment_connect_relative);
        PopupWindow empty = shadowOf(app).getLatestPopupWindow();
        assertNotSame(popup, empty);
        assertEquals(0, ((ListView) empty.getContentView().findViewById(R.id.tv_choose_device)).getCount());
        assertEquals(View.VISIBLE, empty.getContentView().findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void wifiDialogRejectsAnIllegalIpAndSavesAGoodOne() {
        start();
        pick(R.id.rl_connecttype, 2, "Wi-Fi");
        click(R.id.fragment_connect_relative);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText ip = dialog.findViewById(R.id.et_wifi_ip), port = dialog.findViewById(R.id.et_wifi_port);
        assertEquals("192.168.0.0", ip.getText().toString());
        assertEquals("9100", port.getText().toString());
        // 300 is above 255, so the address is rejected: the dialog stays open, a toast appears,
        // the device line keeps the defaults, and neither the address nor the valid port is saved.
        ip.setText("300.1.1.1");
        port.setText("9300");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.tip_illegal_ip), ShadowToast.getTextOfLatestToast());
        assertEquals("192.168.0.0 : 9100", text(R.id.select_device));
        assertEquals("", MyTool.getSPString(app, Constent.SP_WIFI_IP, ""));
        assertEquals("", MyTool.getSPString(app, Constent.SP_WIFI_PORT, ""));
        type(dialog, ip, "192.168.1.50");
        port.setText("9200");
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("192.168.1.50 : 9200", text(R.id.select_device));
        assertEquals("192.168.1.50", MyTool.getSPString(app, Constent.SP_WIFI_IP, ""));
        assertEquals("9200", MyTool.getSPString(app, Constent.SP_WIFI_PORT, ""));
    }

    @Test
    public void connectNeedsOverlayPermissionThenConnectsAndDisconnects() throws Exception {
        BluetoothDevice paired = bt("00:11:22:33:44:55", "Paired printer", 0x0680);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        // blockConnect holds a connect on this shadow socket until socket.close() below ends it,
        // which is what produces the failure status.
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();
        // The loopback printer is closed by try-with-resources; wifiPrinter saves its address,
        // then the connect type is switched to Bluetooth (0), leaving the Wi-Fi settings in place
        // for the second half.
        try (LoopbackPrinter printer = new LoopbackPrinter()) {
            wifiPrinter(printer);
            MyTool.saveSPInt(app, Constent.SP_CONNECT_TYPE, 0);
            MyTool.saveSPString(app, Constent.SP_BT_ADD, paired.getAddress());
            ShadowSettings.setCanDrawOverlays(false);
            launch();
            // Dialogs already on screen after launch are counted first; with overlays denied, the
            // connect click adds exactly one, the overlay note.
            int shown = ShadowDialog.getShownDialogs().size();
            click(R.id.connect_device);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            assertEquals(app.getString(R.string.tip_overlays_title), title(ShadowDialog.getLatestDialog()));

            // Bluetooth: the spinner shows while connecting and closes on the failure status.
            ShadowSettings.setCanDrawOverlays(true);
            click(R.id.connect_device);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            assertTrue(find(progress.getWindow().getDecorView(), ProgressBar.class) != null);
            socket.close();
            // The failure arrives later, so until keeps idling the looper until the spinner has
            // closed.
            until(() -> !progress.isShowing());
            assertEquals(app.getString(R.string.tip_printer_disconnect), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.connect), text(R.id.connect_device));

            // Wi-Fi: connects to the loopback printer, then a second click disconnects.
            pick(R.id.rl_connecttype, 2, "Wi-Fi");
            click(R.id.connect_device);
            // Both the button text and the manager's state are awaited, since one can update
            // before the other.
            until(() -> text(R.id.connect_device).equals(app.getString(R.string.disconnect)) && manager().getIsConnect());
            assertEquals(app.getString(R.string.tip_printer_connect), ShadowToast.getTextOfLatestToast());
            // Disconnecting is checked straight after the click with no polling: the label, the
            // toast and the manager state have all changed by then.
            click(R.id.connect_device);
            assertEquals(app.getString(R.string.connect), text(R.id.connect_device));
            assertEquals(app.getString(R.string.tip_printer_disconnect), ShadowToast.getTextOfLatestToast());
            assertFalse(manager().getIsConnect());
        }
    }

    @Test
    public void testPrintAndSelfTestSendTheirCommandsOnlyWhenConnectedWithGoodSignal() throws Exception {
        try (LoopbackPrinter printer = new LoopbackPrinter()) {
            wifiPrinter(printer);
            ShadowSettings.setCanDrawOverlays(true);
            // Signal strength is reported as -40 here, which lets prints through; the -80 reported
            // later makes print_msg stop with the weak-signal toast.
            PrintExample.reportWifi(app, -40);
            launch();
            click(R.id.connect_device);
            until(() -> manager().getIsConnect() && text(R.id.connect_device).equals(app.getString(R.string.disconnect)));

            // Six LF CR pairs: the test print must start with ESC @ (1B40), contain the test
            // message in UTF-8, and end with this feed.
            String lines = "0A0D0A0D0A0D0A0D0A0D0A0D";
            click(R.id.print_msg);
            String sent = hex(awaitTail(printer, lines));
            assertTrue(sent, sent.startsWith("1B40"));
            assertTrue(sent, sent.contains(hex((app.getString(R.string.str_test_msg) + "\n").getBytes(StandardCharsets.UTF_8))));
            assertTrue(sent, sent.endsWith(lines));
            // The stream length before the self-test lets its bytes be compared alone: ESC @, LF
            // CR, the GS ( A self-test command, LF CR.
            int before = printer.bytes().length;
            click(R.id.print_test);
            byte[] all = awaitTail(printer, "1D284102000002" + "0A0D");
            assertEquals("1B400A0D1D2841020000020A0D", hex(Arrays.copyOfRange(all, before, all.length)));

            PrintExample.reportWifi(app, -80);
            before = printer.bytes().length;
            click(R.id.print_msg);
            assertEquals(app.getString(R.string.tip_weaksignal), ShadowToast.getTextOfLatestToast());
            // Waiting briefly for a byte past before and still finding only before bytes shows the
            // weak-signal click sent nothing.
            assertEquals(before, printer.await(before + 1, 200).length);

            // Changing the printer type drops the connection; prints then ask to connect.
            pick(R.id.rl_printertype, 0, "58mm");
            assertFalse(manager().getIsConnect());
            assertEquals(app.getString(R.string.connect), text(R.id.connect_device));
            for (int id : new int[]{R.id.print_msg, R.id.print_test}) {
                ShadowToast.reset();
                click(id);
                assertEquals(app.getString(R.string.pleconnectprinter), ShadowToast.getTextOfLatestToast());
            }
            assertEquals(before, printer.bytes().length);
        }
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // dialogs posted during startup appear.
        controller = Robolectric.buildActivity(PrintServiceSettingActivity.class).setup();
        act = controller.get();
        idle();
    }

    /** Launches after the consent, with the overlay permission: no dialog on top. */
    private void start() {
        MyTool.saveSPBoolean(app, Constent.SP_LAUNCHER, true);
        ShadowSettings.setCanDrawOverlays(true);
        launch();
    }

    private PrinterManager manager() {
        // Read from the application on every call, so it returns whichever manager the activity
        // has set up by then.
        return ((MyApplication) act.getApplication()).getPrinterManager();
    }

    private void wifiPrinter(LoopbackPrinter printer) {
        // Marks consent as given, sets the connect type to Wi-Fi (2) and points the address at the
        // loopback printer; the overlay flag is left to the caller.
        MyTool.saveSPBoolean(app, Constent.SP_LAUNCHER, true);
        MyTool.saveSPInt(app, Constent.SP_CONNECT_TYPE, 2);
        MyTool.saveSPString(app, Constent.SP_WIFI_IP, "127.0.0.1");
        MyTool.saveSPString(app, Constent.SP_WIFI_PORT, String.valueOf(printer.port()));
    }

    /** Clicks a row, checks its list shows the item at pos, and picks it; returns the dialog. */
    private Dialog pick(int rowId, int pos, String item) {
        click(rowId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = listOf(dialog);
        assertEquals(item, list.getItemAtPosition(pos));
        // The item click passes a null view, with the position also used as the id.
        list.performItemClick(null, pos, pos);
        idle();
        return dialog;
    }

    private static String title(Dialog dialog) {
        // The dialogs here share a title view, tv_dialog_title.
        return ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString();
    }

    private static ListView listOf(Dialog dialog) {
        // The first ListView found in the dialog's view tree.
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the view itself if it matches, otherwise the first match
        // among its children in order, otherwise null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(Dialog dialog, EditText field, String input) {
        // Sets the text, presses the positive button and idles; whether the dialog then closes
        // depends on the screen's check of the input.
        field.setText(input);
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
    }

    private void click(int id) {
        // Idling after the click lets any work the listener posted run before the caller asserts.
        act.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void usbBroadcast(String action, UsbDevice device) {
        // Sent through the activity so receivers registered by the screen get it; the idle then
        // runs them.
        act.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Sleeping 10 ms between checks gives background work time, and each idle runs the
        // callbacks it has posted; the final assert fails if the condition is still false after 5
        // s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] awaitTail(LoopbackPrinter printer, String tail) throws InterruptedException {
        // Polls only the printer's received bytes, without idling the looper, for up to 3 s; the
        // bytes are returned whether or not the tail appeared, so callers assert on them.
        long end = System.currentTimeMillis() + 3000;
        while (!hex(printer.bytes()).endsWith(tail) && System.currentTimeMillis() < end) Thread.sleep(10);
        return printer.bytes();
    }

    private static String hex(byte[] bytes) {
        // Two upper-case hex digits per byte, e.g. {0x1B, 0x40} becomes "1B40", matching the
        // literals the tests compare against.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static BluetoothDevice bt(String address, String name, int deviceClass) {
        // A shadow-built device with the given name and Bluetooth class.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private static UsbDevice usb(String name, int vendorId, int productId) {
        // Builds a real UsbDevice from the given name, vendor id and product id; the other builder
        // arguments are fixed, and the serial reader stub answers "1" to every package.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }
}
