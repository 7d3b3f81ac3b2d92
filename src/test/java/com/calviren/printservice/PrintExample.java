/*
 * Runs a real print through RtPrinterService. It stores connection type 2 in shared preferences,
 * with the host and port from the printer property, and makes Robolectric report an active Wi-Fi
 * network. It then uses PrintSpooler to bind, discover and track the first printer, printing its
 * media sizes, resolutions and colour modes. Finally it queues the PDF and waits for the job to
 * end. The status and jobState helpers only turn platform constants into console words, and
 * reportWifi is shared with PrintServiceTest.
 */
package com.calviren.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Start example for the print service: plays the print spooler's part and prints one PDF on the
 * Wi-Fi printer given as host:port. Not part of the default test run; run it as the README says:
 * mvn -B test -Dtest=PrintExample -Dpdf=FILE -Dcopies=N -Dprinter=HOST:PORT
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintExample {

    @Test
    public void print() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] printer = System.getProperty("printer", "127.0.0.1:9100").split(":");
        MyTool.saveSPInt(context, Constent.SP_CONNECT_TYPE, 2);
        MyTool.saveSPString(context, Constent.SP_WIFI_IP, printer[0]);
        MyTool.saveSPString(context, Constent.SP_WIFI_PORT, printer[1]);
        // -40 is the signal strength, in dBm, that the faked Wi-Fi connection reports.
        reportWifi(context, -40);

        PrintSpooler spooler = new PrintSpooler().bind();
        // get(0) throws if the service added no printer during discovery.
        PrinterInfo info = spooler.discover().get(0);
        System.out.println("Printer: " + info.getName() + ", status " + status(info.getStatus())
                + ", " + info.getDescription());
        // track looks the printer up again in the spooler's list, so the capabilities come from
        // the latest entry the service added after tracking began.
        PrinterCapabilitiesInfo caps = spooler.track(info.getId()).getCapabilities();
        for (PrintAttributes.MediaSize size : caps.getMediaSizes()) {
            System.out.println("Media size: " + size.getLabel(context.getPackageManager()) + " "
                    + size.getWidthMils() + " x " + size.getHeightMils() + " mils");
        }
        for (PrintAttributes.Resolution resolution : caps.getResolutions()) {
            System.out.println("Resolution: " + resolution.getLabel());
        }
        // getColorModes is a bit mask; only the exact monochrome value gets a word, and any other
        // mask is printed as its number.
        System.out.println("Colour modes: " + (caps.getColorModes() == PrintAttributes.COLOR_MODE_MONOCHROME
                ? "monochrome" : String.valueOf(caps.getColorModes())));

        // The pdf property has no default, so it must be given.
        byte[] pdf = Files.readAllBytes(Paths.get(System.getProperty("pdf")));
        int copies = Integer.parseInt(System.getProperty("copies", "1"));
        PrintJobInfo job = spooler.queue(info.getId(), pdf, copies);
        // Two minutes at most; if the job has not ended by then, the state returned is a non-final
        // one, which jobState prints with its number.
        int state = spooler.waitForEnd(job, 120_000);
        System.out.println("Job: " + jobState(state)
                + (spooler.reason(job) != null ? " (" + spooler.reason(job) + ")" : ""));
    }

    /** Reports the device's network as Wi-Fi with the given signal, as MyAsyncTask reads it. */
    public static void reportWifi(Context context, int rssi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        shadowOf(wifiInfo).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
    }

    /**
     * Any status other than idle or busy reads as unavailable.
     */
    static String status(int status) {
        return status == PrinterInfo.STATUS_IDLE ? "idle"
                : status == PrinterInfo.STATUS_BUSY ? "busy" : "unavailable";
    }

    static String jobState(int state) {
        switch (state) {
            case PrintJobInfo.STATE_COMPLETED: return "completed";
            case PrintJobInfo.STATE_FAILED: return "failed";
            case PrintJobInfo.STATE_CANCELED: return "cancelled";
            default: return "not ended (state " + state + ")";
        }
    }
}
