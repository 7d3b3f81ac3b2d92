package com.rt.printerlibrary.driver;

import com.rt.printerlibrary.enumerate.ConnectStateEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A driver runs its link on its own thread: start() opens it and run() keeps it.
 */
public abstract class BaseDriver extends Thread {

    public abstract ConnectStateEnum getConnectState();

    /**
     * Reads the bytes the stream has available now, without waiting for more. Empty when none.
     */
    protected byte[] input2byte(InputStream in) throws IOException {
        byte[] buf = new byte[in.available()];
        int n = in.read(buf);
        return n <= 0 ? new byte[0] : Arrays.copyOf(buf, n);
    }
}
