package ai.rrw.kine.walk;

/** A route as world-space polyline points plus the move code per point. */
public final class Route {
  public final double[] x, y, z;
  public final byte[] move;
  public final int n;
  /** Whether the route ends at an exit rather than at the goal column. */
  public final boolean viaExit;
  /** The goal column this route was planned toward. */
  public final int goalX, goalZ;
  /**
   * These start as empty arrays, so they are not null before anything assigns them.
   */
  public float[] gx = new float[0], gy = new float[0], gz = new float[0];
  public int gn;
  /** Diagnostics of the route search and its tightening. */
  public double gridLength, length, straightLength, gridCost, time;
  public int checks;
  public long tightenNanos;

  /** Move codes stored in move; their names come from Graph.NAMES. */
  public static final int WALK = 0, WADE = 1, DROP = 2, JUMP = 3, WATER_IN = 4, SWIM = 5,
      WATER_OUT = 6, CLIMB_ON = 7, CLIMB_UP = 8, CLIMB_DOWN = 9, CLIMB_OFF = 10,
      START = 12, GAP = 13, GLIDE = 14, LOOSE = 15, OPEN = 16;

  /**
   * The arrays are stored as passed, without copying.
   */
  Route(double[] x, double[] y, double[] z, byte[] move, int n, boolean viaExit,
      int goalX, int goalZ) {
    this.x = x; this.y = y; this.z = z; this.move = move; this.n = n; this.viaExit = viaExit;
    this.goalX = goalX; this.goalZ = goalZ;
  }

  /**
   * move[k] indexes Graph.NAMES, so every stored code must lie within that table.
   */
  public String moveName(int k) { return Graph.NAMES[move[k]]; }
  /** A plain walking step. */
  public static boolean straight(int move) { return move == WALK; }
}
