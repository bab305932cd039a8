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
		assertEquals("BattleCanvas", Emu.canvas().getClass().getName());
		Emu.await("the title", 10000, new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.screen() == 5;
			}
		});
		Emu.key(Emu.RIGHT_SOFT);
		assertFalse("cancel on the title turns sound off", ((Boolean) Emu.get("hasWon")).booleanValue());
		Emu.await("the main menu", 10000, new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.screen() == 2;
			}
		});
	}
}
