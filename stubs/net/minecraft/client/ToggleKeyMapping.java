// Stand-in for Minecraft's ToggleKeyMapping: while its option is on, each press flips the held state and a release
// does nothing; with the option off it follows the key as any mapping does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, InputConstants.Key key, Category category, BooleanSupplier needsToggle) {
        super(name, key, category);
        this.needsToggle = needsToggle;
    }

    @Override public void setDown(boolean down) {
        if (!needsToggle.getAsBoolean()) super.setDown(down);
        else if (down) super.setDown(!isDown());
    }
}
