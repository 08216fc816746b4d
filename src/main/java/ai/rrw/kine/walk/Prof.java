/*
 * Counts calls and sums nanoseconds per label in a shared concurrent map, only when the
 * environment variable KINE_PROFILE is "1", and formats them as one line sorted by total time.
 */
package ai.rrw.kine.walk;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Opt-in profiler (env KINE_PROFILE=1). Recording is skipped when off. */
public final class Prof {
    private Prof() {}
    public static final boolean ON = "1".equals(System.getenv("KINE_PROFILE"));
    private static final Map<String, LongAdder[]> T = new ConcurrentHashMap<>(); // [count, nanos]
    public static void add(String kind, long nanos) {
        if (!ON) return;
        // computeIfAbsent gives concurrent first calls for one label the same [count, nanos] pair.
        LongAdder[] a = T.computeIfAbsent(kind, k -> new LongAdder[]{ new LongAdder(), new LongAdder() });
        a[0].increment(); a[1].add(nanos);
    }
    public static void reset() { T.clear(); }
    public static String report() {
        StringBuilder sb = new StringBuilder();
        // Entries sort by descending total nanoseconds; for example, 1.6e6 ns prints as ms=2.
        T.entrySet().stream()
            .sorted((x, y) -> Long.compare(y.getValue()[1].sum(), x.getValue()[1].sum()))
            .forEach(e -> sb.append(String.format(Locale.ROOT, "%s n=%d ms=%.0f; ",
                e.getKey(), e.getValue()[0].sum(), e.getValue()[1].sum() / 1e6)));
        return sb.toString().trim();
    }
}
