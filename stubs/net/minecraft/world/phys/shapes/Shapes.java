// Stand-in for Minecraft's Shapes: the shared empty and full-block shapes, and boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Swapped corners are sorted here; Minecraft throws when a minimum exceeds its maximum.
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }
}
