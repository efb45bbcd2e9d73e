package com.lorrorix.process.impl.lock;

/**
 * A named lock that lockProcess takes around its nested steps. Timeouts (seconds) and fairness
 * arrive as the raw strings of the step config; each implementation parses them itself.
 */
public interface LorrorixLock {

    /**
     * Takes the lock of the given key.
     *
     * @param key            lock key; equal keys share one lock
     * @param tryLockTimeOut seconds to wait for the lock, blank to wait without limit
     * @param lockTimeOut    seconds after which the lock is released, blank for never
     * @param isFair         "true" for a fair lock
     * @throws InterruptedException when the wait is interrupted
     */
    Boolean lock(Object key, String tryLockTimeOut, String lockTimeOut, String isFair) throws InterruptedException;

    /**
     * Releases the lock of the given key.
     */
    Boolean unLock(Object key);
}
