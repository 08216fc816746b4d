// Stand-in for Minecraft's Pose (those Kine reads).
package net.minecraft.world.entity;

public enum Pose { STANDING, FALL_FLYING, SWIMMING, CROUCHING }
