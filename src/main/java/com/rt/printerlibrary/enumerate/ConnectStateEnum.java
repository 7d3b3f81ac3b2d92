package com.rt.printerlibrary.enumerate;

public enum ConnectStateEnum {
    NoConnect, Connected
}
