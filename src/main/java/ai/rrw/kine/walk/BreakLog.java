/*
 * Writes break-leg events to the shared logger at info level under one prefix.
 */
package ai.rrw.kine.walk;

import ai.rrw.kine.Kine;

/** The break leg's log: one line per start, block broken, step done, wait or give-up. */
final class BreakLog {
    private BreakLog() {}

    static void event(String line) {
        // The line goes in through a placeholder, so braces inside it are not read as
        // placeholders.
        Kine.LOGGER.info("Kine break: {}", line);
    }
}
