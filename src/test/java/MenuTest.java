/*
 * Tests the main menu and the pages it opens on the canvas that GameMIDlet creates. Class setup
 * reaches the menu once through real key presses. It then stops the game thread and paints frames
 * into an off-screen image, so press, hold and frame step the canvas's logic under the test's
 * control. The tests share that one canvas with no reset between them. open asserts the main menu
 * before moving its pointer, so a test must leave currentMode at 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2-5: the main menu and its pages (help, about, sound, mission list), on the BattleCanvas
 * that GameMIDlet created. Once the menu is reached, the game loop is stopped and the test paints
 * the frames itself, so each key press is seen by exactly one frame.
 */
public class MenuTest {
	/**
	 * Held as a plain Object because its class comes from the emulator's loader, so every member
	 * is reached by reflection.
	 */
	static Object canvas;
	static Image screen;
	static Graphics g;

	@BeforeClass
	public static void toMenu() throws Exception {
		// Screen 5 is the title and screen 2 the main menu. After stopThread, the 500 ms pause
		// lets any frame the loop was drawing finish before the test paints its own.
		Emu.start();
		Emu.awaitScreen("the title", 10000, 5);
		Emu.key(Emu.FIRE);
		Emu.awaitScreen("the main menu", 10000, 2);
		canvas = Emu.canvas();
		Emu.call(canvas, "stopThread");
		Emu.sleep(500);
		// A 176 by 220 off-screen target. job2 reads pixels back from it.
		screen = Image.createImage(176, 220);
		g = screen.getGraphics();
	}

	static void frame() throws Exception {
		Emu.call(canvas, "paint", g);
	}

	/**
	 * One frame is painted with the key down and one after release. Logic that reads edge presses
	 * therefore sees each press exactly once.
	 */
	static void press(int code) throws Exception {
		Emu.call(canvas, "keyPressed", code);
		frame();
		Emu.call(canvas, "keyReleased", code);
		frame();
	}

	/**
	 * Keeps the key down for the given number of frames, for logic that repeats while held.
	 * Scrolling moves 5 pixels a frame, so 60 frames allow up to 300 pixels.
	 */
	static void hold(int code, int frames) throws Exception {
		Emu.call(canvas, "keyPressed", code);
		for (int i = 0; i < frames; i++) {
			frame();
		}
		Emu.call(canvas, "keyReleased", code);
		frame();
	}

