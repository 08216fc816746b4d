// Stand-in for renderpearl's ColorTargetState (26.3): how a pipeline blends into the colour target.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {}
