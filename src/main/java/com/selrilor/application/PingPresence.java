/*
 * Keeps the account marked available: after a first 100-second wait, the thread re-sends available
 * presence every 100 seconds while the connection is authenticated, and any error in a round is
 * ignored.
 */
package com.selrilor.application;

import org.jivesoftware.smack.XMPPConnection;

public class PingPresence extends Thread implements Command {

    private XMPPConnection connection = null;

    public PingPresence(XMPPConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            // An interrupt during either sleep ends the thread.
            Thread.sleep(100000);
            while (true) {
                try {
                    if (connection.isAuthenticated()) {
                        execute(connection);
                    }
                } catch (Throwable e) {

                }
                Thread.sleep(100000);
            }

        } catch (InterruptedException e) {

        }
    }

    /**
     * Ignores its argument and uses the connection given to the constructor.
     */
    @Override
    public void execute(Object data) {
        XmppUtil.sendAvailable(connection);
    }

}
