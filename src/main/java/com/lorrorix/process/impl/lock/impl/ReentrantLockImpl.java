package com.lorrorix.process.impl.lock.impl;

import com.lorrorix.process.impl.lock.LorrorixLock;
import com.lorrorix.common.util.StringUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;

@Service
public class ReentrantLockImpl implements LorrorixLock {
    /**
     * One lock per key, created on first use and then kept in the map; entries are never removed
     * here, so later calls with an equal key reuse the same lock.
     */
    private ConcurrentHashMap<Object, ReentrantLock> lockHashMap = new ConcurrentHashMap<>();
    private ReentrantLock reentrantLock = new ReentrantLock();
    // A daemon thread, so a pending unlock task does not keep the JVM from exiting.
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }
    });


    @Override
    public Boolean lock(Object key,  String tryLockTimeOut, String lockTimeOut, String isFair) throws InterruptedException {
        ReentrantLock lock = lockHashMap.get(key);
        if (lock == null) {
            // Double-checked creation: re-reading the map while holding the map's monitor makes
            // concurrent first callers with equal keys share one lock.
            synchronized (lockHashMap) {
                lock = lockHashMap.get(key);
                if (lock == null) {
                    // Fair only when isFair parses as true, ignoring case; blank or any other text
                    // gives an unfair lock.
                    if (StringUtil.isNotBlank(isFair)&&Boolean.parseBoolean(isFair)){
                        lock = new ReentrantLock(true);
                    }else{
                        lock = new ReentrantLock();
                    }
                    lockHashMap.put(key, lock);
                }
            }
        }
        boolean locked = true;
        if (StringUtil.isNotBlank(tryLockTimeOut)) {
            // Whole seconds, e.g. "5" waits up to five seconds; non-numeric text throws
            // NumberFormatException. A wait that runs out returns false.
            int tryLockTimeOutNum = Integer.parseInt(tryLockTimeOut);
            locked = lock.tryLock(tryLockTimeOutNum, TimeUnit.SECONDS);
        }else {
            lock.lock();
        }
        if(StringUtil.isNotBlank(lockTimeOut)){
            // Seconds until the single scheduler thread runs the unlock task once.
            long delay = Long.parseLong(lockTimeOut);
            executor.schedule(new UnLockTask(lock), delay, TimeUnit.SECONDS);
        }
        return locked;
    }

    @Override
    public Boolean unLock(Object key) {
        ReentrantLock lock = lockHashMap.get(key);
        // Only a hold of the calling thread is released, e.g. none after a wait that ran out.
        if (lock == null || !lock.isHeldByCurrentThread()) {
            return false;
        }
        lock.unlock();
        return true;
    }

    static class UnLockTask implements Runnable{
        private  ReentrantLock reentrantLock;
        public UnLockTask(ReentrantLock reentrantLock) {
            this.reentrantLock = reentrantLock;
        }
        @Override
        public void run() {
            reentrantLock.unlock();
        }
    }
}
