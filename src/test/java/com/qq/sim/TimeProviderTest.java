/*
 * Checks that TimeProvider readings move forward across a sleep and never run ahead of the system
 * clock.
 */
package com.qq.sim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeProviderTest {

    @Test
    public void valueMovesOnAfterMoreThanOneInterval() throws Throwable {
        TimeProvider timeProvider = new TimeProvider("test", 50);
        long first = timeProvider.currentTimeMillis();

        Thread.sleep(200);

        long later = timeProvider.currentTimeMillis();
        // Asking for only 100 of the 200 slept milliseconds leaves slack for timing jitter.
        assertTrue(later - first >= 100);
        assertTrue(later <= System.currentTimeMillis());
    }
}
