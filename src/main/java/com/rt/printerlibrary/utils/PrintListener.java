package com.rt.printerlibrary.utils;

/**
 * Listener for print events, kept by a PosInterface.
 */
public interface PrintListener {
}
