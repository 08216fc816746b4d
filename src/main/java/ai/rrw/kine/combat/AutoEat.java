package ai.rrw.kine.combat;

import ai.rrw.kine.Kine;
import ai.rrw.kine.Settings;
import ai.rrw.kine.autoflight.Takeoff;
import ai.rrw.kine.compat.Compat;
import ai.rrw.kine.compat.Input;
import ai.rrw.kine.fight.CombatMovement;
import ai.rrw.kine.util.GameModes;
import ai.rrw.kine.util.Hotbar;
import ai.rrw.kine.util.InventoryClicks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;

/** Eat when hungry and carrying food. */
public final class AutoEat {
	/** At or below this hunger, eat the food that gains the most. */
	static final int SPRINT_FOOD = 6;
	/** Below this hunger, being hurt is a reason to eat bad filler food. */
	static final int HEAL_FOOD = 18;
	/** Bad items with an index below this only cost hunger. */
	static final int HUNGER_ONLY = 2;
	static final float STEW_HEALTH = 8f; // at or under this health, suspicious stew is skipped

	// Ticks before looking again after an eat or a give-up.
	private static final int COOLDOWN = 10;
	/** Ticks after a player click before an eat may start. */
	static final int QUIET = 40;
	// After the player interrupts an eat, the wait doubles per interruption up to the max.
	static final int BACKOFF_START = 100;
	static final int BACKOFF_MAX = 600;
	private static final int START_TICKS = 40; // selection seen, still not usingItem
	private static final int EAT_TICKS = 140;  // longest an eat may run
	/** Any mob this close is a threat worth competing with: food can wait. */
	private static final double FIGHT_RANGE = 8;

	private AutoEat() {}

	/**
	 * Order matters: giveUp compares ordinals, so only SNEAK, EAT and RESTORE count as having
	 * already selected the food slot.
	 */
	private enum Phase {IDLE, FETCH, SELECT, SNEAK, EAT, RESTORE}

	/** Never eaten. */
	static final Set<Item> NEVER = Set.of(
		Items.PUFFERFISH, Items.CHORUS_FRUIT, Items.ENCHANTED_GOLDEN_APPLE);
	/** Eaten only when nothing good is carried, earlier entries preferred. */
	static final List<Item> BAD = List.of(
		Items.CHICKEN, Items.ROTTEN_FLESH, Items.POISONOUS_POTATO,
		Items.SPIDER_EYE, Items.SUSPICIOUS_STEW);

	/** One carried food item; slot is the inventory index, 0-8 being the hotbar. */
	record Food(int slot, int nutrition, float saturation, int bad, boolean golden) {
		Food(int slot, int nutrition, float saturation, int bad) {
			this(slot, nutrition, saturation, bad, false);
		}

		/**
		 * Uncapped ranking between good foods; gain() gives the capped figure for the current
		 * hunger.
		 */
		double goodness() {
			return nutrition + saturation;
		}
	}

