/*
 * Mutable width and height pair; the no-argument constructor sets both to zero.
 */
package com.ixdedex.halib.util;

public class Point {
	public int width;
	public int height;
	
	public Point() {
		this(0,0);
	}
	
	public Point(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
