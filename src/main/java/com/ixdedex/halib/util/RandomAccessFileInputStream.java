/*
 * Lets a RandomAccessFile be used as an InputStream by passing each read straight to the file.
 * Reads therefore start at the file's current position and move it forward.
 */
package com.ixdedex.halib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream {
	RandomAccessFile file;
	public RandomAccessFileInputStream(RandomAccessFile file) {
		this.file = file;
	}
	
	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return file.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return file.read(buffer, offset, count);
	}
}
