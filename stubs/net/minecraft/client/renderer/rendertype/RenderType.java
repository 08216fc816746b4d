// Stand-in for Minecraft's RenderType (26.1): uploads and draws a finished batch in its own pass on the main target.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public RenderPipeline pipeline() { return setup.pipeline; }

    public void draw(MeshData mesh) {
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        try (mesh; RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> name,
                target.getColorTextureView(), OptionalInt.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            MeshData.DrawState s = mesh.drawState();
            RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(s.primitiveTopology());
            if (setup.sortOnUpload) mesh.sortQuads(new ByteBufferBuilder(256), RenderSystem.getProjectionType().vertexSorting());
            pass.setPipeline(setup.pipeline);
            pass.setVertexBuffer(0, RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer()));
            pass.setIndexBuffer(setup.sortOnUpload ? RenderSystem.getDevice().createBuffer(() -> name + " indices", 64,
                    mesh.indexBuffer()) : seq.getBuffer(s.indexCount()), setup.sortOnUpload ? s.indexType() : seq.type());
            pass.drawIndexed(0, 0, s.indexCount(), 1);
        }
    }
}
