/*
 * Prints elapsed time to standard output, in milliseconds, for checkpoints measured from the last
 * start call. Each checkpoint also prints the time since the previous checkpoint. The timestamps
 * are static, so every caller shares one running measurement, and start must be called before the
 * checkpoints are meaningful.
 */
package cz.pelsatra.android.util;

/**
 * Simple class for measuring of code speed.
 *
 */
public class Measure {

    private static long startTime;
    private static long lastCheckpointTime;

    public static void start() {
        startTime = System.nanoTime();
        // -1 marks that no checkpoint has happened yet, so the first checkpoint omits the delta
        // part.
        lastCheckpointTime = -1;
    }

    public static void checkpoint(String checkpointName) {
        long now = System.nanoTime();
        // Nanoseconds are divided by 1,000,000.0 to give fractional milliseconds.
        String message = checkpointName + ": " + ((now - startTime) / 1000000.0) + " ms";
        if (lastCheckpointTime != -1) {
            message += " (+ " + ((now - lastCheckpointTime) / 1000000.0) + " ms)";
        }
        System.out.println(message);
        lastCheckpointTime = now;
    }

}
