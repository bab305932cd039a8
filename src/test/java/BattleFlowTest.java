import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 6-11 in one headless game, in name order: new game, dialog, player turn, combat and items
 * on stage 0; then key 0 wins it and the camp leads to stage 1's deployment.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleFlowTest {
	/**
	 * The tests share one game and run in name order, not job order, so f08 runs last, after stage
	 * 0 was played.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		awaitScreen(5);
		keys(Emu.RIGHT_SOFT); // sound off
		awaitScreen(2);
	}

	static Object cv(String f) throws Exception {
		return Emu.get(Emu.canvas(), f);
	}

	static int num(Object target, String f) throws Exception {
		// null reads the canvas, any String a GameState2 static, anything else that object;
		// booleans count as 0 or 1.
		Object v = target == null ? cv(f) : target instanceof String ? Emu.get(f) : Emu.get(target, f);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	/** Waits for a field: target null = canvas, "" = GameState2 static, else that object. */
	static void await(final Object target, final String f, final int v) throws Exception {
		Emu.await(f + " == " + v, 20000, new Emu.Check() {
			public boolean ok() throws Exception {
				return num(target, f) == v;
			}
		});
	}

	static void awaitScreen(int s) throws Exception {
		await(null, "screenState", s);
	}

	static void put(Object target, String f, Object v) throws Exception {
		Emu.field(target.getClass(), f).set(target, v);
	}

	static Object slot(int i) throws Exception {
		return ((Object[]) Emu.get("unitSlots"))[i];
	}

	static byte cell(int row, int col) throws Exception {
		return ((byte[][]) Emu.get("unitMap"))[row][col];
	}

	static int count(int item) throws Exception {
		return num(((Object[]) Emu.get("items"))[item], "count");
	}

	/** One short press just after a frame was painted, so the next frame sees it exactly once. */
	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			int w = Emu.num("frameCounter");
			while (Emu.num("frameCounter") == w) {
				Emu.sleep(5);
			}
			// Waiting after a paint and holding briefly keep the press inside one frame; the 300
			// ms lets the game act before the next key.
			Emu.sleep(40);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c);
			Emu.sleep(30);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(c);
			Emu.sleep(300);
		}
	}

	static void awaitPlayerMap() throws Exception {
		Emu.await("the player's map mode", 20000, new Emu.Check() {
			public boolean ok() throws Exception {
				return num(null, "battleMode") == 1 && num(null, "playerTurn") == 1;
			}
		});
	}

	static String page() throws Exception {
		return new String((char[]) cv("textBuffer"), 0, num(null, "textEnd"));
	}

	/** Presses confirm until the dialog shows the page (each page takes two: complete, turn). */
	static void turnTo(String text) throws Exception {
		// At most four presses, two pages' worth, before the asserts decide.
		for (int i = 0; i < 4 && !(num(null, "dialogState") == 2 && page().equals(text)); i++) {
			keys(Emu.FIRE);
			Emu.sleep(300);
		}
		assertEquals(text, page());
		assertEquals(2, num(null, "dialogState"));
	}

	@Test
	public void a06NewGameStockStoryTitleBattle() throws Exception {
		keys(Emu.FIRE); // menu entry 1: new game
		awaitScreen(4);
		await(null, "campScreen", 1);
		assertEquals(3000, Emu.num("money"));
		// The starting stock of items 0 to 4.
		int[] stock = { 97, 3, 2, 2, 99 };
		for (int i = 0; i < 5; i++) {
			assertEquals(stock[i], count(i));
		}
		assertEquals("Миссия 1 из 13", ((String[]) cv("storyLines"))[0]);
		// the scroll runs 2 pixels a frame, 6 while confirm is held
		int y = Emu.num("menuCursor"), w = Emu.num("frameCounter");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
		Emu.sleep(600);
		// frameCounter wraps at 120: from 118 to 5 gives (5 - 118 + 120) % 120 = 7 frames.
		// menuCursor falls as the text rises.
		int frames = (Emu.num("frameCounter") - w + 120) % 120, moved = y - Emu.num("menuCursor");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emu.FIRE);
		// More than 2 pixels a frame shows the held key sped the scroll up.
		assertTrue(moved + " px in " + frames + " frames", moved > 2 * (frames + 1));
		keys(Emu.RIGHT_SOFT); // cancel skips to the mission title
		await("", "subState", 1);
		await(null, "introDone", 1);
		keys(Emu.FIRE);
		awaitScreen(3);
		await(null, "battleMode", 0);
		Object leader = slot(Emu.num("leaderSlot"));
		assertEquals(10, num(leader, "tileY"));
		assertEquals(2, num(leader, "tileX"));
		assertEquals(2, Emu.num("enemyCount"));
		for (int i = 0; i < 2; i++) { // new units are not wounded: full ranks and HP
			assertEquals(0, num(slot(i), "upgradeable"));
			assertEquals(num(Emu.get(slot(i), "profile"), "hp"), num(slot(i), "maxHp"));
		}
	}

	@Test
	public void b07DialogSpeakersPagesConditions() throws Exception {
		await(null, "dialogState", 2);
		assertEquals("ЦаоЦао", cv("statusText"));
		assertEquals(10, Emu.num("targetRow")); // the camera went to the speaker on the map
		assertEquals(2, Emu.num("targetCol"));
		// next: Liu Bei (03, not on this map) with a line longer than one 16-char page
		byte[] script = "03ABCDEFGHIJKLMNOPQRSTU\r\n00Go@\r\n".getBytes("UTF-16BE");
		put(Emu.canvas(), "textReader", new DataInputStream(new ByteArrayInputStream(script)));
		put(Emu.canvas(), "textMode", Byte.valueOf((byte) 1));
		turnTo("ABCDEFGHIJKLMNOP");
		assertEquals("ЛюБэй", cv("statusText"));
		// A speaker not on the map selects no unit.
		assertNull(Emu.get("selectedUnit"));
		turnTo("QRSTU"); // the continuation page of the off-map speaker
		assertEquals("ЛюБэй", cv("statusText"));
		turnTo("Go");
		keys(Emu.FIRE, Emu.FIRE);
		await(null, "battleMode", 13); // '@': the win and loss conditions
		await("", "subState", 0);
		keys(Emu.FIRE);
		await(null, "battleMode", 1); // after the round banner
		assertEquals(1, num(null, "playerTurn"));
		assertEquals(0, Emu.num("turn"));
	}

	@Test
	public void c09PlayerTurnCursorStatusMoveCancel() throws Exception {
		Object leader = slot(0);
		assertSame(leader, Emu.get("selectedUnit"));
		int viewY = Emu.num("viewY");
		// Six steps up from row 10 reach row 4; four down then land on row 8, the raider.
		keys(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP);
		assertEquals(4, Emu.num("cursorRow"));
		assertTrue(Emu.num("viewY") < viewY); // the map scrolled
		keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN); // onto the raider
		assertSame(slot(1), Emu.get("selectedUnit"));
		keys(Emu.FIRE);
		assertEquals(4, num(null, "battleMode")); // an enemy only shows its status
		keys(Emu.RIGHT_SOFT, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertEquals(3, num(null, "battleMode"));
		assertArrayEquals(new byte[] { 12, 13, 14, 16 }, menu());
		keys(Emu.FIRE); // move
		await(null, "resourcesReady", 1);
		boolean[][] reach = (boolean[][]) Emu.get("reachable");
		assertTrue(reach[9][2]);
		assertFalse(reach[8][2]); // held by the other side
		assertFalse(reach[10][0]); // wall
		assertEquals(2, ((byte[][]) Emu.get("moveCostMap"))[10][4]); // 5 - grass 1 - forest 2
		keys(Emu.UP, Emu.FIRE);
		// unitMap holds slot indices, -1 for an empty tile.
		assertEquals(0, cell(9, 2));
		assertEquals(-1, cell(10, 2));
		assertArrayEquals(new byte[] { 15, 13, 16 }, menu()); // attack: the raider is next to it
		keys(Emu.RIGHT_SOFT); // cancel after a move puts the unit back
		assertEquals(6, num(null, "battleMode"));
		assertEquals(10, num(leader, "tileY"));
		assertEquals(0, cell(10, 2));
		assertEquals(-1, cell(9, 2));
		keys(Emu.RIGHT_SOFT, Emu.DOWN);
		assertEquals(1, num(null, "battleMode"));
		assertSame(leader, Emu.get("selectedUnit"));
	}

	static byte[] menu() throws Exception {
		byte[] m = new byte[num(null, "menuCount")];
		System.arraycopy((byte[]) cv("menuOptions"), 0, m, 0, m.length);
		return m;
	}

	@Test
	public void d10CombatHitCriticalExperienceLevelDrop() throws Exception {
		Object leader = slot(0), raider = slot(1);
		put(leader, "instinct", Byte.valueOf((byte) 120)); // always hits
		put(leader, "technique", Byte.valueOf((byte) 100)); // criticals
		// 45 + 49 = 94; after the level-up 44 remain, so that level took 50.
		put(leader, "experience", Short.valueOf((short) 45));
		int damage = ((Number) Emu.call(Emu.type("GameState2"), "computeDamage", leader, raider)).intValue();
		keys(Emu.FIRE, Emu.FIRE);
		await(null, "resourcesReady", 1);
		keys(Emu.UP, Emu.FIRE, Emu.FIRE, Emu.UP, Emu.FIRE); // move next to it, attack, target it
		await("", "subState", 0);
		Emu.sleep(200); // the frame that shows the result also clears the fallen unit
		assertEquals(1, num(null, "hit"));
		assertEquals(1, num(null, "criticalHit"));
		// A critical adds half, rounded down: 20 becomes 30, 21 becomes 31.
		assertEquals(damage + (damage >> 1), num(null, "lastDamage"));
		assertEquals(0, num(raider, "hp"));
		assertNull(slot(1)); // the fallen unit leaves the map
		assertEquals(-1, cell(8, 2));
		assertEquals(1, Emu.num("enemyCount"));
		assertEquals(49, num(null, "pendingGain"));
		assertEquals(1, num(null, "showResult")); // 45 + 49: the level-up panel
		assertEquals(1, ((short[]) cv("statDeltas"))[0]);
		assertEquals(2, num(leader, "level"));
		assertEquals(44, num(leader, "experience"));
		assertEquals(98, count(0)); // its drop went into the inventory
		await("", "stepCounter", 0);
		keys(Emu.FIRE);
		await(null, "playerTurn", 0); // the enemy's turn
	}

	/** On the player's next turn, picks the item in the given row of the leader's list. */
	static void useItem(int row) throws Exception {
		awaitPlayerMap();
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // move, item, status, wait: no foe in reach
		assertEquals(5, num(null, "battleMode"));
		for (int i = 0; i < row; i++) {
			keys(Emu.DOWN);
		}
		keys(Emu.FIRE);
	}

	@Test
	public void e11ItemsHealCureCurse() throws Exception {
		Object leader = slot(0), machine = slot(2);
		useItem(0);
		assertEquals(0, num(null, "itemUsed")); // full HP: nothing spent
		assertEquals(98, count(0));
		put(leader, "hp", Short.valueOf((short) 5));
		keys(Emu.FIRE);
		// Item 0 heals 20 here: 5 becomes 25.
		assertEquals(25, num(leader, "hp"));
		assertEquals(97, count(0));
		await(null, "playerTurn", 0); // the item ended the unit's turn
		put(leader, "upgradeable", Boolean.TRUE); // as if it had fallen
		Emu.call(leader, "computeRanks");
		int wounded = num(leader, "strength");
		useItem(3);
		assertEquals(0, num(leader, "upgradeable"));
		// A delta of 1 allows for rounding when the ranks are computed again.
		assertEquals(wounded * 2, num(leader, "strength"), 1);
		assertEquals(num(leader, "maxHp"), num(leader, "hp"));
		assertEquals(1, count(3));
		await(null, "playerTurn", 0);
		put(machine, "hp", Short.valueOf((short) 6));
		useItem(4);
		// 6 * 4 / 5 = 4.8, kept as 4.
		assertEquals(4, num(machine, "hp")); // 4/5 of 6
		await(null, "playerTurn", 0);
		put(machine, "hp", Short.valueOf((short) 1));
		useItem(4);
		assertEquals(1, num(machine, "hp")); // never below 1
		assertEquals(97, count(4));
		await(null, "playerTurn", 0);
	}

	@Test
	public void f08DeploymentAfterWinningStage0() throws Exception {
		awaitPlayerMap();
		// 48 is the key code of '0'.
		keys(48); // key 0 wins
		await(null, "battleMode", 11);
		await("", "subState", 0);
		keys(Emu.FIRE);
		awaitScreen(4);
		await(null, "introDone", 1); // the camp
		// Left from the first icon wraps to the last one, go.
		keys(Emu.LEFT, Emu.FIRE); // the last icon: go
		await(null, "campScreen", 1);
		keys(Emu.RIGHT_SOFT);
		await(null, "introDone", 1);
		keys(Emu.FIRE);
		awaitScreen(3);
		await(null, "battleMode", 10);
		await("", "stepCounter", 0);
		for (int i = 1; i <= 4; i++) {
			assertEquals(3, num(slot(i), "side")); // the four deploy slots (they blink)
		}
		keys(Emu.UP, Emu.LEFT, Emu.FIRE); // slot (19,3): the roster list
		assertEquals(2, Emu.num("subState"));
		Object ally = ((Object[]) Emu.get("allyUnits"))[((byte[]) Emu.get("unitList"))[0]];
		keys(Emu.FIRE);
		assertSame(ally, slot(1));
		assertEquals(3, num(ally, "tileX"));
		keys(Emu.RIGHT_SOFT); // view its stats
		assertEquals(3, Emu.num("subState"));
		keys(Emu.FIRE, Emu.FIRE, Emu.FIRE); // empty the slot again
		assertEquals(-1, num(slot(1), "characterId"));
		// The emptied slot 1 still marks its tile.
		assertEquals(1, cell(19, 3));
		keys(Emu.RIGHT, Emu.LEFT);
		assertSame(slot(1), Emu.get("selectedUnit")); // still an empty slot, not the leader
		keys(Emu.FIRE, Emu.FIRE); // fill it again
		assertSame(ally, slot(1));
		keys(Emu.UP, Emu.FIRE, Emu.FIRE); // an empty tile: start
		await(null, "battleMode", 0);
		assertEquals(0, num(ally, "side"));
		for (int i = 2; i <= 4; i++) {
			assertNull(slot(i)); // empty slots vanish
		}
		// A vanished slot frees its tile; the filled slot keeps its mark.
		assertEquals(-1, cell(19, 5));
		assertEquals(1, cell(19, 3));
	}
}
