/*
 * Forwards each device operation to the inherited PosInterface. connect is skipped and the state
 * is reported as NoConnect when the interface is null, while the other methods throw
 * NullPointerException then. writeMsg and writeMsgAsync are synchronized on this object, so only
 * one write call runs at a time per device.
 */
package com.rt.printerlibrary.posdevice;

import com.rt.printerlibrary.enumerate.ConnectStateEnum;

public class PinPosDevice extends RTPosDevice {

    /**
     * 连接打印设备
     * @throws Exception 连接异常
     */
    public void connect(Object target) throws Exception {
        if (this.posInterface != null) {
            this.posInterface.connect(target);
        }
    }

    /**
     * 断开连接打印设备
     */
    public void disConnect() {
        posInterface.disConnect();
    }

    @Override
    public ConnectStateEnum getConnectState() {
        return posInterface == null ? ConnectStateEnum.NoConnect : posInterface.getConnectState();
    }

    /**
     * 发送指令
     * @param sendBuf 发送的指令
     */
    public synchronized void writeMsg(byte[] sendBuf) {
        posInterface.writeMsg(sendBuf);
    }

    /**
     * Only the call into writeMsgAsync is serialized; work the interface does after it returns is
     * outside the lock.
     */
    public synchronized void writeMsgAsync(byte[] sendBuffer) {

        posInterface.writeMsgAsync(sendBuffer);
    }

    /**
     * 读取数据
     * @return 读取的数据 返回状态等信息
     */
    public byte[] readMsg() {
        // Takes no lock, so a read can run while a write holds it.
        return posInterface.readMsg();
    }

}
