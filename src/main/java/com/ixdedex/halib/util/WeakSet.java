package com.ixdedex.halib.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entries disappear once a key is no longer strongly referenced elsewhere.
 */
public class WeakSet<T> {
	Map<T, Object> map = Collections.synchronizedMap(new WeakHashMap<T, Object>());
	Object PRESENT = new Object();
	/**
	 * Copies into a HashSet, which holds strong references, so listed objects stay alive while the
	 * copy exists. Synchronized like add and remove, so neither changes the map during the copy.
	 */
	public synchronized HashSet<T> snapshot() {
		return new HashSet<T>(map.keySet());
	}

	public synchronized void add(T object) {
		map.put(object, PRESENT);
	}
	
	public synchronized void remove(T object) {
		map.remove(object);
	}
}
