// Stand-in for Minecraft's item tags (those Kine reads), with their members by id path.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = TagKey.of("swords");
    public static final TagKey<Item> ARROWS = TagKey.of("arrows");

    public static boolean contains(TagKey<Item> tag, String id) {
        // Matched by id suffix, not by tag data as in Minecraft.
        return tag == SWORDS ? id.endsWith("_sword") : tag == ARROWS && id.endsWith("arrow");
    }
}
