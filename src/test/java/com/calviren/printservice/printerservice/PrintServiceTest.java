/*
 * Tests RtPrinterService end to end through PrintSpooler, with settings stored by MyTool. It
 * covers discovery and capabilities, the printer description for each connection type, and
 * printing to a LoopbackPrinter whose received bytes are checked as hex. It also covers jobs
 * queued without discovery, and failure and cancelling on a port nobody listens on. JUnit makes a
 * new instance per test, so each test gets a fresh spooler, while the app's PrinterManager lives
 * on and is disconnected after every test. hex and count compare received bytes with hex strings
 * at byte boundaries.
 */
package com.calviren.printservice.printerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.calviren.printservice.LoopbackPrinter;
import com.calviren.printservice.MyApplication;
import com.calviren.printservice.PrintExample;
import com.calviren.printservice.PrintSpooler;
import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PrintSpooler spooler = new PrintSpooler();

    /**
     * Drops any connection the app's PrinterManager holds, so the next test connects anew; there
     * is no manager to disconnect if none was made.
     */
    @After
    public void disconnect() {
        PrinterManager manager = ((MyApplication) context).getPrinterManager();
        if (manager != null) manager.disConnectPrinter();
    }

    /**
     * The same keys PrintExample sets: connection type 2 with a localhost address and the given
     * port.
     */
    private void saveWifiPrinter(int port) {
        MyTool.saveSPInt(context, Constent.SP_CONNECT_TYPE, 2);
        MyTool.saveSPString(context, Constent.SP_WIFI_IP, "127.0.0.1");
        MyTool.saveSPString(context, Constent.SP_WIFI_PORT, String.valueOf(port));
    }

    /**
     * Read relative to the working directory.
     */
    private static byte[] pdf() throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources/two-pages.pdf"));
    }

    @Test
    public void discoveryListsTheSavedPrinterWithItsCapabilities() throws Exception {
        // Paper type, ratio and printer width are stored before bind, ahead of the discovery that
        // lists the printer.
        saveWifiPrinter(9100);
        MyTool.saveSPInt(context, Constent.SP_PAPER_TYPE, 2);
        MyTool.saveSPFloat(context, Constent.SP_TIMES, 1.5f);
        MyTool.saveSPInt(context, Constent.SP_PRINTER_TYPE, 80);
        List<PrinterInfo> printers = spooler.bind().discover();
        assertEquals(1, printers.size());
        PrinterInfo printer = printers.get(0);
        assertEquals(context.getString(R.string.str_model), printer.getName());
        assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
        // The description is the host, a space, a colon, a space, then the port.
        assertEquals("127.0.0.1 : 9100", printer.getDescription());

        PrinterCapabilitiesInfo caps = spooler.track(printer.getId()).getCapabilities();
        List<PrintAttributes.MediaSize> sizes = caps.getMediaSizes();
        assertEquals(5, sizes.size());
        // The expected heights are multiples of the 3000-mil width: 4500 is 3000 × 1.5, the stored
        // SP_TIMES value, and 7500 for the entry labelled 1:2.5 is 3000 × 2.5.
        assertEquals(3000, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(4500, caps.getDefaults().getMediaSize().getHeightMils());
        assertEquals("80 Roll(1:2.5)", sizes.get(1).getLabel(context.getPackageManager()));
        assertEquals(7500, sizes.get(1).getHeightMils());
        assertEquals("200x200", caps.getResolutions().get(0).getLabel());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
    }

    @Test
    public void descriptionFollowsConnectionTypeAndPrintingMakesItUnavailable() throws Exception {
        // A bonded Bluetooth device with a name; with connection type 0 and its address stored,
        // the description is that name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BT Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        MyTool.saveSPInt(context, Constent.SP_CONNECT_TYPE, 0);
        MyTool.saveSPString(context, Constent.SP_BT_ADD, "00:11:22:33:44:55");
        assertEquals("BT Printer", spooler.bind().discover().get(0).getDescription());

        MyTool.saveSPInt(context, Constent.SP_CONNECT_TYPE, 3);
        ((MyApplication) context).getPrinterManager().setPrintingStatus(true);
        // A new spooler binds a fresh service, so discovery runs again under type 3 with the
        // printing flag set; the flag is cleared afterwards because the application object
        // outlives the test.
        PrinterInfo busy = new PrintSpooler().bind().discover().get(0);
        assertEquals(context.getString(R.string.tip_AP02_default_com), busy.getDescription());
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, busy.getStatus());
        ((MyApplication) context).getPrinterManager().setPrintingStatus(false);
    }

    @Test
    public void queuedJobIsPrintedOnTheSavedPrinter() throws Exception {
        // The listener is closed at the end of the block even when an assertion fails.
        try (LoopbackPrinter printer = new LoopbackPrinter()) {
            saveWifiPrinter(printer.port());
            MyTool.saveSPInt(context, Constent.SP_PAGE_SPACE, 1);
            PrintExample.reportWifi(context, -40);
            PrinterInfo info = spooler.bind().discover().get(0);
            spooler.track(info.getId());
            // Two copies of the two-page PDF, so four page starts are expected.
            PrintJobInfo job = spooler.queue(info.getId(), pdf(), 2);
            assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.waitForEnd(job, 60_000));

            String sent = hex(printer.bytes());
            // The prefix that every printed page is expected to start with; count only matches it
            // at byte boundaries.
            String page = "1b401b6101" + "1d763000" + "3000" + "0003";
            assertEquals(4, count(sent, page));
            // three line feeds between pages, the bottom margin and a cut after each copy's last page
            String cut = "0a0d0a0d0a0d0a0d0a0d0a0d" + "1d5600";
            // Two copies give two cuts, and the stream must end on one.
            assertEquals(2, count(sent, cut));
            assertTrue(sent.endsWith(cut));
            // A page gap followed by the next page's start occurs once in each two-page copy.
            assertEquals(2, count(sent, "0a0d0a0d0a0d" + "1b40"));
        }
    }

    /**
     * As after a restart, no discovery session ran before the jobs; the last two are queued while
     * the first prints, and each prints its own document.
     */
    @Test
    public void jobsQueuedWithoutDiscoveryEachPrintTheirOwnDocument() throws Exception {
        // Clears the static printerManager that an earlier test in the same JVM may have set, so
        // no manager made by discovery exists.
        ReflectionHelpers.setStaticField(RtPrinterService.class, "printerManager", null);
        byte[] onePage;
        try (PDDocument doc = Loader.loadPDF(pdf())) {
            // Index 1 is the second page, so removing it leaves a one-page document.
            doc.removePage(1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            onePage = out.toByteArray();
        }
        try (LoopbackPrinter printer = new LoopbackPrinter()) {
            saveWifiPrinter(printer.port());
            PrintExample.reportWifi(context, -40);
            // The id is made by the service directly instead of coming from discovery.
            PrinterId id = spooler.bind().service.generatePrinterId("printer");
            PrintJobInfo first = spooler.queue(id, pdf(), 1);
            // 700 ms lets the first job start printing before the other two are queued.
            PrintSpooler.run(700);
            PrintJobInfo[] jobs = {first, spooler.queue(id, onePage, 1), spooler.queue(id, pdf(), 1)};
            for (PrintJobInfo job : jobs) {
                assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.waitForEnd(job, 60_000));
            }
            // The three jobs have 2 + 1 + 2 pages, giving five page-start prefixes.
            assertEquals(5, count(hex(printer.bytes()), "1b401b6101"));
            // No file may remain in the app's files directory once all three jobs have completed.
            assertArrayEquals(new String[0], context.getFilesDir().list());
        }
    }

    @Test
    public void jobFailsWhenNoPrinterAnswersAndIsCancelledOnRequest() throws Exception {
        // Opening and then closing a listener yields a port that nothing listens on afterwards.
        int closedPort;
        try (LoopbackPrinter unused = new LoopbackPrinter()) {
            closedPort = unused.port();
        }
        saveWifiPrinter(closedPort);
        PrinterInfo info = spooler.bind().discover().get(0);
        PrintJobInfo failed = spooler.queue(info.getId(), pdf(), 1);
        // With no listener, the job must fail within 20 s, with the can't-connect text as its
        // reason.
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.waitForEnd(failed, 20_000));
        assertEquals(context.getString(R.string.tip_cantconnect), spooler.reason(failed));

        PrintJobInfo cancelled = spooler.queue(info.getId(), pdf(), 1);
        spooler.cancel(cancelled);
        // Already cancelled after cancel's run(0), without waiting.
        assertEquals(PrintJobInfo.STATE_CANCELED, cancelled.getState());
        PrintSpooler.run(600);
        // About 600 ms later, the latest toast is the something-wrong text.
        assertEquals(context.getString(R.string.tip_something_wrong), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two lower-case hex digits per byte: 0x1b gives 1b, and -1 gives ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Each search restarts two characters on and only even positions count, so a match straddling
     * two bytes is skipped while overlapping byte-aligned ones still count: in a1b401, 1b40 found
     * at index 1 is not counted.
     */
    private static int count(String haystack, String needle) {
        int n = 0;
        for (int i = haystack.indexOf(needle); i >= 0; i = haystack.indexOf(needle, i + 2)) {
            if (i % 2 == 0) n++;
        }
        return n;
    }
}
