/*
 * Holds one value together with a listener that is told when the value is given up. set() first
 * releases whatever the handle already holds and then arms it with the new value. release(),
 * clear() and finalization all lead to doRelease, which calls the listener only once after each
 * set() and then drops the value. An argument passed to release replaces the one stored by set.
 */
package com.ixdedex.halib.util;

public class RefHandle<T> {
    public interface ReleaseListener<M> {
        public void onRelease(M value, Object arg);
    }

    // 상태 변수
    private T value;
    private ReleaseListener<T> listener;
    private Object argument;

    /**
     * Starts true, so a handle made with the no-argument constructor never calls a listener until
     * set() is used.
     */
    private volatile boolean released = true;

    public RefHandle() {
    }

    public RefHandle(T value, ReleaseListener<T> listener) {
        this(value, listener, null);
    }

    public RefHandle(T value, ReleaseListener<T> listener, Object arg) {
        set(value, listener, arg);
    }

    protected T getValue() {
        return value;
    }

    protected synchronized <M> void release(M overridingValue) {
        doRelease(overridingValue, false);
    }

    public void release() {
        release(null);
    }

    public synchronized void set(T value, ReleaseListener<T> listener,
            Object argument) {
        // Releases the previous value first, so its listener fires before the new value replaces
        // it.
        clear();
        this.released = false;
        this.value = value;
        this.listener = listener;
        this.argument = argument;
    }

    protected synchronized <M> void doRelease(M overridingValue, boolean finalized) {
        if (!released) {
            released = true;
            if (listener != null) {
                // A null overridingValue falls back to the stored argument. This means null can
                // never be sent to the listener as an override.
                listener.onRelease(value, overridingValue == null ? argument : overridingValue);
            }
        }
        // Runs even when the handle was already released, so the value is always dropped.
        value = null;
    }

    public synchronized void clear() {
        release(null);
    }

    public synchronized boolean isReleased() {
        return released;
    }

    protected void releaseIfNotReleased() {
        if (!isReleased()) {
            doRelease(null, true);
        }

    }

    protected void onFinalize() {
        releaseIfNotReleased();
    }

    @Override
    protected void finalize() {
        onFinalize();
    }
}
