/*
 * Checks that every shipped text, map, unit and dialog file loads through the game's own readers,
 * called by reflection inside the emulator that start launches once. The first test sends forty
 * text paths to MapLoader.readTextLines. It then loads each of thirteen stages in turn, matching
 * the loaded tile grid against the raw file bytes and checking that stage's unit data and dialog
 * script. The second test writes a UTF-16BE file that the game's class loader can find, to pin
 * down how readTextLines splits lines.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.microemu.app.classloader.MIDletClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every shipped text and data file, read through the game's own readers inside the running
 * MIDlet (MicroEmulator's class loader serves the resources): readTextLines, the dialog reader,
 * loadMap and loadLevel.
 */
public class ResourcesTest {
	/**
	 * The game's canvas, cached once the title screen shows; num and both tests read and call
	 * through it.
	 */
	static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		Emu.awaitScreen("the title", 10000, 5);
		canvas = Emu.canvas();
	}

	static String[] lines(String path) throws Exception {
		return (String[]) Emu.call(Emu.type("MapLoader"), "readTextLines", path);
	}

	static int num(String field) throws Exception {
		return ((Number) Emu.get(canvas, field)).intValue();
	}

	@Test
	public void everyShippedFileReadsThroughTheGamesReaders() throws Exception {
		// Two fixed files, then 0.txt to 23.txt and gut0.txt to gut13.txt: forty paths, so the gut
		// files start at index 26.
		String[] texts = new String[2 + 24 + 14];
		texts[0] = "/help.txt";
		texts[1] = "/about.txt";
		for (int i = 0; i < 24; i++) {
			texts[2 + i] = "/" + i + ".txt";
		}
		for (int i = 0; i < 14; i++) {
			texts[26 + i] = "/gut" + i + ".txt";
		}
		for (String path : texts) {
			String[] read = lines(path);
			assertTrue(path, read != null && read.length > 0);
			for (String line : read) {
				// readTextLines sizes its array from the count in the file, so a null entry means
				// the file held fewer lines than it declared.
				assertNotNull(path + " has as many lines as its count", line);
			}
		}
		// as a new game and then each "next mission" does: MapLoader.run mode 3
		Emu.call(canvas, "initNewGame");
		Object loader = Emu.get(canvas, "menuHandler");
		for (int stage = 0; stage <= 12; stage++) {
			Emu.set("mapStage", stage);
			Emu.call(loader, "releaseMap");
			Emu.call(loader, "loadMap");
			byte[] setup = (byte[]) Emu.call(Emu.type("GameState2"), "getStageSetup");
			byte[] file = read("/map" + stage + ".dat");
			// Setup byte 1 is the width and byte 2 the height, so a 10 by 8 map must be exactly 80
			// bytes.
			assertEquals("map" + stage + ".dat is width x height tiles", setup[1] * setup[2], file.length);
			byte[][] grid = (byte[][]) Emu.get("tileMap");
			Object[] tiles = (Object[]) Emu.get(canvas, "tileImages");
			for (int i = 0; i < file.length; i++) {
				// Tiles are stored row by row: with width 10, byte 23 is row 2, column 3.
				assertEquals("map" + stage + " tile " + i, file[i], grid[i / setup[1]][i % setup[1]]);
				assertNotNull("map" + stage + " tile image", tiles[file[i]]);
			}
			// Cleared first, so a true value afterwards shows that loadLevel reached the point
			// where it sets the flag, the end of the unit file.
			Emu.field(canvas.getClass(), "playerTurn").setBoolean(canvas, false);
			Emu.call(canvas, "loadLevel");
			assertTrue("unitdata" + stage + ".dat read to its end", ((Boolean) Emu.get(canvas, "playerTurn")).booleanValue());
			assertEquals(read("/unitdata" + stage + ".dat")[0], Emu.num("unitCount"));
			Object leader = ((Object[]) Emu.get("unitSlots"))[Emu.num("leaderSlot")];
			assertEquals("the leader stands in stage " + stage, 0, ((Number) Emu.get(leader, "characterId")).intValue());
			Emu.call(canvas, "openDialog", 2, 8, "/dialog" + stage + ".txt");
			int battles = 0;
			// The 100-page cap stops a script with no end. textMode 3 marks the closing '#' and 2
			// an '@' battle cue, and readDialogText returning true marks a page with a speaker.
			for (int page = 0; page < 100 && num("textMode") != 3; page++) {
				if (((Boolean) Emu.call(canvas, "readDialogText")).booleanValue()) {
					assertTrue("dialog" + stage + " speaker", num("speakerId") >= 0 && num("speakerId") < 82);
				}
				battles += num("textMode") == 2 ? 1 : 0;
			}
			assertEquals("dialog" + stage + " ends in '#'", 3, num("textMode"));
			assertEquals("dialog" + stage + " has one '@'", 1, battles);
		}
	}

	@Test
	public void readTextLinesFormatAndHashEnd() throws Exception {
		// first char skipped, two-digit count, CR LF, lines ending in CR and one more char;
		// '#' ends the file early and leaves the rest null
		write("\uFEFF04\r\nab\r\n\r\nc#d\r\nx\r\n");
		assertArrayEquals(new String[] { "ab", "", "c", null }, lines("/rt_hash.txt"));
		// Count three but only one line is written; the test expects an empty second line where
		// the stream ends, and null after it.
		write("\uFEFF03\r\nab\r\n");
		assertArrayEquals("the end of file leaves the lines not reached null", new String[] { "ab", "", null },
				lines("/rt_hash.txt"));
	}

	static byte[] read(String path) throws Exception {
		// Read through the test's own class path, apart from the game's readers, to give the
		// reference bytes.
		InputStream in = ResourcesTest.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	static File dir;

	/** A text file where the game's class loader finds it. */
	static void write(String text) throws Exception {
		if (dir == null) {
			// Created once per run and added to the MIDlet class loader, so later calls only
			// overwrite rt_hash.txt.
			dir = Files.createTempDirectory("rt").toFile();
			((MIDletClassLoader) Emu.loader).addURL(dir.toURI().toURL());
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "rt_hash.txt"));
		// UTF-16BE gives two bytes per char.
		out.write(text.getBytes("UTF-16BE"));
		out.close();
	}
}
