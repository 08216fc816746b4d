// Stand-in for Fabric API's LevelRenderContext: the frame's pose stack and (26.1) buffer source.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BufferSource;

public record LevelRenderContext(PoseStack poseStack, BufferSource bufferSource) {}
