package ai.rrw.kine.autoflight;

import java.util.ArrayList;
import java.util.List;

/**
 * Elytra durability as it spends. Three points of every wing are untouchable, and each usable point
 * is worth (unbreaking+1) on average, so a wing's throughput is usable durability * (unbreaking+1).
 * An unbreakable wing never wears down.
 *
 * <p>A wing is measured in seconds of flight. Spares are spent freshest-first. The reserve is held in
 * whole points; if the wings cannot cover it, there is no endurance at all.
 */
public final class Durability {
    public static final int FLOOR = 3;

    private Durability() {}

    public record Wing(int left, int unbreaking, boolean unbreakable) {
        public int usable() {
            return unbreakable ? Integer.MAX_VALUE : Durability.usable(left);
        }

        public double rate() {
            return unbreaking + 1;
        }

        public double seconds() {
            return unbreakable ? Double.POSITIVE_INFINITY : usable() * rate();
        }

        public boolean spent() {
            return !unbreakable && Durability.spent(left);
        }
    }

    public static boolean spent(int left) {
        return left <= FLOOR;
    }

    public static int usable(int left) {
        return Math.max(0, left - FLOOR);
    }

    public static int freshest(List<Wing> spares) {
        int best = -1;
        for (int i = 0; i < spares.size(); i++)
            if (spares.get(i).usable() > 0 && (best < 0 || spares.get(i).usable() > spares.get(best).usable()))
                best = i;
        return best;
    }

    public static List<Wing> order(Wing worn, List<Wing> spares) {
        List<Wing> left = new ArrayList<>(spares);
        List<Wing> out = new ArrayList<>();
        out.add(worn);
        // The worn wing always leads, even if spent. Spent spares are dropped.
        for (int i = freshest(left); i >= 0; i = freshest(left)) out.add(left.remove(i));
        return out;
    }

    /** The reserve is whole points. */
    public static int reservePoints(double landingSeconds) {
        // The epsilon keeps float noise just above a whole number from costing an extra point. For
        // example, 3.0000000001 gives 3, 3.2 gives 4, and negatives give 0.
        return Math.max(0, (int) Math.ceil(landingSeconds - 1e-9));
    }

    /**
     * Seconds of flight available while always holding the reserve, which is taken from the last
     * wings in the order. Infinite when the worn wing is unbreakable; zero when the wings cannot
     * cover the reserve.
     */
    public static double endurance(List<Wing> order, int reservePoints) {
        if (order.isEmpty()) return 0;
        if (order.get(0).unbreakable()) return Double.POSITIVE_INFINITY;
        double total = 0;
        for (Wing w : order) total += w.seconds();
        double held = 0;
        int toHold = reservePoints;
        // The reserve is drawn from the back of the order, and each point held is worth that
        // wing's rate. With a reserve of 5 and a last wing of 3 usable points at rate 2, 6 seconds
        // are held and 2 points carry to the previous wing.
        for (int i = order.size() - 1; i >= 0 && toHold > 0; i--) {
            int take = Math.min(toHold, order.get(i).usable());
            held += take * order.get(i).rate();
            toHold -= take;
        }
        if (toHold > 0) return 0;
        return Math.max(0, total - held);
    }
}
