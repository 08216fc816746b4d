// Stand-in for renderpearl's RenderPipeline (26.3), a blaze3d one with a colour target state.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline extends com.mojang.blaze3d.pipeline.RenderPipeline {
    private RenderPipeline(Builder b) { super(b); }

    public static Builder builder(Snippet snippet) { return new Builder(snippet); }

    public static class Builder extends com.mojang.blaze3d.pipeline.RenderPipeline.Builder {
        private Builder(Snippet snippet) { super(snippet); }

        public Builder withColorTargetState(ColorTargetState state) { blend = state.blend().name().toLowerCase(); return this; }

        @Override public Builder withLocation(Identifier location) { super.withLocation(location); return this; }
        @Override public Builder withCull(boolean cull) { super.withCull(cull); return this; }

        @Override public Builder withDepthStencilState(Optional<com.mojang.blaze3d.pipeline.DepthStencilState> state) {
            super.withDepthStencilState(state);
            return this;
        }

        @Override public Builder withDepthStencilState(com.mojang.blaze3d.pipeline.DepthStencilState state) {
            super.withDepthStencilState(state);
            return this;
        }

        @Override public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
