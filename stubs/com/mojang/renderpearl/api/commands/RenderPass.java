// Stand-in for renderpearl's RenderPass (26.3); what the stand-in encoder opens for every release.
package com.mojang.renderpearl.api.commands;

public class RenderPass extends com.mojang.blaze3d.systems.RenderPass {
    public RenderPass(String label) { super(label); }
}
