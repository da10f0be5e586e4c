/*
 * Shares one process-wide clock, read through INSTANCE, whose cached time is refreshed about every
 * 100 ms.
 */
package com.qq.sim;

public class Millis100TimeProvider {

    public static final Millis100TimeProvider INSTANCE = new Millis100TimeProvider();

    private TimeProvider timeProvider = new TimeProvider("100ms", 100);

    private Millis100TimeProvider() {

    }

    public long currentTimeMillis() {
        return timeProvider.currentTimeMillis();
    }
}
