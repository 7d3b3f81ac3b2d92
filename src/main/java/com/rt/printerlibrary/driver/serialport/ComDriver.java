/*
 * Drives a serial-port printer connection. run() opens the port from the config bean and tells
 * every registered observer it is connected. It then polls the input stream and forwards each
 * chunk to the observers until the connected flag clears. The port, both streams and the flag are
 * shared by the read loop, the write methods and close(). close() releases them and reports state
 * 0, which also ends the loop. write() sends data in 1024-byte chunks after a three-zero-byte
 * preamble, while writeASync sends the whole array at once on a new thread.
 */
package com.rt.printerlibrary.driver.serialport;

import android.util.Log;

import android_serialport_api.SerialPort;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.connect.SerialPortInterface;
import com.rt.printerlibrary.driver.BaseDriver;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.observer.PosObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.utils.FuncUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ComDriver extends BaseDriver {
    /**
     * Given the config object before every observer callback, so observers receive the port
     * settings together with the interface.
     */
    private SerialPortInterface portInterface;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set true only after observers have been told of the connection and set false by
     * notifyDisconnected; readLoop runs only while it is true, and getConnectState reports it.
     */
    private boolean connected = false;
    private SerialPort port;
    private SerialPortConfigBean portConfig;


    public ComDriver(SerialPortInterface portInterface, SerialPortConfigBean portConfig) {
        this.portInterface = portInterface;
        this.portConfig = portConfig;
    }

    private void readLoop() {
        // One 256-byte buffer is reused by every read, so each pass forwards at most 256 bytes,
        // and only the first size of them.
        byte[] readdata = new byte[256];
        while (connected) {
            try {
                int size = inputStream.read(readdata);
                // On -1 nothing is forwarded, but the loop keeps polling every 10 ms until close
                // clears connected.
                if (size != -1) {
                    //驱动读取到的数据以16进制字符串格式传递
                    byte[] b = FuncUtils.HexToByteArr(FuncUtils.ByteArrToHex(readdata, 0, size));
                    for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
                        if (portInterface != null) {
                            // Each observer is given the interface with the config attached, then
                            // the bytes.
                            portInterface.setConfigObject(portConfig);
                        }
                        o.posReadMsgCallback(portInterface, b);
                    }
                }
                //放弃当前线程执行一段时间，让线程休息一下再执行。
                Thread.sleep(10);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed read closes the port, which sets connected to false, so the loop ends
                // after this pass.
                close();
            } catch (InterruptedException e) {
                e.printStackTrace();
                close();
            }
        }
    }

    private void openPort(SerialPortConfigBean serialPortConfig) {
        try {
            // Opens the configured device file at the configured baud rate.
            port = new SerialPort(serialPortConfig.getFile(), serialPortConfig.getBaudrate(),0);
            inputStream = port.getInputStream();
            outputStream = port.getOutputStream();
            // Observers are told only after both streams exist; any failure closes the port and
            // reports 0 instead, and because connected stays false, readLoop returns at once.
            notifyConnected();
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    private void notifyConnected() {
        for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
            if (portInterface != null) {
                portInterface.setConfigObject(portConfig);
            }
            o.posObserverCallback(portInterface, 1);
        }
        // The flag is set after the callbacks, and run() only starts readLoop after openPort
        // returns, so the loop sees it already set.
        connected = true;
    }

    private void notifyDisconnected() {
        for (PosObserver o : PrinterObserverManager.getInstance().getObservers()) {
            if (portInterface != null) {
                portInterface.setConfigObject(portConfig);
            }
            o.posObserverCallback(portInterface, 0);
        }
        connected = false;
    }


    /**
     * Each resource is nulled after closing, so repeated calls skip it, but every call notifies
     * observers of disconnection again.
     */
    public void close() {
        if (port != null) {
            port.close();
            port = null;
        }
        // Stream close failures are only logged; the disconnect notice still follows.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyDisconnected();
    }

    @Override
    public ConnectStateEnum getConnectState() {

        return connected ? ConnectStateEnum.Connected : ConnectStateEnum.NoConnect;
    }

    /**
     * Blocking alternative to the read loop: returns whatever input2byte collects from the stream,
     * or null when no stream is open or reading fails, which also closes the port.
     */
    public byte[] readMsg() {
        // 读取数据
        byte[] buffer;
        try {
            if (inputStream != null) {
                buffer = input2byte(inputStream);
                Log.e("rrr","e-rev data:"+FuncUtils.ByteArrToHex(buffer));
                return buffer;
            }

        } catch (Exception e) {
            e.printStackTrace();
            close();
        }

        return null;
    }

    @Override
    public void run() {
        super.run();
        // openPort must come first so the streams exist and connected is set before readLoop
        // starts.
        openPort(portConfig);
        readLoop();//读取信息
    }


    /**
     * synchronized so concurrent write calls do not interleave chunks; writeASync does not take
     * this lock.
     */
    public synchronized void write( byte[] msg) {
        //分包每次发送1024字节
        final int SplitSize = 1024;
        if (outputStream != null){
            try {
                // Three zero bytes and a 10 ms pause precede every payload.
                outputStream.write(new byte[]{0x00, 0x00, 0x00});
                Thread.sleep(10);
                int size = msg.length;
                // Example: 2500 bytes gives num 2 full 1024-byte chunks, and the remaining 452
                // bytes go out as a final chunk.
                int num = size / SplitSize;
                int i;
                for (i = 0; i < num; i++) {
                    byte[] tmp = new byte[SplitSize];
                    for (int j = 0; j < SplitSize; j ++){
                        tmp[j] = msg[i*SplitSize + j];
                    }
                    outputStream.write(tmp);
                }
                // When size is an exact multiple of 1024, less is 0 and an empty array is written.
                int less = size % SplitSize;
                byte[] tmp = new byte[less];
                for (int j = 0; j < tmp.length; j ++){
                    tmp[j] = msg[num*SplitSize + j];
                }
                outputStream.write(tmp);
            } catch (IOException e) {
                e.printStackTrace();
                close();
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole array on a new thread per call, unchunked and without the zero-byte
     * preamble; an IOException closes the port.
     */
    public void writeASync(final byte[] msg){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (outputStream != null) {
                    try {
                        outputStream.write(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        close();
                    }
                }
            }
        }).start();
    }
}
