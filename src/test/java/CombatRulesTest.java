import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules jobs 9 to 11 rest on. Pure rules (GameState2, Unit, ItemData) run in plain JUnit with
 * the dice fixed; the reachable-area fill and path (BattleCanvas) run in the headless game.
 */
public class CombatRulesTest {
	static int roll; // what the game's Random returns: randomRange(0, 100) gives roll % 101

	@BeforeClass
	public static void setUp() throws Exception {
		Field rng = GameState2.class.getDeclaredField("rng");
		rng.setAccessible(true);
		// Every draw the game makes through nextInt() returns roll, so a test sets roll just
		// before the call it pins down. Only the GameState2 loaded with this test is changed; the
		// reachable-area test works on the copy MicroEmulator's loader holds, through Emu.
		rng.set(null, new Random() {
			public int nextInt() {
				return roll;
			}
		});
		// The paging test walks all 22 item slots, so each needs an ItemData before any list is
		// filled.
		for (int i = 0; i < 22; i++) {
			GameState2.items[i] = new ItemData(i);
		}
		Emu.start();
	}

	@Test
	public void damageHitCriticalDoubleAttackAndHeal() {
		Unit a = new Unit(0, 1), d = new Unit(32, 1), mage = new Unit(10, 1);
		a.strength = 10;
		a.weapon = 5; // power 7, accuracy 20, harm 20, speed 7
		d.defense = 8;
		assertEquals(10 + 5 + 7 - 8, GameState2.computeDamage(a, d));
		d.defense = 100;
		// With defense above the attack, damage never drops below 1.
		assertEquals(1, GameState2.computeDamage(a, d));
		mage.skill = 10;
		mage.weapon = 18; // power 10
		d.skill = 3;
		assertEquals(10 + 5 + 10 - 3, GameState2.computeDamage(mage, d)); // kind 5: skill vs skill
		a.instinct = 10;
		d.instinct = 0; // chance 30: hit when roll + 30 > 100
		// 70 + 30 is exactly 100, which misses; 71 is the first roll that hits.
		roll = 70;
		assertFalse(GameState2.rollHit(a, d));
		roll = 71;
		assertTrue(GameState2.rollHit(a, d));
		d.instinct = 100; // chance floored at 5
		// 95 + 5 = 100 still misses; 96 hits.
		roll = 95;
		assertFalse(GameState2.rollHit(a, d));
		roll = 96;
		assertTrue(GameState2.rollHit(a, d));
		a.technique = 5;
		d.technique = 5; // critical when roll <= 50 + 5 + 20 - 5
		// 70 is the last critical roll and 71 the first that is not.
		roll = 70;
		assertTrue(GameState2.rollCritical(a, d));
		roll = 71;
		assertFalse(GameState2.rollCritical(a, d));
		d.technique = 3; // 5 + speed 7 - 3 = 9 > 8: a second strike
		assertEquals(2, GameState2.getHitCount(a, d));
		// 5 + 7 - 4 = 8 is not above 8, so one strike.
		d.technique = 4;
		assertEquals(1, GameState2.getHitCount(a, d));
		a.weapon = -1; // no weapon, no speed bonus
		// 12 - 4 = 8 is not above 8; with the weapon's speed 7 it would have been two strikes.
		a.technique = 12;
		assertEquals(1, GameState2.getHitCount(a, d));
		mage.weapon = 20; // power 10
		d.skill = 7;
		assertEquals(10 + 10 + 3, GameState2.computeHeal(mage, d));
	}

	@Test
	public void experienceAndLevelUp() {
		Unit u = new Unit(0, 2), t = new Unit(32, 4);
		// Both expected values scale by the target's level 4 over the unit's level 2: 49 * 4 / 2 =
		// 98 for the kill, 5 * 4 / 2 = 10 for 5 damage.
		assertEquals(49 * 4 / 2, GameState2.computeExperience(u, t, 5, true)); // a kill
		assertEquals(5 * 4 / 2, GameState2.computeExperience(u, t, 5, false)); // damage dealt
		t.level = 1;
		// 1 * 1 / 2 is 0 in integer division; the result is raised to 1.
		assertEquals(1, GameState2.computeExperience(u, t, 1, false)); // never below 1
		// Profile values are read before levelUp so the gains can be measured.
		short strength = u.profile.strength, hp = u.profile.hp;
		roll = 20; // spread -20..20 gives 0; HP gain 4..8 (kind 8) gives 4 + 20 % 5
		u.levelUp();
		assertEquals(3, u.level);
		assertEquals(strength + 90, u.profile.strength);
		assertEquals(hp + 4, u.profile.hp);
		// levelUp also refreshes the derived stats from the profile and refills HP.
		assertEquals(u.profile.strength / 100, u.strength);
		assertEquals(u.maxHp, u.hp);
	}

