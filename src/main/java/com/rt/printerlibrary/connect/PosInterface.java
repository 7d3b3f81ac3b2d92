package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.observer.PosObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.utils.ConnectListener;
import com.rt.printerlibrary.utils.PrintListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One connection to a printer. Every transport reports state 1 on connecting and 0 on failing or
 * closing, and the data it reads, to the observers of PrinterObserverManager.
 * <p>
 * Data read while always-read is on (the default) goes to the observers; while it is off it is
 * kept for readMsg().
 */
public abstract class PosInterface {
    /** How long readMsg() waits for a reply. */
    protected static final long REPLY_WAIT_MS = 2000;
    /** How long readMsg() waits for more of a reply once part of it came. */
    private static final long REPLY_GAP_MS = 50;

    private Object configObject;
    private ConnectListener connectListener;
    private PrintListener printListener;
    private volatile boolean alwaysReadInputStream = true;
    private volatile int sendintervalMs = 0;
    private final AtomicInteger writing = new AtomicInteger();
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    /**
     * Opens the link to target, the config bean of this transport. The result comes to the
     * observers.
     */
    public abstract void connect(Object target) throws Exception;

    public abstract void disConnect();

    public abstract ConnectStateEnum getConnectState();

    /**
     * Waits for and returns the printer's reply; empty when none comes in time.
     */
    public abstract byte[] readMsg();

    /**
     * Sends data over the link, or drops it when the link is not up.
     */
    protected abstract void send(byte[] data);

    /**
     * Sends data, then waits the send interval when one is set.
     */
    public void writeMsg(byte[] data) {
        writing.incrementAndGet();
        try {
            send(data);
            if (sendintervalMs > 0) {
                Thread.sleep(sendintervalMs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            writing.decrementAndGet();
        }
    }

    /**
     * Does writeMsg on a new thread and returns at once.
     */
    public void writeMsgAsync(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeMsg(data);
            }
        }).start();
    }

    /**
     * True while a write is under way.
     */
    public boolean getIsPrinting() {
        return writing.get() > 0;
    }

    public Object getConfigObject() {
        return configObject;
    }

    public void setConfigObject(Object configObject) {
        this.configObject = configObject;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setPrintListener(PrintListener printListener) {
        this.printListener = printListener;
    }

    public boolean getisAlwaysReadInputStream() {
        return alwaysReadInputStream;
    }

    /**
     * Turning it off drops any data still kept, so readMsg() gets only what comes after.
     */
    public void setAlwaysReadInputStream(boolean alwaysReadInputStream) {
        if (!alwaysReadInputStream) {
            replies.clear();
        }
        this.alwaysReadInputStream = alwaysReadInputStream;
    }

    public int getSendintervalMs() {
        return sendintervalMs;
    }

    public void setSendintervalMs(int sendintervalMs) {
        this.sendintervalMs = sendintervalMs;
    }

    protected void notifyState(int state) {
        for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
            o.posObserverCallback(this, state);
        }
    }

    /**
     * Hands data read from the link to the observers, or keeps it for readMsg() while
     * always-read is off.
     */
    protected void received(byte[] data) {
        if (alwaysReadInputStream) {
            for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
                o.posReadMsgCallback(this, data);
            }
        } else {
            replies.offer(data);
        }
    }

    /**
     * Waits up to REPLY_WAIT_MS for kept data, then takes what follows within short gaps.
     */
    protected byte[] takeReply() {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            byte[] part = replies.poll(REPLY_WAIT_MS, TimeUnit.MILLISECONDS);
            while (part != null) {
                reply.write(part, 0, part.length);
                part = replies.poll(REPLY_GAP_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply.toByteArray();
    }
}
