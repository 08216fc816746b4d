// Stand-in for renderpearl's BlendFunction (26.3).
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction { TRANSLUCENT }