	@Test
	public void itemAndUnitListPaging() {
		GameState2.mapStage = 0;
		// Items 0..11 in stock, 12..21 empty: 12 entries to page through.
		for (int i = 0; i < 22; i++) {
			GameState2.items[i].count = (byte) (i < 12 ? 1 : 0);
		}
		GameState2.scrollOffset = 0;
		GameState2.fillItemList(5, (byte) 0);
		assertPage(GameState2.itemList, 1, 0, 1, 2, 3, 4);
		GameState2.scrollOffset = 3;
		GameState2.fillItemList(5, (byte) 0);
		assertPage(GameState2.itemList, 3, 3, 4, 5, 6, 7);
		GameState2.scrollOffset = 9; // past the end: clamped to the last page
		GameState2.fillItemList(5, (byte) 0);
		// 12 entries in rows of 5: the last page starts at 7.
		assertPage(GameState2.itemList, 2, 7, 8, 9, 10, 11);
		assertEquals(7, GameState2.scrollOffset);
		// With item 2 out of stock the battle list skips it, leaving 4 entries and -1 in the fifth
		// row.
		GameState2.items[2].count = 0;
		GameState2.fillItemList(5, (byte) 1); // battle list: items 0..4 only, fits one page
		assertPage(GameState2.itemList, 4, 0, 1, 3, 4, -1);
		assertEquals(0, GameState2.scrollOffset);
		assertEquals(3, GameState2.listLastRow);
		// The shop lists item 2 even at count 0.
		GameState2.fillItemList(5, (byte) 2); // the shop
		assertPage(GameState2.itemList, 1, 0, 1, 2, 3, 4);
		for (int i = 0; i < 5; i++) {
			GameState2.items[i].count = 0;
		}
		// Nothing in stock: every row is -1 and listLastRow is -1.
		GameState2.fillItemList(5, (byte) 1);
		assertPage(GameState2.itemList, 0, -1, -1, -1, -1, -1);
		assertEquals(-1, GameState2.listLastRow);
		// A fresh array, so allies from other tests are not counted.
		GameState2.allyUnits = new Unit[50];
		GameState2.allyCount = 0;
		for (int i = 0; i < 6; i++) {
			GameState2.addAlly(1, 1);
		}
		GameState2.allyUnits[1].defeated = false; // on the map
		GameState2.allyUnits[4].upgradeable = true; // wounded
		GameState2.scrollOffset = 0;
		GameState2.fillUnitList(5, true, (byte) 0);
		assertPage(GameState2.unitList, 1, -2, 0, 1, 2, 3);
		GameState2.scrollOffset = 5; // deployable ones, with "empty the slot": 6, clamped to 1
		GameState2.fillUnitList(5, true, (byte) 1);
		// Ally 1, the one on the map, is left out of this list.
		assertPage(GameState2.unitList, 2, 0, 2, 3, 4, 5);
		assertEquals(1, GameState2.scrollOffset);
		// This list holds only the wounded ally 4.
		GameState2.fillUnitList(5, false, (byte) 2);
		assertPage(GameState2.unitList, 4, 4, -1, -1, -1, -1);
	}

	/**
	 * Only the first rows.length entries are checked; later entries of list are not looked at.
	 */
	static void assertPage(byte[] list, int state, int... rows) {
		assertEquals(state, GameState2.scrollState);
		for (int i = 0; i < rows.length; i++) {
			assertEquals("row " + i, rows[i], list[i]);
		}
	}

