/*
 * Serves the wall-clock time from a cached field that a background daemon thread rewrites in an
 * endless loop, so reads skip the system clock but may lag by up to one interval.
 */
package com.qq.sim;

//////////////////////////////////////////////////////////////////
// 缓存当前时间, 由后台线程按固定间隔刷新
//////////////////////////////////////////////////////////////////
public class TimeProvider {

    /**
     * Volatile so reader threads see each write from the refresh thread without locking.
     */
    private volatile long current;

    public TimeProvider(String name, int sleepIntervalMillis) {
        // Set before the thread starts so early reads never return zero.
        this.current = System.currentTimeMillis();

        final int fSleepInterval = sleepIntervalMillis;
        final String fThreadName = new StringBuilder("TimeProvider_").append(name).toString();
        Thread thread = new Thread(
            new Runnable() {
                public void run() {
                    while (true) {
                        current = System.currentTimeMillis();
                        try {
                            Thread.sleep(fSleepInterval);
                        } catch (Throwable t) {
                            // Interruption or any other throw is logged and the loop continues, so
                            // refreshing never stops.
                            LogService.record(t, new Object[] {"TimeProvider", "thread error" } );
                        }
                    }
                }
            },
            fThreadName
        );
        // A daemon, so the clock never keeps the JVM alive once the program's own threads end.
        thread.setDaemon(true);
        thread.start();
    }

    public long currentTimeMillis() {
        return current;
    }

    /**
     * With 30 ms reads of a 100 ms clock, each value prints about three or four times.
     */
    public static void main(String... args) throws Throwable {

        TimeProvider tp = new TimeProvider("test", 100);

        for (int i = 0; i < 100; i++) {
            System.out.println(tp.currentTimeMillis());
            Thread.sleep(30);
        }
    }
}
