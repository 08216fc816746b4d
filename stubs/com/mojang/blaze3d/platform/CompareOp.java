// Stand-in for blaze3d's depth CompareOp (26.1, 26.2).
package com.mojang.blaze3d.platform;

public enum CompareOp { LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL }
