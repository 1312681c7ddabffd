/*
 * Lets a RandomAccessFile be used as an OutputStream by passing each write straight to the file.
 * Bytes land at the file's current position and move it forward.
 */
package com.ixdedex.halib.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream {
	RandomAccessFile file;
	public RandomAccessFileOutputStream(RandomAccessFile file) {
		this.file = file;
	}

	@Override
	public void write(int oneByte) throws IOException {
		file.write(oneByte);
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		file.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		file.write(buffer, offset, count);
	}
}
