/*
 * Runs the given MDNSDaemon's native start call on a separate thread, keeping the daemon for later
 * retrieval.
 */
package com.elsavo.photosync.zeroconf;

public class DaemonThread extends Thread {

    private MDNSDaemon daemon;

    public DaemonThread(MDNSDaemon daemon) {
        this.daemon = daemon;
    }

    public MDNSDaemon getDaemon() {
        return daemon;
    }

    @Override
    public void run() {
        MDNSDaemon.start(daemon);
    }
}
