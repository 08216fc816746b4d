// Stand-in for Minecraft's Options: the movement and action key mappings and the options Kine reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    public final KeyMapping keyUp = key("key.forward", "key.keyboard.w");
    public final KeyMapping keyDown = key("key.back", "key.keyboard.s");
    public final KeyMapping keyLeft = key("key.left", "key.keyboard.a");
    public final KeyMapping keyRight = key("key.right", "key.keyboard.d");
    public final KeyMapping keyJump = key("key.jump", "key.keyboard.space");
    /**
     * Sneak and sprint are plain mappings here, so toggleCrouch and toggleSprint change nothing;
     * in Minecraft they are ToggleKeyMappings driven by those options.
     */
    public final KeyMapping keyShift = key("key.sneak", "key.keyboard.left.shift");
    public final KeyMapping keySprint = key("key.sprint", "key.keyboard.left.control");
    /**
     * Attack and use sit in the movement category here; Minecraft files them under gameplay.
     */
    public final KeyMapping keyAttack = new ToggleKeyMapping("key.attack", InputConstants.getKey("key.mouse.left"), MOVEMENT,
            () -> toggleAttack().get());
    public final KeyMapping keyUse = new ToggleKeyMapping("key.use", InputConstants.getKey("key.mouse.right"), MOVEMENT,
            () -> toggleUse().get());
    public boolean hideGui;
    private final OptionInstance<Boolean> toggleAttack = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleUse = new OptionInstance<>(false);
    private final OptionInstance<Integer> sprintWindow = new OptionInstance<>(7);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    private static KeyMapping key(String name, String key) {
        return new KeyMapping(name, InputConstants.getKey(key), MOVEMENT);
    }

    public OptionInstance<Boolean> toggleAttack() { return toggleAttack; }
    public OptionInstance<Boolean> toggleUse() { return toggleUse; }
    public OptionInstance<Integer> sprintWindow() { return sprintWindow; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }
    /** The render distance in chunks; the stand-in has no server to cap it. */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>(false);

    public OptionInstance<Boolean> toggleCrouch() { return toggleCrouch; }
    public OptionInstance<Boolean> toggleSprint() { return toggleSprint; }
}
