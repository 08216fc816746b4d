package ai.rrw.kine.compat;

/** The seven movement keys of one tick, in the game's order. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump,
                    boolean shift, boolean sprint) {
}
