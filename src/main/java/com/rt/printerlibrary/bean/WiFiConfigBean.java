package com.rt.printerlibrary.bean;

/**
 * The address and TCP port of a network printer.
 */
public class WiFiConfigBean {
    public String ip;
    public int port;

    public WiFiConfigBean(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