	@Test
	public void healCureAndStockRules() {
		Unit u = new Unit(0, 1);
		u.hp = 5;
		u.heal(1000);
		assertEquals(u.maxHp, u.hp); // capped
		// The wounded flag halves max HP once the ranks are recomputed.
		u.upgradeable = true;
		u.computeRanks();
		assertEquals(u.profile.hp >> 1, u.maxHp); // wounded: halved
		u.hp = 1;
		// upgrade clears the flag, restores full max HP and the derived stats, and refills HP.
		u.upgrade();
		assertFalse(u.upgradeable);
		assertEquals(u.profile.hp, u.maxHp);
		assertEquals(u.profile.strength / 100, u.strength);
		assertEquals(u.maxHp, u.hp);
		ItemData herb = new ItemData(0);
		herb.count = 98;
		// Stock stops at 99 and addCount returns false when it had to cap.
		assertFalse(herb.addCount(5));
		assertEquals(99, herb.count);
		// 90 + 40 = 130 would not fit the byte; the count still ends at 99.
		herb.count = 90;
		assertFalse(herb.addCount(40)); // past the byte's 127 too
		assertEquals(99, herb.count);
	}

	@Test
	public void moveOntoOwnCellKeepsTheUnit() {
		GameState2.unitMap = new byte[][] { { -1, -1 }, { -1, -1 } };
		Unit u = new Unit(0, 1);
		u.slotIndex = 3;
		u.setTile(1, 0);
		GameState2.unitMap[1][0] = 3;
		// Moving onto its own tile must leave the unit's slot index in unitMap, not -1.
		u.moveTo((byte) 1, (byte) 0);
		assertEquals(3, GameState2.unitMap[1][0]);
	}

	@Test
	public void reachableAreaAndPathBack() throws Exception {
		// row 0: leader, ally, forest, grass x3; row 1: grass, enemy, wall, hill, grass x2
		byte[][] terrain = { { 0, 0, 20, 0, 0, 0 }, { 0, 0, 60, 40, 0, 0 } };
		// Cell values are slot indices, matching the order of the spawnUnit calls below.
		byte[][] map = { { 0, 1, -1, -1, -1, -1 }, { -1, 2, -1, -1, -1, -1 } };
		Emu.set("mapHeight", Byte.valueOf((byte) 2));
		Emu.set("mapWidth", Byte.valueOf((byte) 6));
		Emu.set("tileMap", terrain);
		Emu.set("unitMap", map);
		Emu.set("moveCostMap", new byte[2][6]);
		Emu.set("reachable", new boolean[2][6]);
		// Created with the emulator's Unit class, so the game can store its own units in the
		// array.
		Emu.set("unitSlots", Array.newInstance(Emu.type("Unit"), 50));
		Class g = Emu.type("GameState2");
		// Arguments as in EnemyTurnTest.put: row, column, side, type, then the rest.
		Emu.call(g, "spawnUnit", 0, 0, 0, 0, 1, 0, -1, -1); // leader: 5 moves
		Emu.call(g, "spawnUnit", 0, 1, 0, 1, 1, 0, -1, -1);
		Emu.call(g, "spawnUnit", 1, 1, 1, 32, 1, 0, -1, -1);
		// The selected unit is the one whose area computeReachable fills.
		Emu.call(((Object[]) Emu.get("unitSlots"))[0], "select");
		Emu.call(Emu.canvas(), "computeReachable");
		byte[][] left = (byte[][]) Emu.get("moveCostMap");
		// 5 at the start, 4 after passing the ally, forest costs 2 (down to 2), then 1, 0, and -1
		// where the moves have run out.
		assertArrayEquals(new byte[] { 5, 4, 2, 1, 0, -1 }, left[0]); // through the ally; forest 2
		assertArrayEquals(new byte[] { 4, -99, -1, -1, -1, -1 }, left[1]); // enemy, wall, hill
		boolean[][] reach = (boolean[][]) Emu.get("reachable");
		StringBuffer got = new StringBuffer();
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 6; c++) {
				got.append(reach[r][c] ? 'o' : '.');
			}
		}
		// Row 0 columns 0..4 and row 1 column 0 only.
		assertEquals("ooooo.o.....", got.toString()); // 0 left is still reachable
		Emu.call(Emu.canvas(), "planPath", Byte.valueOf((byte) 0), Byte.valueOf((byte) 4));
		assertEquals(4, Emu.num("pathStep"));
		byte[][] path = (byte[][]) Emu.get("path");
		for (int i = 0; i <= 4; i++) {
			// path runs from the destination back to the start: path[0] is (0,4), path[pathStep]
			// is (0,0).
			assertArrayEquals(new byte[] { 0, (byte) (4 - i) }, path[i]); // back to the start
		}
	}
}