	static int num(String field) throws Exception {
		Object v = Emu.get(canvas, field);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	/** Moves the menu pointer right to the entry and confirms it. */
	static void open(int entry) throws Exception {
		// At most 7 RIGHT presses are enough from any start, because the cursor wraps over entries
		// 1 to 7. If the entry is never reached, FIRE is still pressed and the caller's mode
		// assertion fails.
		assertEquals("on the main menu", 0, num("currentMode"));
		for (int i = 0; i < 7 && num("menuCursor") != entry; i++) {
			press(Emu.RIGHT);
		}
		press(Emu.FIRE);
	}

	/** Lets the page's frame open (keys are read only then). */
	static void cancelable() throws Exception {
		// Paints up to 10 frames until introDone turns 1; the page ignores keys before that.
		for (int i = 0; i < 10 && num("introDone") == 0; i++) {
			frame();
		}
	}

	static void cancel() throws Exception {
		cancelable();
		press(Emu.RIGHT_SOFT);
	}

	static boolean call(String method, Object arg) throws Exception {
		return ((Boolean) Emu.call(canvas, method, arg)).booleanValue();
	}

	@Test
	public void keyMasksAndTheirConsumers() throws Exception {
		// confirmKey and cancelKey are key sets handed to consumeKey. FIRE sets bit 14 in both the
		// held and the pressed masks.
		byte[] confirm = (byte[]) Emu.get(canvas, "confirmKey");
		byte[] back = (byte[]) Emu.get(canvas, "cancelKey");
		Emu.call(canvas, "clearKeys");
		Emu.call(canvas, "keyPressed", Emu.FIRE);
		assertEquals(1 << 14, num("heldKeys"));
		assertEquals(1 << 14, num("pressedKeys"));
		assertFalse(call("consumeKey", back));
		assertTrue(call("consumeKey", confirm));
		assertFalse("consumeKey fires once", call("consumeKey", confirm));
		assertEquals(0, num("pressedKeys"));
		Emu.call(canvas, "keyPressed", Emu.LEFT_SOFT);
		assertTrue("left soft confirms", call("consumeKey", confirm));
		Emu.call(canvas, "keyPressed", Emu.RIGHT_SOFT);
		assertTrue("right soft cancels", call("consumeKey", back));
		Emu.call(canvas, "clearKeys");
		// 56 is the character code of the digit 8. It sets its own bit 8 and DOWN's bit 13.
		Emu.call(canvas, "keyPressed", 56);
		assertEquals("digit 8 also sets DOWN", (1 << 8) | (1 << 13), num("heldKeys"));
		assertTrue(call("isKeyDown", (byte) 13));
		assertTrue("isKeyDown repeats while held", call("isKeyDown", (byte) 13));
		Emu.call(canvas, "keyReleased", 56);
		assertEquals(0, num("pressedKeys"));
		assertFalse(call("isKeyDown", (byte) 13));
		Emu.call(canvas, "keyPressed", Emu.UP);
		assertTrue(call("isKeyPressed", (byte) 11));
		assertFalse("isKeyPressed does not repeat", call("isKeyPressed", (byte) 11));
		Emu.call(canvas, "keyReleased", Emu.UP);
		Emu.call(canvas, "keyPressed", Emu.LEFT);
		Emu.call(canvas, "keyReleased", Emu.LEFT);
		// The pressed bit survives the release until something reads it, so a tap shorter than a
		// frame is not lost.
		assertTrue("a tap released before the frame still counts", call("isKeyPressed", (byte) 10));
		Emu.call(canvas, "clearKeys");
	}

	@Test
	public void job2EachMenuEntryOpensItsPage() throws Exception {
		// entries 2..6: load, sound, missions, help, about (1 starts a new game, 7 quits)
		int[] pages = { 4, 2, 5, 1, 3 };
		// Each entry from 2 to 6 is opened and cancelled in turn. Cancel must leave the pointer on
		// the entry, so the loop ends with menuCursor at 6.
		for (int entry = 2; entry <= 6; entry++) {
			open(entry);
			assertEquals("entry " + entry, pages[entry - 2], num("currentMode"));
			cancel();
			assertEquals("cancel returns to the menu", 0, num("currentMode"));
			assertEquals(entry, num("menuCursor"));
		}
		frame();
		int[] px = new int[2];
		// Two pixels on one column, 50 rows apart. Equal colours would mean nothing is drawn
		// beside the entry.
		screen.getRGB(px, 0, 1, 43, 150, 1, 1);
		screen.getRGB(px, 1, 1, 43, 200, 1, 1);
		assertTrue("the pointer shows beside the entry's word", px[0] != px[1]);
	}

	@Test
	public void menuCursorWrapsAndStepsOncePerPress() throws Exception {
		// menuCursor is a byte field, so setByte is used. Two frames with LEFT held check that the
		// wrap from 1 to 7 happens once, not once per frame.
		Emu.field(canvas.getClass(), "menuCursor").setByte(canvas, (byte) 1);
		Emu.call(canvas, "keyPressed", Emu.LEFT);
		frame();
		frame();
		Emu.call(canvas, "keyReleased", Emu.LEFT);
		assertEquals("left from the first entry wraps to quit, once while held", 7, num("menuCursor"));
		press(Emu.RIGHT);
		assertEquals(1, num("menuCursor"));
	}

	@Test
	public void job3HelpAndAboutScrollTheirLinesAndReturn() throws Exception {
		open(5);
		String[] help = (String[]) Emu.get(canvas, "textLinesD");
		assertEquals(10, help.length);
		assertEquals("\u041f\u043e\u043c\u043e\u0449\u044c", help[0]);
		for (int i = 0; i < 5; i++) {
			frame();
		}
		assertTrue("the scroll frame is open", num("introDone") == 1);
		// Lines are 18 pixels high, so the largest offset is the total text height minus the box
		// height in layoutRects[3]. Holding past that checks the clamp at both ends.
		hold(Emu.DOWN, 60);
		int box = ((int[]) Emu.get(canvas, "layoutRects"))[3];
		assertEquals("stops at the end", help.length * 18 - box, num("scrollOffset"));
		hold(Emu.UP, 60);
		assertEquals("stops at the top", 0, num("scrollOffset"));
		cancel();
		open(6);
		String[] about = (String[]) Emu.get(canvas, "textLinesA");
		assertEquals(7, about.length);
		assertEquals("\u041e\u0431 \u0438\u0433\u0440\u0435", about[0]);
		cancel();
		assertEquals(0, num("currentMode"));
	}

	@Test
	public void drawTextBoxScrollClamp() throws Exception {
		// layoutRects[3], the box height, is 100 here. The seven 18-pixel lines take 126 pixels,
		// so the clamp is 26. Ten more frames at 5 pixels would reach 55 without it.
		Emu.field(canvas.getClass(), "layoutRects").set(canvas, new int[] { 10, 10, 100, 100 });
		Emu.field(canvas.getClass(), "scrollOffset").setInt(canvas, 0);
		String[] lines = { "a", "b", "c", "d", "e", "f", "g" };
		Emu.call(canvas, "keyPressed", Emu.DOWN);
		Emu.call(canvas, "drawTextBox", g, lines, 18, 80, true);
		assertEquals("5 pixels a frame", 5, num("scrollOffset"));
		for (int i = 0; i < 10; i++) {
			Emu.call(canvas, "drawTextBox", g, lines, 18, 80, true);
		}
		assertEquals(7 * 18 - 100, num("scrollOffset"));
		// One 18-pixel line is shorter than the 100-pixel box, so the clamp gives 0.
		Emu.call(canvas, "drawTextBox", g, new String[] { "a" }, 18, 80, true);
		assertEquals("text shorter than the box does not scroll", 0, num("scrollOffset"));
		// DOWN is still held here. With the last argument false the offset stays at the 0 the
		// previous call left.
		Emu.call(canvas, "drawTextBox", g, lines, 18, 80, false);
		assertEquals("no scrolling while the frame opens", 0, num("scrollOffset"));
		Emu.call(canvas, "keyReleased", Emu.DOWN);
		Emu.call(canvas, "clearKeys");
	}

	@Test
	public void job4SoundSettingIsStoredAndDrivesTheMenuMusic() throws Exception {
		// Entry 3 is the sound page, mode 2. RIGHT turns sound off and LEFT turns it on. Leaving
		// with the right soft key applies the setting to the menu music object.
		open(3);
		assertEquals(2, num("currentMode"));
		press(Emu.RIGHT);
		assertFalse(((Boolean) Emu.get("soundOn")).booleanValue());
		press(Emu.RIGHT_SOFT);
		assertEquals(0, num("currentMode"));
		Object music = Emu.get(canvas, "stateCurrent");
		assertSame(Emu.get(canvas, "stateMenu"), music);
		assertFalse("off stops the menu music", ((Boolean) Emu.get(music, "playing")).booleanValue());
		open(3);
		press(Emu.LEFT);
		assertTrue(((Boolean) Emu.get("soundOn")).booleanValue());
		press(Emu.RIGHT_SOFT);
		assertTrue("on starts it", ((Boolean) Emu.get(music, "playing")).booleanValue());
	}

	@Test
	public void job5MissionListScrollsAndShowsTheChapterText() throws Exception {
		open(4);
		assertEquals(5, num("currentMode"));
		String[] names = (String[]) Emu.get("missionNames");
		assertEquals(24, names.length);
		cancelable();
		// Six rows show at once, cursor 0 to 5. Five presses move the cursor to 5 and the next two
		// scroll stepCounter to 2.
		for (int i = 0; i < 7; i++) {
			press(Emu.DOWN);
		}
		assertEquals("the cursor stops at the last visible row", 5, Emu.num("menuCursor"));
		assertEquals("and the list scrolls", 2, Emu.num("stepCounter"));
		// 24 names with 6 visible rows stop the scroll at 24 - 6 = 18, however many presses
		// follow.
		for (int i = 0; i < 20; i++) {
			press(Emu.DOWN);
		}
		assertEquals("the list stops at its end", 18, Emu.num("stepCounter"));
		// The selected mission is row 5 plus scroll 18, index 23. Its chapter text is read from
		// /23.txt, and its second line repeats names[23].
		press(Emu.FIRE);
		assertEquals(1, Emu.num("subState"));
		String[] text = (String[]) Emu.get(canvas, "textLinesB");
		assertEquals("/23.txt is read", "\u0413\u043b\u0430\u0432\u0430 24 \u0438\u0437 24", text[0]);
		assertEquals(names[23], text[1]);
		cancel();
		assertEquals("cancel returns to the list", 0, Emu.num("subState"));
		assertEquals(5, num("currentMode"));
		cancelable();
		// Of the 30 presses, 5 bring the cursor back to 0 and 18 scroll the list to the top. The
		// rest change nothing.
		for (int i = 0; i < 30; i++) {
			press(Emu.UP);
		}
		assertEquals(0, Emu.num("menuCursor") + Emu.num("stepCounter"));
		cancel();
		assertEquals("then to the menu", 0, num("currentMode"));
	}
}
