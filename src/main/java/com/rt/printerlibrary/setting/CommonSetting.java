package com.rt.printerlibrary.setting;

/**
 * Alignment for what follows: 0 left, 1 centre, 2 right.
 */
public class CommonSetting {
    private int align = 0;

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }
}
