package com.rt.printerlibrary.enumerate;

/**
 * How a bitmap is made one bit deep: dithered, plain threshold, or a light threshold for text.
 */
public enum BmpPrintMode {
    MODE_MULTI_COLOR, MODE_SINGLE_COLOR, MODE_TEXT_PICTURE
}
