// Stand-in for renderpearl's depth CompareOp (26.3).
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { GREATER_THAN, GREATER_THAN_OR_EQUAL }
