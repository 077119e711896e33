/*
 * Holds one process-wide monitor object, shared through a static final field.
 */
package app.sync;

/**
 * 共享锁对象。
 */
public abstract class Sentinel {

    public static final Object LOCK = new Object();
}
