/*
 * bind must be called first, as it sets the binder that every other request goes through. After
 * that, discover, track, queue and cancel each send one request and drain the main looper with
 * run(0). The service answers through the overridden callbacks, which fill the printers list and
 * change the job objects that queue returned, so waitForEnd can poll the caller's own
 * PrintJobInfo. Job data, error reasons and states are all keyed by PrintJobId.
 */
package com.calviren.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.calviren.printservice.printerservice.RtPrinterService;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the print spooler's part for RtPrinterService on Robolectric: binds the service through
 * the IPrintService binder, keeps the printers it adds, hands over documents and records job
 * states. Every call runs the main looper in step with real time, since the service connects and
 * prints on other threads.
 */
public class PrintSpooler extends IPrintServiceClient.Stub {
    /**
     * The live list that discover returns; each printer id appears once, and a re-added printer
     * moves to the end.
     */
    public final List<PrinterInfo> printers = new ArrayList<>();
    /**
     * Holds the same PrintJobInfo objects that queue returns, so states set by the service show in
     * the caller's reference.
     */
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();
    /**
     * The last error text given for a job; a later state change without an error keeps it.
     */
    private final Map<PrintJobId, String> reasons = new HashMap<>();
    public RtPrinterService service;
    private IPrintService binder;

    /**
     * Robolectric creates the service and runs onCreate; the binder from onBind is the local stub,
     * and setClient makes this object receive its callbacks.
     */
    public PrintSpooler bind() throws Exception {
        service = Robolectric.buildService(RtPrinterService.class).create().get();
        binder = IPrintService.Stub.asInterface(
                service.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        binder.setClient(this);
        run(0);
        return this;
    }

    /** Opens a discovery session and starts discovery; returns the printers listed. */
    public List<PrinterInfo> discover() throws Exception {
        // The session is created before discovery starts; the empty list gives no printer
        // priority.
        binder.createPrinterDiscoverySession();
        run(0);
        binder.startPrinterDiscovery(new ArrayList<PrinterId>());
        run(0);
        return printers;
    }

    public PrinterInfo track(PrinterId printerId) throws Exception {
        binder.startPrinterStateTracking(printerId);
        run(0);
        // Null if the service has not listed the printer.
        return find(printerId);
    }

    public PrinterInfo find(PrinterId printerId) {
        for (PrinterInfo printer : printers) {
            if (printer.getId().equals(printerId)) return printer;
        }
        return null;
    }

    /**
     * The job goes into both maps before the service hears of it, so getPrintJobInfo and
     * writePrintJobData already find it if the service calls them while handling onPrintJobQueued.
     */
    public PrintJobInfo queue(PrinterId printerId, byte[] pdf, int copies) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("document.pdf");
        info.setPrinterId(printerId);
        info.setCopies(copies);
        info.setState(PrintJobInfo.STATE_QUEUED);
        // Label and document name are always document.pdf, whatever bytes are passed.
        info.setDocumentInfo(new PrintDocumentInfo.Builder("document.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        binder.onPrintJobQueued(info);
        run(0);
        return info;
    }

    public void cancel(PrintJobInfo info) throws Exception {
        // The cancelled state arrives only through the service's setPrintJobState callback.
        binder.requestCancelPrintJob(info);
        run(0);
    }

    /** Runs the main looper until the job completes, fails or is cancelled, or the time is up. */
    public int waitForEnd(PrintJobInfo info, long timeoutMs) {
        // Wall-clock deadline: 60_000 gives about a minute of run(20) rounds, and the state
        // returned may still be a non-final one.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!ended(info.getState()) && System.currentTimeMillis() < end) {
            run(20);
        }
        return info.getState();
    }

    public String reason(PrintJobInfo info) {
        return reasons.get(info.getId());
    }

    private static boolean ended(int state) {
        return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                || state == PrintJobInfo.STATE_CANCELED;
    }

    /** Lets ms of real time pass on the main looper, in small steps, so other threads keep up. */
    public static void run(long ms) {
        // With ms 0 it makes one pass that sleeps 0 and runs only messages already due. Otherwise
        // it repeats 10 ms sleeps, each followed by 10 ms on the looper clock, until wall time
        // passes the end, so run(20) makes about two passes.
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(ms == 0 ? 0 : 10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on looping.
                Thread.currentThread().interrupt();
            }
            // Advancing the looper clock by the step just slept keeps delayed messages coming due
            // in step with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 10));
        } while (System.currentTimeMillis() < end);
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        // A copy, in HashMap order.
        return new ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        // Always accepts, but an unknown id throws NullPointerException; a null error keeps any
        // earlier reason.
        jobs.get(id).setState(state);
        if (error != null) reasons.put(id, error);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        jobs.get(id).setTag(tag);
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
            // Writes the whole document queued for this id into the descriptor the service
            // supplied.
            out.write(documents.get(id));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
        jobs.get(id).setProgress(progress);
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
        jobs.get(id).setStatus(status);
    }

    /**
     * A status given as a resource is not recorded.
     */
    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice slice) {
        // Removing the old entry before adding keeps one entry per id, holding the newest info,
        // such as one that carries capabilities.
        for (PrinterInfo printer : (List<PrinterInfo>) slice.getList()) {
            PrinterInfo old = find(printer.getId());
            if (old != null) printers.remove(old);
            printers.add(printer);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersRemoved(ParceledListSlice slice) {
        for (PrinterId id : (List<PrinterId>) slice.getList()) {
            // An unknown id makes find return null, and removing null leaves the list unchanged.
            printers.remove(find(id));
        }
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }
}
