/*
 * Drives the running game by key presses through a camp save, a battle save-and-quit, the load
 * page's continue and a mission load. Snapshots taken as strings before saving are compared with
 * ones taken after loading. Later tests call saveToSlot, loadMission, initNewGame and the
 * savestate methods directly. All tests share one emulator set up by CampTest.start, and name
 * order makes the key-driven test run first, before the direct calls change gold, items and the
 * roster.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: the main menu's load page (two mission slots and the single-use "continue"), reached
 * as a user reaches it, and the rules of the saves: each loader reads what its writer wrote.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	/**
	 * Unit fields a save keeps; sig prints them so that any field a load loses shows up as a
	 * difference in the compared text.
	 */
	static final String[] SAVED = { "side", "slotIndex", "characterId", "level", "hp", "tileX", "tileY", "weapon",
			"experience", "acted", "aiMode", "dropItem", "facing", "defeated", "expReward" };
	/**
	 * Ranks on the unit and stats on its profile, printed only for allies.
	 */
	static final String[] RANKS = { "upgradeable", "strength", "defense", "instinct", "skill", "technique", "maxHp" };
	static final String[] PROFILE = { "strength", "defense", "instinct", "skill", "technique", "hp" };
	/**
	 * Global battle fields, read by fields when it is given a String.
	 */
	static final String[] BATTLE = { "mapStage", "money", "turn", "viewX", "viewY", "cursorRow", "cursorCol",
			"leaderSlot", "enemyCount", "markerTileX", "markerTileY", "requiredTileX", "requiredTileY", "unitCount" };

	@BeforeClass
	public static void start() throws Exception {
		CampTest.start();
	}

	// ---- helpers (and CampTest's) ----

	static String fields(Object o, String[] names) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String f : names) {
			// A String in place of an object selects the global field of that name, which is how
			// battle reads BATTLE by passing "".
			s.append(f).append('=').append(o instanceof String ? CampTest.num(f) : CampTest.num(o, f)).append(' ');
		}
		return s.toString();
	}

	/** What a save holds of a unit: its fields, and for an ally its ranks and profile stats. */
	static String sig(Object unit, boolean ally) throws Exception {
		return unit == null ? "-" : fields(unit, SAVED) + (ally ? fields(unit, RANKS) + fields(Emu.get(unit, "profile"), PROFILE) : "");
	}

	/** Gold, item counts, recruit list and roster: what a mission save holds. */
	static String camp() throws Exception {
		StringBuilder s = new StringBuilder("stage=" + CampTest.num("mapStage") + " money=" + CampTest.num("money") + " items=");
		// All 22 item counts in order, separated by commas.
		for (int i = 0; i < 22; i++) {
			s.append(CampTest.num(Array.get(Emu.get("items"), i), "count")).append(',');
		}
		s.append(" recruits=").append(Arrays.toString((byte[]) Emu.get("recruitTypes")));
		// Only the first allyCount roster entries are printed; any entries past them are ignored.
		for (int i = 0; i < CampTest.num("allyCount"); i++) {
			s.append('\n').append(sig(Array.get(Emu.get("allyUnits"), i), true));
		}
		return s.toString();
	}

	static String battle() throws Exception {
		StringBuilder s = new StringBuilder(fields("", BATTLE));
		s.append("\nmap=").append(Arrays.deepToString((Object[]) Emu.get("tileMap")));
		s.append("\nunits=").append(Arrays.deepToString((Object[]) Emu.get("unitMap")));
		for (int i = 0; i < CampTest.num("unitCount"); i++) {
			Object u = Array.get(Emu.get("unitSlots"), i);
			// Side 0 marks an ally, whose ranks and profile stats are printed too; an empty slot
			// prints as "-".
			s.append('\n').append(sig(u, u != null && CampTest.num(u, "side") == 0));
		}
		return s.toString();
	}

	/**
	 * Overwrites what a load must restore with values unlike the saved ones, so a load that skips
	 * a field fails the comparison. recruitTypes becomes one entry rather than null, so loading a
	 * null list is tested too.
	 */
	static void scramble() throws Exception {
		for (String f : new String[] { "mapStage", "money", "turn", "allyCount" }) {
			CampTest.put(f, 0);
		}
		for (int i = 0; i < 22; i++) {
			CampTest.put(Array.get(Emu.get("items"), i), "count", 0);
		}
		Emu.set("recruitTypes", new byte[] { 35 });
	}

	static byte[] record(String store) throws Exception {
		// Returns the bytes of the named record store through GameState2.storage, called with TRUE
		// and no data.
		return (byte[]) Emu.call(Emu.type("GameState2"), "storage", Boolean.TRUE, null, store);
	}

	static int mode() throws Exception {
		return CampTest.num(Emu.canvas(), "battleMode");
	}

	/** Confirm through the dialog and the conditions (modes 0 and 13) until the battle mode. */
	static void pressWhileIn(int mode) throws Exception {
		// Gives up after 80 rounds. FIRE is pressed only in modes 0 and 13, other modes are waited
		// out in 100 ms steps, and the assert reports the mode reached.
		for (int n = 0; n < 80 && mode() != mode; n++) {
			if (mode() == 0 || mode() == 13) {
				Emu.key(Emu.FIRE);
			} else {
				Emu.sleep(100);
			}
		}
		assertEquals("battle mode", mode, mode());
	}

	/** Battle menu, fourth entry, then the popup entry: 0 save and quit, 1 quit. */
	static void quitBattle(int entry) throws Exception {
		// The soft key opens the battle menu, UP lands on its fourth entry, and FIRE opens the
		// popup whose first entry saves.
		CampTest.keys(Emu.RIGHT_SOFT, Emu.UP, Emu.FIRE);
		if (entry == 1) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		CampTest.until("the main menu", 15000, "screen", 2);
		// From the main menu, RIGHT then FIRE opens the load page, mode 4; the pause lets it
		// settle before further keys.
		CampTest.keys(Emu.RIGHT, Emu.FIRE);
		CampTest.until("the load page", 5000, "currentMode", 4);
		Emu.sleep(500);
	}

	// ---- job 16 ----

	@Test
	public void a_loadPageContinuesTheSavedBattleOnceAndLoadsAMissionSlotIntoTheCamp() throws Exception {
		CampTest.open(4, 2);
		Emu.key(Emu.FIRE);
		// subState 2 confirms the camp save, and atCamp is what the later mission load must
		// restore.
		assertEquals("saved", 2, CampTest.num("subState"));
		String atCamp = camp();
		Emu.key(Emu.FIRE);
		CampTest.until("the camp", 5000, "campScreen", 0);
		// Cursor 5 starts the next mission; the story is skipped with the right soft key, then
		// FIRE until screen 3.
		CampTest.put("campCursor", 5);
		Emu.key(Emu.FIRE);
		CampTest.until("the story", 15000, "campScreen", 1);
		Emu.key(Emu.RIGHT_SOFT);
		for (int n = 0; n < 40 && Emu.screen() != 3; n++) {
			Emu.key(Emu.FIRE);
		}
		// The deployment is ready when the battle mode is 10 and stepCounter is back at 0.
		Emu.await("the deployment", 15000, new Emu.Check() {
			public boolean ok() throws Exception {
				return mode() == 10 && CampTest.num("stepCounter") == 0;
			}
		});
		CampTest.keys(Emu.LEFT, Emu.FIRE, Emu.FIRE);
		pressWhileIn(1);
		// Turn and HP are moved off their starting values so the continued battle cannot match by
		// chance: slots 0, 1 and 2 lose 1, 2 and 3 HP, and slot 3 loses 1 again.
		CampTest.put("turn", 3);
		Object[] slots = (Object[]) Emu.get("unitSlots");
		for (int i = 0; i < CampTest.num("unitCount"); i++) {
			if (slots[i] != null) {
				CampTest.put(slots[i], "hp", CampTest.num(slots[i], "hp") - 1 - i % 3);
			}
		}
		String atSave = battle();
		quitBattle(0);
		boolean[] used = (boolean[]) Emu.get(Emu.canvas(), "saveSlotsUsed");
		// Index 2 is the continue slot, set by save and quit; slot 0 holds the camp save.
		assertArrayEquals(new boolean[] { true, false, true }, used);
		scramble();
		CampTest.keys(Emu.UP, Emu.FIRE);
		CampTest.until("the continued battle", 15000, "screen", 3);
		pressWhileIn(1);
		assertEquals("map, units, positions, turn and HP as saved", atSave, battle());
		// used is the array read before continuing, so this shows the continue consumed in place,
		// and the third byte of the savestate record agrees.
		assertFalse("continue is used up", used[2]);
		assertEquals(0, record("savestate")[2]);
		quitBattle(1);
		// After quitting without a save and scrambling again, FIRE on the load page loads the
		// mission save back into the camp.
		scramble();
		Emu.key(Emu.FIRE);
		CampTest.until("the camp", 15000, "introDone", 1);
		assertEquals(0, CampTest.num("campScreen"));
		assertEquals("roster, gold and items as saved", atCamp, camp());
	}

	// ---- the rules of the saves ----

	@Test
	public void missionSaveReadsBackRosterStatsItemsGoldAndRecruitList() throws Exception {
		Object canvas = Emu.canvas();
		Object hero = Array.get(Emu.get("allyUnits"), 0);
		// Values unlike a fresh hero's, paired by index with the names in f.
		int[] v = { 7, 33, 6, 1, 0 };
		String[] f = { "level", "experience", "weapon", "upgradeable", "defeated" };
		for (int i = 0; i < f.length; i++) {
			CampTest.put(hero, f[i], v[i]);
		}
		for (int i = 0; i < PROFILE.length; i++) {
			// Profile stats run 1100, 1211 and so on up to 1655 for hp; computeRanks then derives
			// the ranks from them, so both are saved.
			CampTest.put(Emu.get(hero, "profile"), PROFILE[i], 1100 + 111 * i);
		}
		Emu.call(hero, "computeRanks");
		for (int i = 0; i < 22; i++) {
			// Count i*7 mod 100, so item 15 holds 5 and neighbouring items differ.
			CampTest.put(Array.get(Emu.get("items"), i), "count", i * 7 % 100);
		}
		CampTest.put("money", 123456);
		Emu.set("recruitTypes", new byte[] { 41, 69 });
		String saved = camp();
		Emu.call(canvas, "saveToSlot", 1);
		scramble();
		assertTrue((Boolean) Emu.call(canvas, "loadMission", 1));
		assertEquals(saved, camp());
		// Saving with no recruits left and then loading over scramble's one-entry list must give
		// null back.
		Emu.set("recruitTypes", null);
		Emu.call(canvas, "saveToSlot", 1);
		scramble();
		Emu.call(canvas, "loadMission", 1);
		assertNull("no recruits left stays none after a load", Emu.get("recruitTypes"));
	}

	@Test
	public void newGameStartsWithTheFullRecruitList() throws Exception {
		Emu.set("recruitTypes", null);
		Emu.call(Emu.canvas(), "initNewGame");
		// initNewGame sets the six recruit types, 3000 gold and an empty roster, whatever was
		// there before.
		assertArrayEquals(new byte[] { 35, 41, 55, 61, 69, 80 }, (byte[]) Emu.get("recruitTypes"));
		assertEquals(3000, CampTest.num("money"));
		assertEquals(0, CampTest.num("allyCount"));
	}

	@Test
	public void savestateRecordHoldsOneByteASlot() throws Exception {
		Object canvas = Emu.canvas();
		boolean[] used = (boolean[]) Emu.get(canvas, "saveSlotsUsed");
		// Pattern true, false, true: the record holds one byte per slot, 1 or 0, in slot order.
		used[0] = true;
		used[1] = false;
		used[2] = true;
		Emu.call(canvas, "saveSlotState");
		assertArrayEquals(new byte[] { 1, 0, 1 }, record("savestate"));
		// Cleared first, so loadSaveState must restore the pattern from the record.
		Arrays.fill(used, false);
		Emu.call(canvas, "loadSaveState");
		assertArrayEquals(new boolean[] { true, false, true }, used);
		Emu.call(Emu.type("javax.microedition.rms.RecordStore"), "deleteRecordStore", "savestate");
		// With the store deleted, loadSaveState clears every slot even when all start true.
		Arrays.fill(used, true);
		Emu.call(canvas, "loadSaveState");
		assertArrayEquals("no record: every slot empty", new boolean[3], used);
	}
}
