// Stand-in for Minecraft's Camera: at the player's eyes, looking where the player looks.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;

    /** Follows the entity's eyes, interpolated by the partial tick. */
    public void setup(Entity e, float partial) {
        double x = e.xOld + (e.getX() - e.xOld) * partial;
        double y = e.yOld + (e.getY() - e.yOld) * partial + e.getEyeHeight();
        double z = e.zOld + (e.getZ() - e.zOld) * partial;
        position = new Vec3(x, y, z);
        yRot = e.getYRot();
        xRot = e.getXRot();
    }

    public void setPosition(Vec3 p) { position = p; }
    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }

    /** The fluid, or powder snow, at the camera's position. */
    public FogType getFluidInCamera() {
        BlockState s = Minecraft.getInstance().level.getBlockState(BlockPos.containing(position.x, position.y, position.z));
        return s.getFluidState().is(FluidTags.WATER) ? FogType.WATER : s.getFluidState().is(FluidTags.LAVA) ? FogType.LAVA
                : s.is(Blocks.POWDER_SNOW) ? FogType.POWDER_SNOW : FogType.NONE;
    }

    /** Projection (70 degrees, window aspect) times the view rotation, for camera-relative points. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        // The field of view and aspect are fixed here, whereas the game uses its FOV setting and
        // the window's size.
        return dest.setPerspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 1024f)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180));
    }
}
