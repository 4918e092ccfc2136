package com.elsavo.photosync.usb;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UsbFileInputStream extends InputStream {

	private UsbFile usbFile = null;
	private long currentOffset = 0;
	private long markedOffset = 0;
	
	/**
	 * Creates a stream reading the given file
	 * @param file file being read
	 */
	public UsbFileInputStream(UsbFile file) {
		super();
		usbFile = file;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		super.close();
		currentOffset = 0;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readlimit) {
		markedOffset = currentOffset;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		// read(byte[], int, int) already advances currentOffset
		int retval = read(buffer, 0, buffer.length);
		if (retval == -1)
			currentOffset = usbFile.getLength();

		return retval;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException {
		currentOffset = markedOffset;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long byteCount) throws IOException {
		long skipped = Math.max(0, Math.min(byteCount, usbFile.getLength() - currentOffset));
		currentOffset += skipped;
		return skipped;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		// Narrowed to int, so remaining counts above Integer.MAX_VALUE do not fit.
		return (int)(usbFile.getLength() - currentOffset);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		byte[] buffer = {0};
		int retval = read(buffer, 0, 1);
		if (retval == -1) {
			currentOffset = usbFile.getLength();
			return -1;
		}
		
		// Masking keeps byte values in 0..255 so they cannot be confused with the -1 end marker.
		return buffer[0] & 0xFF;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(byteCount);
		
		long end = usbFile.getLength();
		
		try {
			// Returns -1 once the offset reaches the length.
			if (end - currentOffset <= 0) {
				return -1;
			}
			
			// Reads stop at the file length: with a 10-byte file, offset 8 and byteCount 4, only 2
			// bytes are copied and 2 is returned.
			int length = (int) Math.min(byteCount, end - currentOffset);
			((Buffer) bb).limit(length);

			usbFile.read(currentOffset, bb);
			System.arraycopy(bb.array(), 0, buffer, byteOffset, length);
			((Buffer) bb).clear();
			
			currentOffset += length;

			return length;
		} catch (IOException e) {
			// A failed file read is passed on to the caller, and the offset stays where it was.
			throw e;
		}
	}

	

}
