package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PosInterface;

/**
 * Told of every connection's state changes and of the data it reads.
 */
public interface PosObserver {
    /**
     * State 1 means connected, 0 means the connection failed or closed.
     */
    void posObserverCallback(PosInterface posInterface, int state);

    void posReadMsgCallback(PosInterface posInterface, byte[] bytes);
}
