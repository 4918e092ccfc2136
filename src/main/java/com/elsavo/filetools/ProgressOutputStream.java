/*
 * Wraps an OutputStream, passes every write through unchanged and reports the running byte count,
 * together with the expected total, to a ProgressListener after each write. The total can be
 * changed later with setTotal. The listener is called without a null check, so one must be
 * supplied.
 */
package com.elsavo.filetools;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    private final OutputStream stream;
    private final ProgressListener listener;
    private long totalWritten;
    private int progress;
    private long total;

    public long getTotal() {
        return total;
    }

    public void setTotal(long value) {
        total = value;
    }

    public ProgressOutputStream(OutputStream stream, ProgressListener listener, long total) {
        this.stream = stream;
        this.listener = listener;
        this.total = total;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        stream.write(buffer);
        totalWritten += buffer.length;
        listener.onProgressChanged(totalWritten, this.total);
    }

    @Override
    public void write(byte[] buffer, int offset, int legth) throws IOException {
        stream.write(buffer, offset, legth);
        // For the last buffer, we need to calculate how much we actually pushed through
        if (legth < buffer.length) {
            totalWritten += legth;
        } else {
            totalWritten += buffer.length;
        }
        listener.onProgressChanged(totalWritten, this.total);
    }

    @Override
    public void write(int oneByte) throws IOException {
        stream.write(oneByte);
        totalWritten ++;
        listener.onProgressChanged(totalWritten, this.total);
    }

}
