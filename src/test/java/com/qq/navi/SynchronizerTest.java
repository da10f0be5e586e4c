/*
 * Checks the hand-over classes: an object or session put on one thread reaches a get blocked on
 * another, and a get with nothing put returns null after its timeout.
 */
package com.qq.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SynchronizerTest {

    /** Runs the action on another thread once the given thread waits. */
    static void whenWaiting(final Thread waiter, final Runnable action) {
        new Thread() {
            public void run() {
                while (waiter.getState() != Thread.State.WAITING
                        && waiter.getState() != Thread.State.TIMED_WAITING) {
                    Thread.yield();
                }
                action.run();
            }
        }.start();
    }

    @Test
    public void objectPutOnOneThreadIsGotBySeqidOnAnother() {
        // The default timeout, Long.MAX_VALUE, must wait rather than give up at once.
        final ObjectSequenceSynchronizer<String> synchronizer = new ObjectSequenceSynchronizer<String>();
        synchronizer.init(7);
        whenWaiting(Thread.currentThread(), new Runnable() {
            public void run() {
                synchronizer.put(7, "seven");
            }
        });

        assertEquals("seven", synchronizer.get(7));
    }

    @Test
    public void getWithNothingPutTimesOut() {
        long start = System.currentTimeMillis();

        assertNull(new ObjectSequenceSynchronizer<String>(200).get(3));
        assertNull(new SessionSynchronizer(200).get(3));
        // Two gets of 200 ms each run one after the other, so together they take at least 400 ms.
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void sessionPutOnOneThreadIsGotByIdOnAnother() {
        final SessionSynchronizer synchronizer = new SessionSynchronizer(5000);
        // The first argument, 5, is the id that get(5) asks for; every other argument is null or
        // zero since no channel is used.
        final Session session = new Session(5, null, null, null, null, null, 0);
        whenWaiting(Thread.currentThread(), new Runnable() {
            public void run() {
                synchronizer.put(session);
            }
        });

        assertSame(session, synchronizer.get(5));
    }
}
