/*
 * Base for printer devices: holds the PosInterface that carries all I/O plus a name, and declares
 * the connect, disconnect, state, write and read operations that subclasses forward.
 * getprinterStausMsg pairs one write with one read while continuous input reading is paused.
 * getIsPrinting and the listener setters dereference posInterface without a check. The other
 * helpers fall back to doing nothing, returning 0 or returning an empty array when it is null.
 */
package com.rt.printerlibrary.posdevice;

import com.rt.printerlibrary.connect.PosInterface;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.utils.ConnectListener;
import com.rt.printerlibrary.utils.PrintListener;

/**
 * 打印机实体 {@link T} 连接实体 {@link PosInterface}
 */


public abstract class RTPosDevice<T> {

    /**
     * Public and also set through setPosInterface; the subclasses route every operation through
     * it.
     */
    public PosInterface posInterface;
    public String piName;

    /**
     * 连接打印机
     */
    public abstract void connect(T target) throws Exception;

    /**
     * 断开连接打印机
     */
    public abstract void disConnect();

    /**
     * 获取连接状态
     */
    public abstract ConnectStateEnum getConnectState();

    /**
     * 发送指令
     *
     * @param sendBuf 发送的指令
     */
    public abstract void writeMsg(byte[] sendBuf);

    /**
     * 发送指令（异步）
     */
    public abstract void writeMsgAsync(byte[] sendBuf);

    /**
     * 读取数据
     *
     * @return 读取的数据
     */
    public abstract byte[] readMsg();


    /**
     * Has no null check, so it throws NullPointerException before an interface is set.
     */
    public boolean getIsPrinting() {
        return posInterface.getIsPrinting();
    }

    public void setConnectListener(ConnectListener connectListener) {
        posInterface.setConnectListener(connectListener);
    }

    public void setPrintListener(PrintListener printListener) {
        posInterface.setPrintListener(printListener);
    }

    public String getPiName() {
        return this.piName;
    }

    public void setPiName(String piName) {
        this.piName = piName;
    }

    public PosInterface getPosInterface() {
        return this.posInterface;
    }

    public void setPosInterface(PosInterface posInterface) {
        this.posInterface = posInterface;
    }


    /**
     * 获取打印机状态信息
     */
    public byte[] getprinterStausMsg(byte[] data) {
        // An empty array, not null, comes back when there is no interface.
        byte[] snInfo = new byte[0];
        if (posInterface != null) {
            boolean wasAlwaysReading = posInterface.getisAlwaysReadInputStream();
            // Reading is paused only if it was on, and finally restores it only then, even if
            // writeMsg or readMsg throws.
            if (wasAlwaysReading) {
                setAlwaysReadInputStream(false);
            }

            try {
                writeMsg(data);
                snInfo = readMsg();
            } finally {
                if (wasAlwaysReading) setAlwaysReadInputStream(true);
            }

        }
        return snInfo;
    }

    public void setAlwaysReadInputStream(boolean isAlwaysReadInputStream) {
        if (posInterface != null) {
            posInterface.setAlwaysReadInputStream(isAlwaysReadInputStream);
        }
    }

    public int getSendintervalMs() {
        if (posInterface != null) {
            return posInterface.getSendintervalMs();
        }
        // A missing interface reads as a zero interval.
        return 0;
    }

    public void setSendintervalMs(int sendintervalMs) {
        if (posInterface != null) {
            posInterface.setSendintervalMs(sendintervalMs);
        }
    }
}
