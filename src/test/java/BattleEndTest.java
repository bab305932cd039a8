import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 13 (battle menu and pause) and job 14 (victory and defeat) on GameMIDlet's canvas; then
 * each mission's own end conditions (setupBattleState and checkActionState) in plain JUnit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest {
	/**
	 * The tests run in name order in one game, each starting where the last one stopped.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		EnemyTurnTest.toFirstBattle();
	}

	static int mode() throws Exception {
		// battleMode is a field of the canvas, not of GameState2.
		return ((Number) Emu.get(Emu.canvas(), "battleMode")).intValue();
	}

	static void awaitMode(final int mode) throws Exception {
		Emu.await("battle mode " + mode, 30000, new Emu.Check() {
			public boolean ok() throws Exception {
				// Screen 3 is the battle; checking it keeps a mode left from another screen from
				// matching.
				return Emu.screen() == 3 && mode() == mode;
			}
		});
	}

	static void awaitScreen(int screen) throws Exception {
		Emu.awaitScreen("screen " + screen, 30000, screen);
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			Emu.key(c);
		}
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) Emu.get(target, name)).intValue();
	}

	/** Waits out the frames a result box ignores keys, then confirms it. */
	static void confirmBox() throws Exception {
		Emu.await("the box taking keys", 5000, new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.num("subState") <= 0;
			}
		});
		Emu.key(Emu.FIRE);
	}

	@Test
	public void a_battleMenuConditionsSoundPauseSaveAndQuit() throws Exception {
		final int D = Emu.DOWN, F = Emu.FIRE, C = Emu.RIGHT_SOFT;
		keys(C);
		assertEquals("cancel on the map opens the battle menu", 2, mode());
		keys(D, F);
		assertEquals("the conditions page", 1, ((Number) Emu.get(Emu.canvas(), "lastSelect")).intValue());
		keys(F);
		assertEquals(1, mode());
		boolean sound = ((Boolean) Emu.get("soundOn")).booleanValue();
		keys(C, D, D, F);
		assertEquals("the sound toggle", !sound, ((Boolean) Emu.get("soundOn")).booleanValue());
		keys(C);
		assertEquals(1, mode());
		// Hiding the MIDlet, as MicroEmulator does when its window is minimised, pauses the battle;
		// showing it again leaves it paused; '*' resumes.
		MIDletBridge.getMIDletAccess().pauseApp();
		// 9 is the pause mode.
		assertEquals(9, mode());
		MIDletBridge.getMIDletAccess().startApp();
		// Gives startApp time to act, so a resume on showing would be caught.
		Emu.sleep(300);
		assertEquals(9, mode());
		keys('*');
		assertEquals(1, mode());
		keys(C, D, D, D, F, D, D, F);
		assertEquals("resume", 1, mode());
		Object money = Emu.get("money");
		keys(C, D, D, D, F, F);
		awaitScreen(2);
		// Reads the record back; bytes 11 to 14 hold the money as a big-endian int.
		byte[] save = (byte[]) Emu.call(Emu.type("GameState2"), "storage", true, null, "save2");
		assertNotNull("save and quit writes the in-battle save", save);
		assertEquals(0, save[0]);
		assertEquals(money, new java.io.DataInputStream(new java.io.ByteArrayInputStream(save, 11, 4)).readInt());
	}

	@Test
	public void b_defeatAndVictoryAndTheDebugKeys() throws Exception {
		// A new game; '1' levels up the selected leader.
		EnemyTurnTest.newGame();
		Object leader = Emu.get("selectedUnit");
		int level = num(leader, "level");
		keys('1');
		assertEquals(level + 1, num(leader, "level"));
		// Lost by the mission's own condition: the raider's blow fells the hero (every roll hits).
		Emu.set("rng", new Random() {
			public int nextInt() {
				return 100;
			}
		});
		// One hit point, so any hit fells the leader.
		Emu.field(leader.getClass(), "hp").set(leader, (short) 1);
		keys(Emu.RIGHT_SOFT, Emu.FIRE);
		awaitMode(12);
		// battleResult 2 is a loss and 1 a win.
		assertEquals(2, Emu.num("battleResult"));
		confirmBox();
		awaitScreen(2);
		assertEquals("the first mission has no retry", 0, Emu.num("mapStage"));
		// A plain Random again, so later steps roll normally.
		Emu.set("rng", new Random());

		// Won ('0'): the reward shown is paid, the mission's allies join, the camp of mission 2.
		EnemyTurnTest.newGame();
		int money = Emu.num("money"), allies = Emu.num("allyCount");
		keys('0');
		awaitMode(11);
		int shown = ((Number) Emu.call(Emu.type("GameState2"), "getVictoryReward")).intValue();
		// Entry 0 of a stage's row is the recruit level; the other entries are the allies who
		// join, so a row of 3 adds 2.
		int joining = ((byte[][]) Emu.get("stageRewards"))[0].length - 1;
		confirmBox();
		awaitScreen(4);
		assertEquals(1, Emu.num("mapStage"));
		assertEquals("the reward shown is the reward paid", money + shown, Emu.num("money"));
		assertEquals(allies + joining, Emu.num("allyCount"));

		// Mission 2, lost ('9') after a curse item was spent: a retry from the camp, items as before.
		while (((Number) Emu.get(Emu.canvas(), "campCursor")).intValue() != 5) {
			keys(Emu.LEFT); // from the first camp icon back to the last, "go"
		}
		keys(Emu.FIRE);
		EnemyTurnTest.toBattle();
		// Item 4 is the curse item that the lost mission has to give back.
		Object curse = ((Object[]) Emu.get("items"))[4];
		int count = num(curse, "count");
		keys(Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertEquals(count - 1, num(curse, "count"));
		keys('9');
		awaitMode(12);
		confirmBox();
		awaitScreen(4);
		assertEquals(1, Emu.num("mapStage"));
		// The loss restores the count the mission started with.
		assertEquals(count, num(curse, "count"));
		assertEquals(allies + joining, Emu.num("allyCount"));
	}

	// --- the rules, in plain JUnit: each mission's win and loss ---

	static Unit unit(int type, int side, int row, int col) {
		Unit u = new Unit(type, 1);
		u.side = (byte) side;
		u.setTile(row, col);
		return u;
	}

	/** Sets the stage up as a battle load does (leader in slot 0), then one event of one unit. */
	static int end(int stage, boolean dies, Unit u, int enemiesLeft) {
		GameState2.mapStage = (byte) stage;
		// Fresh maps each call, so no unit from an earlier case stays on the board.
		GameState2.unitMap = new byte[40][30];
		GameState2.unitSlots = new Unit[50];
		GameState2.unitSlots[0] = unit(0, 0, 5, 5);
		GameState2.leaderSlot = 0;
		// The leader must already be in slot 0, as after a battle load.
		GameState2.setupBattleState();
		// Cleared after the setup, so the result comes only from the one event below.
		GameState2.battleResult = 0;
		// A dying enemy is counted first, so its fall leaves enemiesLeft: 0 left becomes 1, and
		// the fall takes it back to 0, a win.
		GameState2.enemyCount = (byte) (enemiesLeft + (dies && u.side == 1 ? 1 : 0));
		if (dies) {
			// deselect stands for the unit's fall here, finishTurn for the end of its move.
			u.deselect();
		} else {
			u.finishTurn();
		}
		return GameState2.battleResult;
	}

	@Test
	public void c_eachMissionWinsAndLosesByItsOwnConditions() {
		final boolean DIES = true, ENDS_TURN = false;
		// Kill-all stages: the last enemy's fall wins, one left does not; the hero(es) named lose.
		int[][] killAll = { { 0, 0 }, { 2, 0 }, { 3, 0 }, { 4, 10 }, { 6, 2 }, { 7, 0 }, { 8, 0 }, { 11, 66 } };
		for (int[] s : killAll) {
			assertEquals("stage " + s[0], 1, end(s[0], DIES, unit(32, 1, 3, 3), 0));
			assertEquals("stage " + s[0], 0, end(s[0], DIES, unit(32, 1, 3, 3), 1));
			assertEquals("stage " + s[0], 2, end(s[0], DIES, unit(s[1], 0, 3, 3), 0));
		}
		assertEquals("stage 0: any hero", 2, end(0, DIES, unit(13, 0, 3, 3), 1));
		assertEquals("stage 2: only the leader", 0, end(2, DIES, unit(13, 0, 3, 3), 1));
		// Stage 1: the leader ending a move on row 29; stage 5: on column 0. Both lose with him.
		assertEquals(1, end(1, ENDS_TURN, unit(0, 0, 29, 4), 3));
		assertEquals(0, end(1, ENDS_TURN, unit(0, 0, 28, 4), 3));
		assertEquals(2, end(1, DIES, unit(0, 0, 20, 4), 3));
		assertEquals(1, end(5, ENDS_TURN, unit(0, 0, 6, 0), 3));
		assertEquals(0, end(5, ENDS_TURN, unit(0, 0, 6, 1), 3));
		assertEquals(2, end(5, DIES, unit(0, 0, 6, 8), 3));
		// Stage 9: the bandit 59 falls; any hero lost. Stage 10: the warrior 38; Cao Pi (1) lost.
		assertEquals(1, end(9, DIES, unit(59, 1, 3, 3), 3));
		assertEquals(2, end(9, DIES, unit(13, 0, 3, 3), 3));
		assertEquals(0, end(9, DIES, unit(19, 1, 3, 3), 0));
		assertEquals(1, end(10, DIES, unit(38, 1, 3, 3), 3));
		assertEquals(2, end(10, DIES, unit(1, 0, 3, 3), 3));
		// Stage 12: Liu Bei (3) falls; he escapes to the yellow tile (row 0, column 6).
		assertEquals(1, end(12, DIES, unit(3, 1, 28, 6), 3));
		assertEquals(0, end(12, ENDS_TURN, unit(3, 1, 1, 6), 3));
		assertEquals("Liu Bei's escape loses stage 12", 2, end(12, ENDS_TURN, unit(3, 1, 0, 6), 3));
	}
}
