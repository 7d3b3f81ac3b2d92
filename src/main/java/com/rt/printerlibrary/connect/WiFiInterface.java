/*
 * Opens a TCP socket for StreamInterface's reader thread and gives up after five seconds if the
 * printer does not accept the connection.
 */
package com.rt.printerlibrary.connect;

import com.rt.printerlibrary.bean.WiFiConfigBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to the ip and port of a WiFiConfigBean.
 */
public class WiFiInterface extends StreamInterface {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    @Override
    void open() throws IOException {
        WiFiConfigBean bean = (WiFiConfigBean) getConfigObject();
        Socket socket = new Socket();
        // Stored before connecting, so disConnect can close the socket and end a pending connect.
        link = socket;
        socket.connect(new InetSocketAddress(bean.ip, bean.port), CONNECT_TIMEOUT_MS);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }
}
