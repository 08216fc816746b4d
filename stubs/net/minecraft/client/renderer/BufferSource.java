// Stand-in for the frame's buffer source (26.1): one vertex builder per render type until its batch ends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class BufferSource {
    private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();

    public VertexConsumer getBuffer(RenderType type) {
        return pending.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256),
                t.pipeline().getPrimitiveTopology(), t.pipeline().getVertexFormat()));
    }

    /** Draws the type's batch, if it has vertices. */
    public void endBatch(RenderType type) {
        BufferBuilder b = pending.remove(type);
        MeshData mesh = b == null ? null : b.build();
        if (mesh != null) type.draw(mesh);
    }

    /** Draws every pending batch, as the frame does after the level-render events. */
    public void endBatch() {
        for (RenderType t : new ArrayList<>(pending.keySet())) endBatch(t);
    }
}
