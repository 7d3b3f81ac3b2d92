package com.rt.printerlibrary.enumerate;

public enum SettingEnum {
    Enable, Disable
}
