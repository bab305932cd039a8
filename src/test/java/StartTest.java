import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: GameMIDlet starts the canvas and its loop; logos, title, loading bar, main menu. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void logosThenTitleThenMenu() throws Exception {
		// The game's canvas class is BattleCanvas.
		assertEquals("BattleCanvas", Emu.canvas().getClass().getName());
		Emu.awaitScreen("the logos", 10000, 1);
		Emu.awaitScreen("the title", 10000, 5);
		// Right soft key on the title chooses no sound and goes on to the menu.
		Emu.key(Emu.RIGHT_SOFT);
		assertFalse("cancel on the title turns sound off", ((Boolean) Emu.get("soundOn")).booleanValue());
		Emu.awaitScreen("the main menu", 10000, 2);
	}
}
