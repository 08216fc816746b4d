package ai.rrw.kine.walk;

import java.util.Arrays;
import java.util.List;

/** Chooses the tool and computes break ticks for blocks, using {@link Mining} with the player's
 *  mining state. Subclasses supply the per-tool speed and correctness. */
public class Miner {
    /** A held tool's mining-relevant state: slot, name, tier, enchantment total, uses left,
     *  efficiency bonus, silk touch, and the underlying stack object. */
    public record Tool(int slot, String name, int tier, int enchantments, int usesLeft, double efficiency,
                       boolean silk, Object stack) {}

    public static final int MARGIN = 3;
    /** Largest tick count a single break may take. */
    public static final int MAX_BLOCK_TICKS = 200;

    final List<Tool> tools;
    // The player's mining state, fed into the Mining speed/progress/tick calculations.
    final Mining.Player player;

    public Miner(List<Tool> tools, Mining.Player player) {
        // An immutable copy keeps the indexes stored in best valid for this Miner's lifetime.
        this.tools = List.copyOf(tools);
        this.player = player;
    }

    /** Base mining speed of a tool on a block; 1.0 here, overridden by subclasses. */
    protected float toolSpeed(Tool t, BreakFacts f) { return 1f; }
    /** Whether a tool counts as correct for the block; here only blocks that need no tool. */
    protected boolean correct(Tool t, BreakFacts f) { return !f.requiresTool; }

    /** Ticks to break one block with the best tool, or -1 when no tool can break it within
     *  {@link #MAX_BLOCK_TICKS}. */
    public int ticks(BreakFacts f) { work(f); return ticks[f.id]; }

    /** The tool chosen by the same selection as {@link #ticks}, or null if none. */
    public Tool tool(BreakFacts f) { work(f); int b = best[f.id]; return b > 0 ? tools.get(b - 1) : null; }

    // Per block kind: best tool index + 1 (0 = not computed, -1 = none) and its tick count.
    private int[] best = new int[0], ticks = new int[0];
    private void work(BreakFacts f) {
        // Growth example: empty arrays and id 10 give max(11, 64) = 64 slots.
        if (f.id >= best.length) { int n = Math.max(f.id + 1, best.length * 2 + 64);
            best = Arrays.copyOf(best, n); ticks = Arrays.copyOf(ticks, n); }
        // A -1 result also counts as computed, so blocks no tool can break are not searched again.
        if (best[f.id] != 0) return;                          // already computed
        int bi = -1, bt = Integer.MAX_VALUE;
        for (int i = 0; i < tools.size(); i++) { Tool t = tools.get(i);
            if (t.usesLeft() <= 0) continue;   // broken tool
            if (f.is(BreakFacts.SILK) && !t.silk()) continue;   // block needs silk touch
            if (f.is(4096) && !correct(t, f)) continue;   // block needs the correct tool
            int k = blockTicks(t, f);
            if (k < 0 || k > MAX_BLOCK_TICKS) continue;   // unbreakable or too slow
            // The first qualifying tool wins unless a later one is faster. At equal ticks the
            // switch happens only when better() holds, so exact ties keep the earlier slot.
            if (bi < 0 || k < bt || (k == bt && better(t, tools.get(bi)))) { bi = i; bt = k; } }
        best[f.id] = bi < 0 ? -1 : bi + 1;
        ticks[f.id] = bi < 0 ? -1 : bt;
    }

    /** The player's mining speed with a tool on a block ({@link Mining#speed} with the tool's
     *  efficiency). */
    public float speed(Tool t, BreakFacts f) { return Mining.speed(toolSpeed(t, f), t.efficiency(), player); }

    public List<Tool> tools() { return tools; }

    /** Ticks to break the block with this tool ({@link Mining#blockTicks}), or -1 if it is
     *  unbreakable or cannot be broken. */
    public int blockTicks(Tool t, BreakFacts f) {
        // Any negative hardness is rejected here; Mining.progress only special-cases exactly -1.
        if (f.hardness < 0) return -1;                      // unbreakable
        float speed = Mining.speed(toolSpeed(t, f), t.efficiency(), player);
        float p = Mining.progress(f.hardness, speed, correct(t, f));
        return Mining.blockTicks(p, player.instabuild());
    }

    /** Tie-break at equal ticks: lower tier, then fewer enchantments, then more uses left. */
    static boolean better(Tool a, Tool b) {
        // Keeping the lower-tier, less-enchanted tool saves the valuable tools for blocks that
        // need them.
        if (a.tier() != b.tier()) return a.tier() < b.tier();
        if (a.enchantments() != b.enchantments()) return a.enchantments() < b.enchantments();
        return a.usesLeft() > b.usesLeft();
    }

    /** No tools, plain player. */
    public static final Miner NONE = new Miner(List.of(), Mining.Player.PLAIN);
}