	private static Phase phase = Phase.IDLE;
	private static int foodSlot = -1;    // hotbar slot the food is (or will be) in
	private static int restoreSlot = -1; // what the player had selected, put back after
	private static int fetchFrom = -1;
	private static int ticks = 0;
	private static int cooldown = 0;     // ticks before looking again
	private static Item foodItem = null; // what we committed to
	private static boolean sawUsing = false;
	private static boolean holding = false;
	private static boolean badRun = false;
	private static long now = 0;
	private static long lastClick = -QUIET; // a fresh world must not read "recent interaction"
	private static int backoff = BACKOFF_START;

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(AutoEat::endTick);
	}

	/** True while this module presses use; the pre-keybind hook must know. */
	public static boolean holdingUse() {
		return holding;
	}

	/** Walking must not interrupt an eat, and vice versa. */
	public static boolean busy() {
		return phase != Phase.IDLE;
	}

	/** Hunger plus saturation actually gained, capped the way eating caps them. */
	static double gain(Food f, int food, float sat) {
		// Saturation can't exceed the new hunger level. Example: hunger 17, saturation 3, a (5,
		// 6.0) food: after = 20, so 3 + (9 - 3) = 9.
		int after = Math.min(20, food + f.nutrition());
		return (after - food) + (Math.min(sat + f.saturation(), after) - sat);
	}

	/** True if eating this wastes neither hunger nor saturation. */
	static boolean fits(Food f, int food, float sat) {
		// The 1e-6 absorbs float rounding. Example: hunger 15, saturation 10, a (5, 6.0) food
		// fits, since 20 <= 20 and 16 <= 20.
		return food + f.nutrition() <= 20
			&& sat + f.saturation() <= food + f.nutrition() + 1e-6;
	}

	/** The eating policy as a pure function; {@code null} means don't start. */
	static Food choose(List<Food> carried, int food, float sat, boolean hurt) {
		return choose(carried, food, sat, hurt, false, false);
	}

	/** As the full policy, assuming full health. */
	static Food choose(List<Food> carried, int food, float sat, boolean hurt, boolean regen, boolean badRun) {
		return choose(carried, food, sat, hurt, regen, badRun, 20f);
	}

	/** The full policy. Hurt without regeneration, golden apples count; hurt, the food
	 *  that gains the most wins. Otherwise good food is eaten when it fits, or the
	 *  largest gain when starving. Bad food only when no good food is carried: any of
	 *  it at zero hunger, else only the hunger-only kinds when there is a reason.
	 *  Suspicious stew is skipped at or under {@link #STEW_HEALTH}. */
	static Food choose(List<Food> carried, int food, float sat, boolean hurt, boolean regen, boolean badRun,
		float health) {
		boolean apples = hurt && !regen;
		// Full hunger: only a golden apple, and only when hurt without regeneration, is ever
		// chosen.
		if (food >= 20) {
			if (apples) {
				for (Food f : carried) {
					if (f.golden()) return f; // full hunger still takes a golden apple to heal
				}
			}
			return null;
		}
		boolean starving = food <= SPRINT_FOOD;
		Food bestGood = null, mostGain = null, leastBad = null, leastHunger = null;
		// A BAD index doubles as the preference rank, lower first.
		int stew = BAD.indexOf(Items.SUSPICIOUS_STEW);
		for (Food f : carried) {
			// Golden apples only count when hurt without regeneration.
			if (f.golden()) {
				// Golden apples never become bestGood, so they are eaten only through the hurt
				// branch below.
				if (apples && (mostGain == null || gain(f, food, sat) > gain(mostGain, food, sat)))
					mostGain = f;
				continue;
			}
			if (f.bad() >= 0) {
				if (f.bad() == stew && health <= STEW_HEALTH) continue;
				if (leastBad == null || f.bad() < leastBad.bad()
					|| f.bad() == leastBad.bad() && gain(f, food, sat) > gain(leastBad, food, sat))
					leastBad = f;
				// With HUNGER_ONLY at 2 this is chicken or rotten flesh.
				if (f.bad() < HUNGER_ONLY && (leastHunger == null || f.bad() < leastHunger.bad()))
					leastHunger = f;
				continue;
			}
			if (bestGood == null || f.goodness() > bestGood.goodness()
				|| f.goodness() == bestGood.goodness() && f.saturation() > bestGood.saturation())
				bestGood = f;
			if (mostGain == null || gain(f, food, sat) > gain(mostGain, food, sat))
				mostGain = f;
		}
		// Hurt always prefers the largest capped gain among good food and golden apples; bad food
		// is never picked here.
		if (hurt && mostGain != null) return mostGain;
		if (bestGood == null) {
			// At zero hunger any bad kind may be eaten, stew still excluded at low health.
			if (food == 0) return leastBad;
			// Hunger-only filler needs a reason and must fit under 20.
			boolean want = starving || (hurt && food < HEAL_FOOD) || badRun;
			return (want && leastHunger != null
				&& food + leastHunger.nutrition() <= 20) ? leastHunger : null;
		}
		// Starving takes the biggest gain even if it overfills.
		if (starving) return mostGain;
		// A good bite that would overfill or waste saturation can wait.
		return fits(bestGood, food, sat) ? bestGood : null;
	}

	/** Inventory order, current slot first. */
	static List<Food> carried(Inventory inv) {
		var out = new ArrayList<Food>();
		var seen = new ArrayList<Item>();
		int sel = Compat.selectedSlot(inv);
		int[] order = new int[36];
		order[0] = sel;
		// Example: selected slot 3 gives 3, 0, 1, 2, 4, ... 35, so ties favour the held item. Only
		// the 36 main slots are searched.
		for (int i = 0, k = 1; i < 36; i++) if (i != sel) order[k++] = i;
		for (int i : order) {
			ItemStack st = Compat.mainItems(inv).get(i);
			// Only the first stack of each item in this order is kept, so its slot is the one
			// chosen.
			if (st.isEmpty() || NEVER.contains(st.getItem()) || seen.contains(st.getItem())) continue;
			// The food component is what makes it edible: no tag list to drift.
			FoodProperties fp = Compat.component(st, DataComponents.FOOD);
			if (fp != null) {
				seen.add(st.getItem());
				out.add(new Food(i, fp.nutrition(), fp.saturation(), BAD.indexOf(st.getItem()),
					st.is(Items.GOLDEN_APPLE)));
			}
		}
		return out;
	}

	private static void endTick(Minecraft mc) {
		LocalPlayer p = mc.player;
		if (p == null || mc.gameMode == null) {
			// No cooldown is set, so a new world starts looking at once.
			reset(mc);
			return;
		}
		if (!Settings.autoEat || !GameModes.survivalLike(mc) || !p.isAlive()) {
			if (phase != Phase.IDLE) giveUp(mc, "off");
			return;
		}
		Inventory inv = p.getInventory();
		// Count ticks and remember the player's last click.
		now++;
		// now only advances while the module is active, so QUIET counts active ticks.
		if (yourClick(mc)) lastClick = now;

		switch (phase) {
			case IDLE -> {
				if (cooldown > 0) { cooldown--; return; }
				if (!free(mc, p)) return;
				Food f = choose(carried(inv), p.getFoodData().getFoodLevel(),
					p.getFoodData().getSaturationLevel(), p.getHealth() < p.getMaxHealth(),
					p.hasEffect(MobEffects.REGENERATION), badRun, p.getHealth());
				// badRun is consumed by a single choice, whether or not it leads to an eat.
				badRun = false;
				if (f == null) return;
				// Hotbar food is selected directly; other food is swapped into the hotbar first.
				foodItem = Compat.mainItems(inv).get(f.slot()).getItem();
				// Captured before any selection change, so giveUp and RESTORE can put it back.
				restoreSlot = Compat.selectedSlot(inv);
				if (f.slot() < 9) {
					foodSlot = f.slot();
					if (Compat.selectedSlot(inv) != foodSlot) Compat.setSelectedSlot(inv, foodSlot);
					begin(Phase.SNEAK);
				} else if (InventoryClicks.available(mc, p) && !InventoryClicks.isOpenTick()) {
					fetchFrom = f.slot();
					InventoryClicks.requestOpen();
					begin(Phase.FETCH);
				}
			}
			case FETCH -> {
				// Give the requested inventory open a few ticks.
				if (!InventoryClicks.isOpenTick()) {
					// Three ticks without the open tick end the attempt.
					if (++ticks > 2) giveUp(mc, "the inventory didn't open");
					return; // auto-open in flight (or still landing)
				}
				AbstractContainerMenu menu = p.inventoryMenu;
				ItemStack st = Compat.mainItems(inv).get(fetchFrom);
				// Ticks have passed since choosing, so the source slot is checked again before the
				// swap.
				if (InventoryClicks.available(mc, p) && st.getItem() == foodItem && InventoryClicks.claimBatch()) {
					// A swap into the hotbar needs no cursor.
					int to = Hotbar.slotToDisplace(Compat.mainItems(inv)::get);
					mc.gameMode.handleContainerInput(menu.containerId, fetchFrom, to, ContainerInput.SWAP, p);
					InventoryClicks.closeAsVanilla(mc, p);
					foodSlot = to;
					// Selection waits a tick and re-checks the hotbar slot first.
					begin(Phase.SELECT);
				} else {
					giveUp(mc, st.getItem() != foodItem ? "the food moved" : "the inventory was busy");
				}
			}
			case SELECT -> {
				// The food must still be where the swap put it.
				if (Compat.mainItems(inv).get(foodSlot).getItem() != foodItem) {
					giveUp(mc, "the food moved");
					return;
				}
				Compat.setSelectedSlot(inv, foodSlot);
				begin(Phase.SNEAK);
			}
			case SNEAK -> {
				if (interrupted(mc, p, inv)) return;
				begin(Phase.EAT);
			}
			case EAT -> {
				// beforeKeybinds holds use; here we only watch the eat start and end.
				if (p.isUsingItem()) sawUsing = true;
				ticks++;
				// A use that ends with the food still selected is the meal; another slot picked ends it
				// too, and interrupted() tells that.
				if (sawUsing && !p.isUsingItem() && Compat.selectedSlot(inv) == foodSlot) {
					release(mc);
					Kine.LOGGER.info("Kine auto eat: {} at hunger {}, saturation {}",
						foodItem, p.getFoodData().getFoodLevel(), String.format("%.1f", p.getFoodData().getSaturationLevel()));
					begin(Phase.RESTORE);
				} else if (interrupted(mc, p, inv)) {
					return;
				} else if ((!sawUsing && ticks > START_TICKS) || ticks > EAT_TICKS) {
					giveUp(mc, "the eating didn't start or end");
				}
			}
			case RESTORE -> {
				boolean bad = BAD.contains(foodItem);
				// Put back the player's slot only while the food slot is still selected.
				if (restoreSlot >= 0 && restoreSlot != foodSlot
					&& Compat.selectedSlot(inv) == foodSlot) Compat.setSelectedSlot(inv, restoreSlot);
				reset(mc);
				// After bad food no cooldown applies, so another filler bite can be chosen next
				// tick.
				badRun = bad;
				cooldown = bad ? 0 : COOLDOWN;
				// The backoff only resets after a completed eat.
				backoff = BACKOFF_START;
			}
		}
	}

	/** Runs before keybinds are handled: holds use during the eat, or lets go once it ended. */
	public static void beforeKeybinds(Minecraft mc) {
		if (phase != Phase.EAT || mc.player == null) return;
		if (sawUsing && !mc.player.isUsingItem()) {
			release(mc);
			return;
		}
		// Hold use, pressed fresh each tick so it can never latch; until the eat has
		// started, don't press it while aiming at a mob.
		boolean onMob = !sawUsing && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY;
		// Set every tick rather than once, so use is never left held after EAT ends.
		BowAura.holdUse(mc, !onMob);
		holding = !onMob;
	}

	/** Sneaks while getting ready to eat and until eating starts. */
	public static Input adjustInput(LocalPlayer p, Input keys) {
		// A player already sneaking gets their input unchanged.
		if ((phase != Phase.SNEAK && !(phase == Phase.EAT && !sawUsing)) || keys.shift()) return keys;
		return new Input(keys.forward(), keys.backward(), keys.left(), keys.right(), keys.jump(), true, keys.sprint());
	}

	/** Nothing the player might want their screen or a click for. */
	private static boolean free(Minecraft mc, LocalPlayer p) {
		if (Compat.screen(mc) != null || p.isUsingItem() || Takeoff.active() || p.getAbilities().flying)
			return false;
		// No eat starts within QUIET ticks (40) of an attack or use press.
		if (InventoryClicks.isOpenTick() || now - lastClick < QUIET) return false;
		if (CombatMovement.controlling() || BowAura.busy()) return false;
		// With kill aura on, no eating while a target is within range.
		if (Settings.killAura && mc.level != null
			&& !mc.level.getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(FIGHT_RANGE), e -> e != p && KillAura.targets(e, p)).isEmpty())
			return false;
		return true;
	}

	private static boolean interrupted(Minecraft mc, LocalPlayer p, Inventory inv) {
		String why = Compat.screen(mc) != null ? "a screen opened"
			: Takeoff.active() ? "a takeoff"
			: Compat.selectedSlot(inv) != foodSlot ? "you picked another slot"
			: Compat.mainItems(inv).get(foodSlot).getItem() != foodItem ? "the food moved"
			: yourClick(mc) ? "you clicked" : null;
		if (why == null) return false;
		// The player's slot wins: never snap their selection back afterwards.
		if (Compat.selectedSlot(inv) != foodSlot) restoreSlot = -1;
		// Only the player's own interruptions lengthen the wait.
		boolean byYou = !"a takeoff".equals(why) && !"the food moved".equals(why);
		giveUp(mc, why);
		if (byYou) {
			// This overrides the COOLDOWN set by giveUp. Waits run 100, 200, 400, 600, 600 ticks,
			// logged as 5s, 10s, 20s, 30s.
			cooldown = backoff;
			Kine.LOGGER.info("Kine auto eat: next try in {}s", backoff / 20);
			backoff = Math.min(backoff * 2, BACKOFF_MAX);
		}
		return true;
	}

	private static boolean yourClick(Minecraft mc) {
		return physical(mc, mc.options.keyAttack) || physical(mc, mc.options.keyUse);
	}

	private static boolean physical(Minecraft mc, KeyMapping km) {
		return Compat.held(mc, km);
	}

	private static void begin(Phase next) {
		phase = next;
		ticks = 0;
		sawUsing = false;
	}

	private static void release(Minecraft mc) {
		if (holding) {
			// The use key is put back to its physical state, so a press the player is really
			// making survives.
			BowAura.holdUse(mc, physical(mc, mc.options.keyUse));
			holding = false;
		}
	}

	private static void giveUp(Minecraft mc, String why) {
		// Put back the player's slot only if we selected the food and it is still selected.
		LocalPlayer p = mc.player;
		// FETCH and SELECT have not yet selected the food slot, so there is nothing to undo.
		if (p != null && restoreSlot >= 0 && foodSlot >= 0 && restoreSlot != foodSlot
			&& phase.ordinal() >= Phase.SNEAK.ordinal()
			&& Compat.selectedSlot(p.getInventory()) == foodSlot) {
			Compat.setSelectedSlot(p.getInventory(), restoreSlot);
		}
		Kine.LOGGER.info("Kine auto eat: stopped ({})", why);
		reset(mc);
		cooldown = COOLDOWN;
	}

	/**
	 * cooldown, badRun, backoff and the click clock survive a reset.
	 */
	private static void reset(Minecraft mc) {
		release(mc);
		phase = Phase.IDLE;
		ticks = 0;
		sawUsing = false;
		fetchFrom = -1;
		restoreSlot = -1;
		foodSlot = -1;
		foodItem = null;
	}
}
