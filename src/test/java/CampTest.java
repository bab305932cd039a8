/*
 * Drives the emulated game into the camp through its own keys: title, main menu, new game, story,
 * a won first battle, then the camp. The tests then check each page's rules. Fields are read and
 * written by reflection. owner sends a name to the GameState2 class when that type declares it,
 * and to the canvas object otherwise. num and put turn any field into an int and back, and until
 * polls one field until it reaches a value. Tests run in name order and share one game, so a_
 * leaves the camp on mission 3 for all the tests after it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: the camp between missions, reached as a user reaches it (new game, stage 0 won with
 * key 0, confirm), and the rules its six pages rest on. Each test starts and ends in the camp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {
	/**
	 * The key code of the '0' character, which ends a battle as won.
	 */
	static final int KEY_0 = 48;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		// Cancel on the title (screen 5) leads to the main menu (screen 2). Confirm there starts a
		// new game, whose story page is campScreen 1, and cancel skips that story.
		until("the title", 10000, "screen", 5);
		Emu.key(Emu.RIGHT_SOFT);
		until("the main menu", 15000, "screen", 2);
		Emu.key(Emu.FIRE);
		until("the story", 15000, "campScreen", 1);
		Emu.key(Emu.RIGHT_SOFT);
		winAndEnterCamp();
	}

	/** From the mission title: confirm loads the battle, key 0 wins it, confirm opens the camp. */
	static void winAndEnterCamp() throws Exception {
		// Each loop is capped at 40 presses, so a stuck state falls through to the timed until and
		// fails with its message instead of hanging.
		for (int n = 0; n < 40 && Emu.screen() != 3; n++) {
			Emu.key(Emu.FIRE);
		}
		until("the battle", 15000, "screen", 3);
		// battleMode 11 is the victory box that key 0 brings up. The confirms after it leave the
		// battle for screen 4.
		for (int n = 0; n < 40 && num(Emu.canvas(), "battleMode") != 11; n++) {
			Emu.key(KEY_0);
		}
		for (int n = 0; n < 40 && Emu.screen() != 4; n++) {
			Emu.key(Emu.FIRE);
		}
		until("the camp", 15000, "introDone", 1);
		assertEquals(0, num(Emu.canvas(), "campScreen"));
	}

	// ---- helpers: a field of GameState2 or of the canvas, as a number of any type ----

	static Object owner(String name) throws Exception {
		try {
			// getDeclaringClass returns the class that holds the static field, which can be a
			// supertype of GameState2.
			return Emu.field(Emu.type("GameState2"), name).getDeclaringClass();
		} catch (NoSuchFieldException e) {
			return Emu.canvas();
		}
	}

	static Field f(Object o, String name) throws Exception {
		// A Class stands for static fields and any other object for its own instance fields.
		return Emu.field(o instanceof Class ? (Class) o : o.getClass(), name);
	}

	static int num(Object o, String name) throws Exception {
		// Static fields are read with a null receiver, and booleans come back as 1 or 0.
		Object v = f(o, name).get(o instanceof Class ? null : o);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	static int num(String name) throws Exception {
		return name.equals("screen") ? Emu.screen() : num(owner(name), name);
	}

	static void put(Object o, String name, int v) throws Exception {
		Class t = f(o, name).getType();
		// Field.set does not narrow an Integer into a byte or short field, so the int is boxed as
		// the field's own type. For example, put("campCursor", 5) on a byte field sets Byte 5.
		f(o, name).set(o instanceof Class ? null : o, t == byte.class ? (Object) Byte.valueOf((byte) v)
				: t == short.class ? (Object) Short.valueOf((short) v)
						: t == boolean.class ? (Object) Boolean.valueOf(v != 0) : (Object) Integer.valueOf(v));
	}

	static void put(String name, int v) throws Exception {
		put(owner(name), name, v);
	}

	static void until(String what, long ms, final String name, final int value) throws Exception {
		Emu.await(what, ms, new Emu.Check() {
			public boolean ok() throws Exception {
				return num(name) == value;
			}
		});
	}

	static Object item(int i) throws Exception {
		return Array.get(Emu.get("items"), i);
	}

	static Object ally(int i) throws Exception {
		return Array.get(Emu.get("allyUnits"), i);
	}

	static int[] ints(Object bytes) {
		// A null array gives null, which lets menu(7) be checked with assertNull. Array.get reads
		// byte[] and int[] alike.
		int[] r = bytes == null ? null : new int[Array.getLength(bytes)];
		for (int i = 0; r != null && i < r.length; i++) {
			r[i] = ((Number) Array.get(bytes, i)).intValue();
		}
		return r;
	}

	/** The row of a value in the first rows of a list, or -1. */
	static int rowOf(String list, int rows, int v) throws Exception {
		int[] a = ints(Emu.get(list));
		// Only the first rows are searched, because the list array can be longer than its live
		// size.
		for (int i = 0; i < rows; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	static int rowOf(int itemId) throws Exception {
		return rowOf("itemList", num("itemListSize"), itemId);
	}

	/** Confirm on a camp icon; waits for the page. */
	static void open(int icon, int page) throws Exception {
		// The cursor is set directly rather than stepped with keys. The pause afterwards lets the
		// page settle before keys arrive.
		put("campCursor", icon);
		Emu.key(Emu.FIRE);
		until("camp page " + page, 5000, "campScreen", page);
		Emu.sleep(300);
	}

	static void keys(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			Emu.key(codes[i]);
		}
	}

	static void back() throws Exception {
		Emu.key(Emu.RIGHT_SOFT);
		until("the camp", 5000, "campScreen", 0);
	}

	// ---- job 15 ----

	@Test
	public void a_campIconsOpenTheirPagesAndGoStartsTheNextMission() throws Exception {
		// mapStage counts from 0, so 1 is mission 2.
		assertEquals("the camp is for mission 2", 1, num("mapStage"));
		Emu.key(Emu.LEFT);
		assertEquals("left wraps to the sixth icon", 5, num("campCursor"));
		Emu.key(Emu.RIGHT);
		assertEquals(0, num("campCursor"));
		int[] pages = { 4, 6, 5, 3, 2 }; // shop, recruit, cure, equip, save
		for (int icon = 0; icon < pages.length; icon++) {
			open(icon, pages[icon]);
			back();
		}
		put("campCursor", 5);
		Emu.key(Emu.FIRE);
		// The expected text is read from the resource with the game's own reader, so the test does
		// not depend on the file's wording.
		final String[] story = (String[]) Emu.call(Emu.type("MapLoader"), "readTextLines", "/gut1.txt");
		Emu.await("the story of mission 2 (gut1.txt)", 15000, new Emu.Check() {
			public boolean ok() throws Exception {
				return num("campScreen") == 1 && Arrays.equals(story, (String[]) Emu.get("storyLines"));
			}
		});
		Emu.key(Emu.RIGHT_SOFT);
		winAndEnterCamp();
		assertEquals("stage 1 was loaded, won, and the camp is for mission 3", 2, num("mapStage"));
	}

	// ---- the rules of the pages ----

	@Test
	public void shopBuysAtTwiceThePriceSellsAtThePriceAndKeepsItsLimits() throws Exception {
		open(0, 4);
		put("listCursor", rowOf(0));
		put(item(0), "count", 97);
		put("money", 1000);
		// The first confirm picks the row and the second buys one: 1000 - 2 x 100 = 800.
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals("bought at 2 x 100", 800, num("money"));
		assertEquals(98, num(item(0), "count"));
		put(item(0), "count", 99);
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals("stack limit message", -1, num("stepCounter"));
		assertEquals("nothing charged at 99", 800, num("money"));
		assertEquals(99, num(item(0), "count"));
		Emu.key(Emu.FIRE);
		put(item(0), "count", 5);
		// 199 is one short of the 200 that a second item 0 costs, so the purchase is refused.
		put("money", 199);
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals("not enough money message", -2, num("stepCounter"));
		assertEquals(5, num(item(0), "count"));
		// This confirm dismisses the message box before the page changes.
		Emu.key(Emu.FIRE);
		put(item(1), "count", 1);
		Emu.key(Emu.RIGHT);
		assertEquals("the sell page", 3, num("subState"));
		put("listCursor", rowOf(1));
		keys(Emu.FIRE, Emu.FIRE);
		// 199 left from the refused purchase, plus 350, gives 549.
		assertEquals("sold at the price 350", 549, num("money"));
		assertEquals(0, num(item(1), "count"));
		assertEquals("the last one sold leaves the rebuilt list", -1, rowOf(1));
		back();
	}

	@Test
	public void recruitHiresAtTheRosterLevelForItsPrice() throws Exception {
		// The recruit level is entry 0 of the current stage's reward row. With level 3, for
		// example, the price is 5000 + 1500 = 6500.
		int level = ((Number) Array.get(Array.get(Emu.get("stageRewards"), num("mapStage")), 0)).intValue();
		int price = ((Number) Emu.call(Emu.type("GameState2"), "getRecruitPrice")).intValue();
		assertEquals(5000 + level * 500, price);
		open(1, 6);
		int[] before = ints(Emu.get("recruitTypes"));
		int allies = num("allyCount");
		Emu.key(Emu.DOWN);
		// DOWN moves to the second recruit, and stepCounter serves as that list's cursor.
		assertEquals(1, num("stepCounter"));
		// Seven more than the price leaves exactly 7, which cannot pay for the next recruit.
		put("money", price + 7);
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals(7, num("money"));
		assertEquals(allies + 1, num("allyCount"));
		assertEquals(before[1], num(ally(allies), "characterId"));
		assertEquals(level, num(ally(allies), "level"));
		assertEquals(before.length - 1, ints(Emu.get("recruitTypes")).length);
		assertEquals("hired, it leaves the list", -1, rowOf("recruitTypes", before.length - 1, before[1]));
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals("not enough money", 2, num("subState"));
		assertEquals(allies + 1, num("allyCount"));
		Emu.key(Emu.FIRE);
		back();
	}

	@Test
	public void cureTakesItsPriceHealsAndTheUnitLeavesTheList() throws Exception {
		Object unit = ally(0);
		// Marking the unit upgradeable and recomputing its ranks puts it in the wounded state that
		// the cure page lists. HP 1 shows that the cure also restores HP.
		put(unit, "upgradeable", 1);
		Emu.call(unit, "computeRanks");
		put(unit, "hp", 1);
		open(2, 5);
		put("listCursor", 0);
		// The pause gives the page a frame to select the unit under the cursor.
		Emu.sleep(200);
		assertSame(unit, Emu.get("selectedUnit"));
		int cost = ((Number) Emu.call(Emu.type("GameState2"), "getUpgradeCost")).intValue();
		// For example, a level-2 unit costs 2000 + 200 = 2200.
		assertEquals(2000 + num(unit, "level") * 100, cost);
		put("money", cost + 3);
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals(3, num("money"));
		assertEquals(0, num(unit, "upgradeable"));
		assertEquals(num(Emu.get(unit, "profile"), "hp"), num(unit, "maxHp"));
		assertEquals(num(unit, "maxHp"), num(unit, "hp"));
		assertEquals("cured, it leaves the list", -1, rowOf("unitList", num("unitListSize"), 0));
		back();
	}

	@Test
	public void equipSwapsAFittingWeaponRefusesOthersAndUnequipReturnsIt() throws Exception {
		Object hero = ally(0);
		// The hero holds weapon 5, and the stock holds only items 6 and 7, one of each.
		put(hero, "weapon", 5);
		for (int i = 0; i < 22; i++) {
			put(item(i), "count", i == 6 || i == 7 ? 1 : 0);
		}
		open(3, 3);
		put("listCursor", 0);
		keys(Emu.FIRE, Emu.FIRE);
		assertEquals("the item list", 2, num("subState"));
		put("listCursor", rowOf(6));
		Emu.key(Emu.FIRE);
		// Option 26 is the one offered for any weapon, and 25 appears only when the weapon fits
		// the unit.
		assertArrayEquals(new int[] { 25, 26 }, ints(Emu.get(Emu.canvas(), "popupOptions")));
		Emu.key(Emu.FIRE);
		assertEquals(6, num(hero, "weapon"));
		assertEquals("one leaves the stock", 0, num(item(6), "count"));
		assertEquals("the old one returns", 1, num(item(5), "count"));
		keys(Emu.FIRE, Emu.FIRE);
		put("listCursor", rowOf(7));
		Emu.key(Emu.FIRE);
		assertArrayEquals("a weapon that does not fit offers only back", new int[] { 26 },
				ints(Emu.get(Emu.canvas(), "popupOptions")));
		Emu.key(Emu.FIRE);
		assertEquals(6, num(hero, "weapon"));
		// UP moves to the option above the default, which unequips the weapon.
		keys(Emu.FIRE, Emu.UP, Emu.FIRE);
		assertEquals("unequipped", -1, num(hero, "weapon"));
		assertEquals(1, num(item(6), "count"));
		back();
	}

	@Test
	public void canEquipFollowsTheClassOfTheUnit() throws Exception {
		Object profile = Emu.get(ally(0), "profile");
		int kind = num(profile, "kind");
		String[] fits = { "5 6 16", "11 12", "7 8", "9 10 15", "7 8", "18 19", "20 21", "13 14", "5 6 9 10 15 16",
				"9 10 17", "9 10 15" };
		for (int k = 0; k < fits.length; k++) {
			// Each of the 11 kinds is tried on the same profile, testing ids 0 to 21 with
			// canEquip.
			put(profile, "kind", k);
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < 22; i++) {
				if (((Boolean) Emu.call(ally(0), "canEquip", i)).booleanValue()) {
					got.append(got.length() > 0 ? " " : "").append(i);
				}
			}
			assertEquals("class " + k, fits[k], got.toString());
		}
		// The kind is set back so the later tests see the unit unchanged.
		put(profile, "kind", kind);
	}

	@Test
	public void menuOptionsFollowTheStateOfEachPage() throws Exception {
		Emu.set("selectedUnit", ally(0));
		put(ally(0), "weapon", -1);
		// Page 0's options depend on the selected unit's weapon: entry 24 is offered only while a
		// weapon (5) is held.
		assertArrayEquals(new int[] { 22, 23 }, menu(0));
		put(ally(0), "weapon", 5);
		assertArrayEquals(new int[] { 22, 23, 24 }, menu(0));
		// scrollState 0 and 1 give pages 1 to 4 different sets of options.
		put("scrollState", 0);
		assertArrayEquals(new int[] { 26 }, menu(1));
		assertArrayEquals(new int[] { 23 }, menu(2));
		assertArrayEquals(new int[] { 27, 23 }, menu(3));
		assertArrayEquals(new int[] { 23 }, menu(4));
		put("scrollState", 1);
		put("listCursor", 0);
		// Item 6 fits ally 0 and item 7 does not, as the equip test shows, so only 6 brings option
		// 25.
		Array.set(Emu.get("itemList"), 0, Byte.valueOf((byte) 6));
		assertArrayEquals(new int[] { 25, 26 }, menu(1));
		Array.set(Emu.get("itemList"), 0, Byte.valueOf((byte) 7));
		assertArrayEquals(new int[] { 26 }, menu(1));
		assertArrayEquals(new int[] { 30, 23 }, menu(2));
		assertArrayEquals(new int[] { 28, 23 }, menu(4));
		Object recruits = Emu.get("recruitTypes");
		// Page 5's options depend on the recruit list being null or holding an entry. The real
		// list is put back afterwards.
		Emu.set("recruitTypes", null);
		assertArrayEquals(new int[] { 23 }, menu(5));
		Emu.set("recruitTypes", new byte[] { 35 });
		assertArrayEquals(new int[] { 29, 23 }, menu(5));
		Emu.set("recruitTypes", recruits);
		assertArrayEquals(new int[] { 31, 32, 33 }, menu(6));
		assertNull(menu(7));
	}

	static int[] menu(int n) throws Exception {
		return ints(Emu.call(Emu.type("GameState2"), "getMenuOptions", Byte.valueOf((byte) n)));
	}

	@Test
	public void saveWritesAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws Exception {
		// The array is fetched once and read again after saving, so the check relies on the canvas
		// updating this same array.
		boolean[] used = (boolean[]) Emu.get(Emu.canvas(), "saveSlotsUsed");
		assertFalse(used[1]);
		open(4, 2);
		// DOWN selects the second slot, whose record store is "save1".
		keys(Emu.DOWN, Emu.FIRE);
		assertEquals("saved at once", 2, num("subState"));
		assertTrue(used[1]);
		byte[] first = record("save1");
		assertNotNull(first);
		Emu.key(Emu.FIRE);
		until("the camp", 5000, "campScreen", 0);
		// Adding 1 to the money makes the next save's bytes differ from the first.
		put("money", num("money") + 1);
		open(4, 2);
		keys(Emu.DOWN, Emu.FIRE);
		assertEquals("a used slot asks", 1, num("subState"));
		// Confirming at once takes the question's default answer, no, and the record stays as it
		// was.
		Emu.key(Emu.FIRE);
		assertEquals("no: back to the slots", 0, num("subState"));
		assertArrayEquals(first, record("save1"));
		// LEFT moves to the yes answer before confirming.
		keys(Emu.FIRE, Emu.LEFT, Emu.FIRE);
		assertEquals("yes: saved", 2, num("subState"));
		assertFalse(Arrays.equals(first, record("save1")));
		Emu.key(Emu.FIRE);
		until("the camp", 5000, "campScreen", 0);
	}

	static byte[] record(String store) throws Exception {
		// This is the same storage call BattleEndTest uses to read a save, here given the name of
		// a slot's record store.
		return (byte[]) Emu.call(Emu.type("GameState2"), "storage", Boolean.TRUE, null, store);
	}
}
