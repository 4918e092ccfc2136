/*
 * Feeds an input stream to smbj in chunks of up to 64 KiB for an upload whose size fs is known in
 * advance. getChunk fills the caller's buffer and adds to totalcount, and bytesLeft and
 * isAvailable compare that running total with fs. close sets the stream to null, so later calls
 * report the end with -1.
 */
package com.elsavo.photosync.services.smb;

import com.hierynomus.smbj.io.ByteChunkProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoSyncByteChunkProvider extends ByteChunkProvider {

    private BufferedInputStream is;
    private long fs = 0;
    private long totalcount = 0;

    public PhotoSyncByteChunkProvider(InputStream is, long fs) {
        this.fs = fs;
        if (is instanceof BufferedInputStream) {
            this.is = (BufferedInputStream)is;
        } else {
            this.is = new BufferedInputStream(is);
        }
    }

    @Override
    protected int getChunk(byte[] buffer) throws IOException {
        if (is == null) {
            return -1;
        }
        // The buffer must hold at least 65536 bytes; the loop repeats because one read may return
        // fewer bytes, so only the last chunk of the stream can be short.
        final int MAX_CHUNK_SIZE = 65536;
        int readCount = 0;
        int count = 0;
        while (readCount < MAX_CHUNK_SIZE) {
            count = is.read(buffer, readCount, MAX_CHUNK_SIZE - readCount);
            if (count == -1) {
                break;
            }
            readCount += count;
        }

        totalcount += readCount;
        return readCount;
    }

    @Override
    public int bytesLeft() {
        // -1 once the stream is closed; otherwise the remaining bytes, capped at Integer.MAX_VALUE
        return (is == null) ? -1 : ((fs - totalcount > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) (fs - totalcount));
    }

    @Override
    public boolean isAvailable() {
        int left = bytesLeft();
        // For example, with fs = 100000 one full chunk leaves 34464 and returns true; once
        // totalcount reaches fs the result is 0 and false.
        return left > 0;
    }

    @Override
    public void close() throws IOException {
        if (is != null) {
            try {
                // The finally block sets the field to null even if close throws, so a second close
                // does nothing.
                is.close();
            }
            finally {
                is = null;
            }
        }
    }

}
