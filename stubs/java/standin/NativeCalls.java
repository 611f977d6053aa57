/*
 * Part of the native engine's stand-in (stubs/jni): each native method hands its line,
 * "[native] Class.method(args)", to record, which prints it and keeps it, so that a run shows
 * and a test can read what reached the engine.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    private static final List<String> lines = new ArrayList<String>();

    private NativeCalls() {}

    public static synchronized void record(String line) {
        lines.add(line);
        System.out.println(line);
        System.out.flush();
    }

    /** The lines recorded so far, oldest first. */
    public static synchronized List<String> lines() {
        return new ArrayList<String>(lines);
    }
}
