/*
 * Supplies a new Cmd on each call, so appended commands never carry over between users.
 */
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

/**
 * Makes ESC/POS command builders.
 */
public class EscFactory extends CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd();
    }
}
