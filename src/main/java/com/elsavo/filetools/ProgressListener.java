/*
 * Receives the count of bytes done so far together with the expected total.
 */
package com.elsavo.filetools;

public interface ProgressListener {

    public void onProgressChanged(long progress, long total);
}
