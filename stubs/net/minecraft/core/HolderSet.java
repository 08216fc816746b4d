// Stand-in for Minecraft's HolderSet: a set of registry holders, such as a tag's members.
package net.minecraft.core;

import java.util.Set;

public record HolderSet<T>(Set<Holder<T>> members) {
    public boolean contains(Holder<T> h) { return members.contains(h); }
}
