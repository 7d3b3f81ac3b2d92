/*
 * Forwards each device operation to the PosInterface inherited from RTPosDevice. connect is a
 * no-op and getConnectState reports NoConnect without an interface. disConnect, writeMsg,
 * writeMsgAsync and readMsg throw NullPointerException in that case. The writes here are not
 * synchronized.
 */
package com.rt.printerlibrary.posdevice;

import com.rt.printerlibrary.enumerate.ConnectStateEnum;

public class ThermalPosDevice extends RTPosDevice {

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
    public void writeMsg(byte[] sendBuf) {
        posInterface.writeMsg(sendBuf);
    }

    public void writeMsgAsync(byte[] sendBuffer) {
        posInterface.writeMsgAsync(sendBuffer);
    }

    /**
     * 读取数据
     * @return 读取的数据
     */
    public byte[] readMsg() {
        return posInterface.readMsg();
    }

}
