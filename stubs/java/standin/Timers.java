/*
 * Part of the native engine's stand-in (stubs/jni): the table of pending timer fire times
 * (absolute ms) per NJTimer handle. add puts a time in, as the engine does when a script sets a
 * timer; nativeFireAndGetNextFireTime and nativeOffsetNextFire fire and shift them here.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Timers {
    private static final Map<Integer, List<Long>> pending = new HashMap<Integer, List<Long>>();

    private Timers() {}

    /** Adds a timer of the NJTimer handle timer, due at the absolute time at (ms). */
    public static synchronized void add(int timer, long at) {
        times(timer).add(at);
    }

    /**
     * Called by nativeFireAndGetNextFireTime: fires the due times, one line each, drops them and
     * answers the earliest time left, or -1 when none is.
     */
    static synchronized long fire(int timer) {
        long now = System.currentTimeMillis(), next = -1;
        for (Iterator<Long> times = times(timer).iterator(); times.hasNext();) {
            long at = times.next();
            if (at <= now) {
                NativeCalls.record("[native] NJTimer fires the timer due at " + at);
                times.remove();
            } else if (next < 0 || at < next) {
                next = at;
            }
        }
        return next;
    }

    /** Called by nativeOffsetNextFire: every pending time of the handle moves by offset ms. */
    static synchronized void offset(int timer, long offset) {
        times(timer).replaceAll(at -> at + offset);
    }

    private static List<Long> times(int timer) {
        return pending.computeIfAbsent(timer, handle -> new ArrayList<Long>());
    }
}
