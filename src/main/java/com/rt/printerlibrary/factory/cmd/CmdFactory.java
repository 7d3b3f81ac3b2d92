package com.rt.printerlibrary.factory.cmd;

import com.rt.printerlibrary.cmd.Cmd;

/**
 * Makes a command builder for one printer language.
 */
public abstract class CmdFactory {

    public abstract Cmd create();
}
