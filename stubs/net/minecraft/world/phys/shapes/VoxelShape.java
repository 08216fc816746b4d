// Stand-in for Minecraft's VoxelShape: a union of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * Hands back the stored list itself, so changing it changes this shape, unlike Minecraft's
     * VoxelShape, which builds a new list on each call.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The box edges along the axis, ascending, each once. */
    public DoubleList getCoords(Direction.Axis a) {
        TreeSet<Double> c = new TreeSet<>();
        for (AABB b : boxes) {
            c.add(a == Direction.Axis.X ? b.minX : a == Direction.Axis.Y ? b.minY : b.minZ);
            c.add(a == Direction.Axis.X ? b.maxX : a == Direction.Axis.Y ? b.maxY : b.maxZ);
        }
        return new DoubleArrayList(c);
    }

    public double max(Direction.Axis a) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, a == Direction.Axis.X ? b.maxX : a == Direction.Axis.Y ? b.maxY : b.maxZ);
        return m;
    }
    public double min(Direction.Axis a) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, a == Direction.Axis.X ? b.minX : a == Direction.Axis.Y ? b.minY : b.minZ);
        return m;
    }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }
}
