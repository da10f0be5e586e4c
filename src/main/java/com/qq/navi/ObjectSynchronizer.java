package com.qq.navi;

/**
 * One slot of ObjectSequenceSynchronizer: put hands an object to the thread waiting in get.
 * 
 * @param <T>
 */
public class ObjectSynchronizer<T> {

    private T object;

    /**
     * Empties the slot.
     */
    public synchronized void init() {
        object = null;
    }

    /**
     * Stores the object and wakes a waiting get.
     */
    public synchronized void put(T obj) {
        object = obj;
        notifyAll();
    }

    /**
     * Waits until an object is there or the time is up, then takes it; null on time-out.
     */
    public synchronized T get(long timeoutMillis) {
        long start = System.currentTimeMillis();
        long left = timeoutMillis;

        try {
            // A timeout of zero or less returns at once; the loop also absorbs wake-ups that leave
            // the slot empty.
            while (object == null && left > 0) {
                wait(left);
                // Counting down from the timeout never overflows, even for Long.MAX_VALUE.
                left = timeoutMillis - (System.currentTimeMillis() - start);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        T obj = object;
        // Taking empties the slot, so each put is seen by one get at most.
        object = null;
        return obj;
    }
}
