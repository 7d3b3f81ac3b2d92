package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.enumerate.ConnectStateEnum;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A connection over a socket's stream pair, opened and then read on a thread of its own.
 */
abstract class StreamInterface extends PosInterface {
    private final Object writeLock = new Object();
    private volatile boolean connected = false;
    /** Set by open(): link as soon as there is one to close, then its streams. */
    Closeable link;
    InputStream in;
    OutputStream out;

    /**
     * Opens the link to the config object's device, blocking until it is up.
     */
    abstract void open() throws IOException;

    @Override
    public void connect(Object target) throws Exception {
        if (target != null) {
            setConfigObject(target);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLink();
            }
        }).start();
    }

    private void runLink() {
        InputStream input;
        try {
            open();
            input = in;
            if (input == null) {
                throw new IOException("closed while opening");
            }
        } catch (Exception e) {
            shut();
            notifyState(0);
            return;
        }
        connected = true;
        notifyState(1);
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = input.read(buf)) != -1; ) {
                if (n > 0) {
                    received(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException ignored) {
            // The link broke or was closed.
        }
        if (shut()) {
            notifyState(0);
        }
    }

    /**
     * Closes the link; true if it was up until now.
     */
    private synchronized boolean shut() {
        boolean was = connected;
        connected = false;
        Closeable l = link;
        link = null;
        in = null;
        out = null;
        if (l != null) {
            try {
                l.close();
            } catch (IOException ignored) {
                // Closed already.
            }
        }
        return was;
    }

    @Override
    public void disConnect() {
        shut();
        notifyState(0);
    }

    @Override
    public ConnectStateEnum getConnectState() {
        return connected ? ConnectStateEnum.Connected : ConnectStateEnum.NoConnect;
    }

    @Override
    protected void send(byte[] data) {
        synchronized (writeLock) {
            OutputStream o = connected ? out : null;
            if (o == null) {
                return;
            }
            try {
                o.write(data);
                o.flush();
            } catch (IOException e) {
                if (shut()) {
                    notifyState(0);
                }
            }
        }
    }

    @Override
    public byte[] readMsg() {
        return takeReply();
    }
}
