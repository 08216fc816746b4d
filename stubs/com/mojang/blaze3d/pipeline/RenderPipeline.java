// Stand-in for blaze3d's RenderPipeline: location, vertex layout and fixed-function state; renderpearl's extends it.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Snippet snippet;
    private final String state;

    protected RenderPipeline(Builder b) {
        location = b.location;
        snippet = b.snippet;
        state = "depth " + b.depth + (b.cull ? "" : ", no cull") + (b.blend == null ? "" : ", blend " + b.blend);
    }

    /** The vertex layout and topology a pipeline builds on. */
    public record Snippet(VertexFormat format, PrimitiveTopology topology) {}

    public static Builder builder(Snippet snippet) { return new Builder(snippet); }

    public Identifier getLocation() { return location; }
    public VertexFormat getVertexFormat() { return snippet.format(); }
    public PrimitiveTopology getPrimitiveTopology() { return snippet.topology(); }

    @Override public String toString() { return location + " (" + snippet.topology() + ", " + state + ")"; }

    public static class Builder {
        private final Snippet snippet;
        private Identifier location;
        private boolean cull = true;
        private String depth = "default";
        protected String blend;

        protected Builder(Snippet snippet) { this.snippet = snippet; }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return withDepthStencilState(Optional.of(state)); }

        /** Empty: no depth test and no depth write. */
        public Builder withDepthStencilState(Optional<DepthStencilState> state) {
            depth = state.map(DepthStencilState::toString).orElse("none");
            return this;
        }

        /**
         * Checks nothing, so a pipeline without a location is still built; the game's builder
         * refuses to build one without a location.
         */
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
