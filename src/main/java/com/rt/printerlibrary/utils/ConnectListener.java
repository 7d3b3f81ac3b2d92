package com.rt.printerlibrary.utils;

/**
 * Listener for connection events, kept by a PosInterface.
 */
public interface ConnectListener {
}
