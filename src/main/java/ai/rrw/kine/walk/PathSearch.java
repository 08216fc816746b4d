/*
 * Finds grid routes by A* over the edges a Graph expands. It uses parallel arrays indexed by node
 * id and a binary heap of ids keyed by f that it keeps by hand. Improved nodes are pushed again
 * and their stale entries skipped when popped. The route is rebuilt by following parent links back
 * from the goal, an exit, or the nearest node, and the whole tree can be copied out for display.
 */
package ai.rrw.kine.walk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

/**
 * The grid search: A* over {@link Graph} edges from a start node to any floor of the goal column,
 * with a distance heuristic at the graph's cheapest rate. When the goal column is not known it
 * ends at the first exit it expands, a node beside unknown columns; when the goal cannot be
 * reached within the expansion budget it returns the route to the node nearest the goal.
 */
public final class PathSearch {
    private PathSearch() {}

    /**
     * Filled in by find, or by Planner.straight and breakSearch, which build their own.
     */
    public static final class Result {
        /** Node keys from the start; moves[k] is the {@link Route} code entering node k. */
        public long[] path = new long[0];
        public byte[] moves = new byte[0];
        /** The height at each node. */
        public double[] pathY = new double[0];
        /** Ticks to the last node. */
        public double cost;
        public boolean found, partial, viaExit;
        /** Ticks per block the search priced walking at. */
        public double lineRate = Double.NaN;
        /** The search tree, when kept. */
        public Tree tree;
    }

    /** Every node the search created, in creation order. */
    public static final class Tree {
        public int n, expansions;
        /** Parent node, -1 for the root. */
        public int[] parent;
        /** Node centre and height. */
        public float[] x, y, z;
        public float[] g, h;
        /** The expansion that created each node (non-decreasing), and the one that closed it
         *  ({@link Integer#MAX_VALUE} if none). */
        public int[] born, closed;
    }

    /**
     * Manhattan length; for example (3, -4) gives 7.
     */
    public static double gridLength(int dx, int dz) { return Math.abs(dx) + Math.abs(dz); }

    /**
     * For example (3, 4) gives 4 + 0.414 * 3, about 5.24.
     */
    public static double octileLength(int dx, int dz) {
        int a = Math.abs(dx), b = Math.abs(dz);
        return Math.max(a, b) + (Math.sqrt(2) - 1) * Math.min(a, b);
    }

