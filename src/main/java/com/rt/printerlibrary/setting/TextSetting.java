package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.SettingEnum;

/**
 * Alignment (0 left, 1 centre, 2 right) and styles of a text. Every style starts disabled.
 */
public class TextSetting {
    private int align = 0;
    private SettingEnum bold = SettingEnum.Disable;
    private SettingEnum underline = SettingEnum.Disable;
    private SettingEnum isAntiWhite = SettingEnum.Disable;
    private SettingEnum doubleHeight = SettingEnum.Disable;
    private SettingEnum doubleWidth = SettingEnum.Disable;

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public SettingEnum getBold() {
        return bold;
    }

    public void setBold(SettingEnum bold) {
        this.bold = bold;
    }

    public SettingEnum getUnderline() {
        return underline;
    }

    public void setUnderline(SettingEnum underline) {
        this.underline = underline;
    }

    public SettingEnum getIsAntiWhite() {
        return isAntiWhite;
    }

    public void setIsAntiWhite(SettingEnum isAntiWhite) {
        this.isAntiWhite = isAntiWhite;
    }

    public SettingEnum getDoubleHeight() {
        return doubleHeight;
    }

    public void setDoubleHeight(SettingEnum doubleHeight) {
        this.doubleHeight = doubleHeight;
    }

    public SettingEnum getDoubleWidth() {
        return doubleWidth;
    }

    public void setDoubleWidth(SettingEnum doubleWidth) {
        this.doubleWidth = doubleWidth;
    }
}
