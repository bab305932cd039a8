import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12, the enemy turn, on GameMIDlet's canvas; then the AI's choice per mode (planAiMove).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest {
	static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		canvas = Emu.canvas();
		toFirstBattle();
	}

	/** A field of the canvas (GameState2 has statics of the same names, so Emu.get would miss it). */
	static boolean is(String field, int value) throws Exception {
		Object v = Emu.get(Emu.canvas(), field);
		// Booleans compare as 1 or 0.
		return (v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue()) == value;
	}

	/** Title (sound off), then a new game from the main menu. */
	static void toFirstBattle() throws Exception {
		Emu.awaitScreen("the title", 15000, 5);
		Emu.key(Emu.RIGHT_SOFT);
		Emu.awaitScreen("the menu", 15000, 2);
		newGame();
	}

	/** From the main menu: new game, then on to its battle. */
	static void newGame() throws Exception {
		Emu.key(Emu.FIRE);
		toBattle();
	}

	/** Story skipped, the mission title, the dialog, deployment started as it is, the goals. */
	static void toBattle() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Keys are fed screen by screen until the battle's player turn, for at most 60 s.
		while (!(Emu.screen() == 3 && is("battleMode", 1) && is("playerTurn", 1))) {
			assertTrue("the battle's player turn", System.currentTimeMillis() < end);
			int sub = Emu.num("subState");
			if (Emu.screen() == 4 && is("campScreen", 1)) {
				Emu.key(sub == 0 ? Emu.RIGHT_SOFT : Emu.FIRE);
			} else if (Emu.screen() == 3 && (is("battleMode", 0) || is("battleMode", 13))) {
				Emu.key(Emu.FIRE);
			} else if (Emu.screen() == 3 && is("battleMode", 10) && Emu.num("stepCounter") == 0) {
				Emu.key(sub > 1 ? Emu.RIGHT_SOFT : sub == 0 && Emu.get("selectedUnit") != null ? Emu.RIGHT : Emu.FIRE);
			} else {
				Emu.sleep(100);
			}
		}
	}

	static Object slot(int i) throws Exception {
		return Array.get(Emu.get("unitSlots"), i);
	}

	static int f(Object unit, String name) throws Exception {
		return ((Number) Emu.get(unit, name)).intValue();
	}

	@Test
	public void a_enemiesPlanWalkAndStrikeThenTheNextRound() throws Exception {
		// Stage 0: the leader (10,2), a raider of mode 1 two tiles north, a machine of mode 2 far off.
		final Object leader = slot(Emu.num("leaderSlot"));
		final Object raider = slot(1);
		Object machine = slot(2);
		assertEquals(1, f(raider, "aiMode"));
		assertEquals(2, f(machine, "aiMode"));
		Emu.key(Emu.RIGHT_SOFT); // the battle menu; its first entry ends the turn
		Emu.key(Emu.FIRE);
		Emu.await("the raider striking the leader", 20000, new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.get("selectedUnit") == raider && is("battleMode", 8)
						&& Emu.num("aiTargetSlot") == Emu.num("leaderSlot");
			}
		});
		Emu.await("the next round", 30000, new Emu.Check() {
			public boolean ok() throws Exception {
				return is("playerTurn", 1) && is("battleMode", 1);
			}
		});
		// The counter reads 1 once the enemy phase has ended.
		assertEquals(1, Emu.num("turn"));
		assertEquals("the raider walked its path to the leader", 1,
				Math.abs(f(raider, "tileY") - f(leader, "tileY")) + Math.abs(f(raider, "tileX") - f(leader, "tileX")));
		assertEquals("the machine stays", 2, f(machine, "tileY"));
		assertEquals(7, f(machine, "tileX"));
		// acted is reset for the new round.
		assertFalse(((Boolean) Emu.get(raider, "acted")).booleanValue());
		assertSame(leader, Emu.get("selectedUnit"));
	}

	// --- the rules: planAiMove on an open grass field, the game loop stopped ---

	static void set(Object unit, String name, Object value) throws Exception {
		Emu.field(unit.getClass(), name).set(unit, value);
	}

	/** A unit placed as loadLevel places one: spawnUnit, then its cell in unitMap. */
	static Object put(int side, int type, int ai, int row, int col) throws Exception {
		Object[] slots = (Object[]) Emu.get("unitSlots");
		int n = 0;
		// The first free slot; slots are assumed to be filled from 0 with no gaps.
		while (slots[n] != null) {
			n++;
		}
		// spawnUnit does not mark unitMap here, so the cell is written next.
		Emu.call(Emu.type("GameState2"), "spawnUnit", row, col, side, type, 5, ai, -1, -1);
		((byte[][]) Emu.get("unitMap"))[row][col] = (byte) n;
		Emu.set("unitCount", (byte) (n + 1));
		return slots[n];
	}

	static void field() throws Exception {
		// The loop is stopped so it does not run while the map is rewritten under it.
		Emu.call(canvas, "stopThread");
		Emu.sleep(300);
		int h = Emu.num("mapHeight"), w = Emu.num("mapWidth");
		byte[][] map = new byte[h][w];
		for (byte[] row : map) {
			java.util.Arrays.fill(row, (byte) -1);
		}
		Emu.set("unitMap", map);
		// All terrain 0, grass as in the reachable-area test.
		Emu.set("tileMap", new byte[h][w]);
		Emu.set("unitSlots", Array.newInstance(Emu.type("Unit"), 50));
		Emu.set("unitCount", (byte) 0);
	}

	/** Plans for the unit; returns {aiState, aiTargetSlot, destination row, destination column}. */
	static int[] plan(Object unit) throws Exception {
		Emu.set("selectedUnit", unit);
		Emu.call(canvas, "planAiMove");
		byte[][] path = (byte[][]) Emu.get("path");
		// path[0] is the destination, as in the path test.
		return new int[] { ((Number) Emu.get(canvas, "aiState")).intValue(), Emu.num("aiTargetSlot"), path[0][0], path[0][1] };
	}

	static int slotOf(Object unit) throws Exception {
		return f(unit, "slotIndex");
	}

	@Test
	public void b_aiChoicePerMode() throws Exception {
		field();
		// Liu Bei (type 3): a melee unit moving 5; Cao Cao (0) is the leader; 13 a bandit.
		Object leader = put(0, 0, 0, 0, 5);
		Object bandit = put(0, 13, 0, 6, 8);
		// The mover at (6,5): the bandit three columns east, the leader six rows north.
		Object mover = put(1, 3, 0, 6, 5);
		// Mode 0: the nearest target (the bandit) from its nearest stand tile, walking there.
		assertArrayEquals(new int[] { 6, slotOf(bandit), 6, 7 }, plan(mover));
		// Mode 3: the leader, though the bandit is nearer.
		set(mover, "aiMode", (byte) 3);
		// (1,5) is five rows from (6,5), exactly its move.
		assertArrayEquals(new int[] { 6, slotOf(leader), 1, 5 }, plan(mover));
		// Mode 2: never moves; nothing in range of its tile, so it stays; next to it, it strikes.
		set(mover, "aiMode", (byte) 2);
		assertEquals(1, plan(mover)[0]);
		assertEquals(-1, Emu.num("aiTargetSlot"));
		((byte[][]) Emu.get("unitMap"))[6][8] = -1;
		((byte[][]) Emu.get("unitMap"))[6][6] = (byte) slotOf(bandit);
		// Moving a unit takes both its unitMap cell and its own tile.
		Emu.call(bandit, "setTile", 6, 6);
		// Only the state and target are compared.
		assertArrayEquals(new int[] { 8, slotOf(bandit) }, java.util.Arrays.copyOf(plan(mover), 2));
		// Mode 4: heads for the goal marker (row 11, column 5) and strikes only from where it ends.
		set(mover, "aiMode", (byte) 4);
		Emu.set("markerTileX", (byte) 11);
		Emu.set("markerTileY", (byte) 5);
		// (11,5) is five rows from (6,5), within one move.
		assertArrayEquals(new int[] { 6, -1, 11, 5 }, plan(mover));
		Emu.set("markerTileX", (byte) 0);
		assertArrayEquals("ends next to the leader, so it strikes", new int[] { 6, slotOf(leader), 1, 5 },
				plan(mover));
		// Mode 0 with nobody in reach: toward the leader by its whole move of 5.
		Object far = put(1, 3, 0, 11, 9);
		int[] p = plan(far);
		assertEquals(6, p[0]);
		assertEquals(-1, p[1]);
		assertEquals(15 - 5, Math.abs(p[2] - 0) + Math.abs(p[3] - 5));
		// Mode 1, not a healer: nobody in reach, so it waits.
		set(far, "aiMode", (byte) 1);
		assertEquals(1, plan(far)[0]);
	}

	@Test
	public void c_aiHealerMendsTheMostHurtOfItsSide() throws Exception {
		field();
		put(0, 0, 0, 0, 0);
		Object doctor = put(1, 40, 1, 6, 5); // a healer (kind 6), moving 3
		Object a = put(1, 13, 0, 6, 7);
		Object b = put(1, 13, 0, 4, 5);
		// All at full HP: nothing to heal, it stays.
		assertEquals(1, plan(doctor)[0]);
		set(a, "hp", (short) (f(a, "maxHp") - 2));
		set(b, "hp", (short) (f(b, "maxHp") - 5));
		int[] p = plan(doctor);
		assertEquals(slotOf(b), p[1]);
		assertEquals("it stands next to the one it heals", 1,
				Math.abs(p[2] - 4) + Math.abs(p[3] - 5));
	}
}
