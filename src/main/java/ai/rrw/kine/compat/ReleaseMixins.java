/*
 * Filters mixins at load time by package, testing each mixin's class name for the running
 * release's package segment. A mixin outside every versioned package never matches, so it is never
 * applied.
 */
package ai.rrw.kine.compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies a per-release mixin package (mixin.v26_1, v26_2, v26_3) only on its release, chosen as
 * Compat chooses its EpochImpl.
 */
public final class ReleaseMixins implements IMixinConfigPlugin {
    /**
     * Dots on both sides confine the test to a whole package segment, so ".v26_1." cannot match
     * inside a name such as v26_10.
     */
    private static final String RUNNING =
            GameVersion.atLeast("26.3") ? ".v26_3." : GameVersion.atLeast("26.2") ? ".v26_2." : ".v26_1.";

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return mixinClassName.contains(RUNNING);
    }

    @Override public void onLoad(String mixinPackage) {}
    /**
     * The other hooks do nothing; returning null from getMixins adds no extra mixins.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