    /** Searches from {@code start} toward column (goalX, goalZ), expanding at most
     *  {@code maxExpansions} nodes. */
    static Result find(Graph graph, long start, int goalX, int goalZ, int maxExpansions, boolean keepTree) {
        long t0 = System.nanoTime();
        Result r = new Result();
        r.lineRate = graph.rate();
        View v = graph.view;
        // A start the view does not know gives an empty result with neither found nor viaExit set.
        if (v.index(start) < 0) return r;
        // Loose or gap moves can cut across the eight headings, so the straight-line distance,
        // never more than octile, is used for them.
        boolean exits = !v.known(goalX, goalZ), straight = graph.loose || graph.gaps;
        // Blocks times the cheapest ticks per block gives h in ticks, the same unit as g.
        double rate = graph.minRate();
        Long2IntOpenHashMap ids = new Long2IntOpenHashMap();
        ids.defaultReturnValue(-1);
        int cap = 1024, n = 0;
        long[] key = new long[cap];
        int[] parent = new int[cap], born = new int[cap], closed = new int[cap];
        double[] g = new double[cap], h = new double[cap];
        byte[] mv = new byte[cap];
        int[] heap = new int[cap];
        double[] hf = new double[cap];
        int hn = 0;

        key[0] = start; parent[0] = -1; mv[0] = Route.START; closed[0] = Integer.MAX_VALUE;
        h[0] = rate * dist(start, goalX, goalZ, straight);
        ids.put(start, 0);
        n = 1;
        heap[0] = 0; hf[0] = h[0]; hn = 1;
        // best is the node with the least h seen so far, ties broken by lower g; it is the
        // fallback end when neither the goal nor an exit is reached.
        int exp = 0, best = 0, end = -1;
        while (hn > 0 && exp < maxExpansions) {
            int u = heap[0];
            // Pop the heap's root and sift the last entry down.
            hn--;
            int mi = heap[hn];
            double mf = hf[hn];
            // The last heap entry is sifted down from the root, taking the smaller child each time
            // until it fits.
            for (int i = 0; ; ) {
                int c = 2 * i + 1;
                if (c >= hn) { heap[i] = mi; hf[i] = mf; break; }
                if (c + 1 < hn && hf[c + 1] < hf[c]) c++;
                if (hf[c] >= mf) { heap[i] = mi; hf[i] = mf; break; }
                heap[i] = heap[c]; hf[i] = hf[c]; i = c;
            }
            // A node pushed again with a better g leaves a stale entry behind: skipped here.
            if (closed[u] != Integer.MAX_VALUE) continue;
            // closed keeps the expansion number (its order), which the tree reports; MAX_VALUE
            // means still open.
            closed[u] = exp++;
            if (h[u] < h[best] || (h[u] == h[best] && g[u] < g[best])) best = u;
            long k = key[u];
            int ux = View.nodeX(k), uz = View.nodeZ(k);
            // The goal is tested when a node is popped, not when it is pushed.
            if (ux == goalX && uz == goalZ) { end = u; r.found = true; break; }
            // When the goal column is unknown, the first expanded node with any unknown neighbour
            // column in the four directions ends the search as an exit.
            if (exits && (!v.known(ux + 1, uz) || !v.known(ux - 1, uz) || !v.known(ux, uz + 1) || !v.known(ux, uz - 1))) {
                end = u; r.viaExit = true; break;
            }
            graph.expand(k);
            // expand refills graph.n, graph.to, graph.cost and graph.move for node k, so they are
            // read here before the next expansion overwrites them.
            for (int e = 0; e < graph.n; e++) {
                double ng = g[u] + graph.cost[e];
                int w = ids.get(graph.to[e]);
                if (w < 0) {
                    if (n == cap) {
                        cap *= 2;
                        key = Arrays.copyOf(key, cap); parent = Arrays.copyOf(parent, cap);
                        born = Arrays.copyOf(born, cap); closed = Arrays.copyOf(closed, cap);
                        g = Arrays.copyOf(g, cap); h = Arrays.copyOf(h, cap); mv = Arrays.copyOf(mv, cap);
                    }
                    w = n++;
                    // born takes the parent's expansion number, which is set just above, so born
                    // never decreases in creation order.
                    key[w] = graph.to[e]; born[w] = closed[u]; closed[w] = Integer.MAX_VALUE;
                    h[w] = rate * dist(key[w], goalX, goalZ, straight);
                    ids.put(key[w], w);
                } else if (closed[w] != Integer.MAX_VALUE || ng >= g[w] - 1e-9) continue;
                g[w] = ng; parent[w] = u; mv[w] = graph.move[e];
                // Push and sift up.
                if (hn == heap.length) { heap = Arrays.copyOf(heap, hn * 2); hf = Arrays.copyOf(hf, hn * 2); }
                double f = ng + h[w];
                int i = hn++;
                while (i > 0 && hf[(i - 1) / 2] > f) { heap[i] = heap[(i - 1) / 2]; hf[i] = hf[(i - 1) / 2]; i = (i - 1) / 2; }
                heap[i] = w; hf[i] = f;
            }
        }
        // An empty heap or the expansion cap with no end found falls back to the node nearest the
        // goal, and the result is flagged partial.
        if (end < 0) { end = best; r.partial = true; }
        int m = 0;
        // The first pass counts the nodes back to the root (whose parent is -1); the second fills
        // from the back, so path[0] is the start and moves[0] is Route.START.
        for (int i = end; i >= 0; i = parent[i]) m++;
        r.path = new long[m]; r.moves = new byte[m]; r.pathY = new double[m];
        for (int i = end, j = m - 1; i >= 0; i = parent[i], j--) {
            r.path[j] = key[i]; r.moves[j] = mv[i]; r.pathY[j] = v.height(key[i]);
        }
        // cost is g of the chosen end, so a partial route's cost reaches only the node nearest the
        // goal.
        r.cost = g[end];
        // The tree arrays are cut to n nodes, with x and z moved to block centres.
        if (keepTree) {
            Tree t = new Tree();
            t.n = n; t.expansions = exp;
            t.parent = Arrays.copyOf(parent, n); t.born = Arrays.copyOf(born, n); t.closed = Arrays.copyOf(closed, n);
            t.x = new float[n]; t.y = new float[n]; t.z = new float[n]; t.g = new float[n]; t.h = new float[n];
            for (int i = 0; i < n; i++) {
                t.x[i] = View.nodeX(key[i]) + 0.5f; t.z[i] = View.nodeZ(key[i]) + 0.5f;
                t.y[i] = (float) v.height(key[i]); t.g[i] = (float) g[i]; t.h[i] = (float) h[i];
            }
            r.tree = t;
        }
        Prof.add("path search", System.nanoTime() - t0);
        return r;
    }

    /** Blocks from a node to the goal column: straight-line when moves leave the grid's eight
     *  headings, octile otherwise. */
    private static double dist(long node, int gx, int gz, boolean straight) {
        int dx = gx - View.nodeX(node), dz = gz - View.nodeZ(node);
        // For dx=3, dz=4, straight gives 5 and octile about 5.24.
        return straight ? Math.hypot(dx, dz) : octileLength(dx, dz);
    }
}
