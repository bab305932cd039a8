/*
 * Starts GameMIDlet headless in MicroEmulator and gives tests reflective access to the running
 * game. start must run first: it builds an emulator context whose display component draws nowhere,
 * boots the MIDlet, keeps the MIDlet's class loader and waits for a current displayable. type,
 * get, set and call then reach classes through that loader, so they touch the same statics the
 * running game uses. key, await and screen drive and watch the game through its display.
 */
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs GameMIDlet headless in MicroEmulator, as its launcher does, so the game's
 * classes are loaded (and their resource reads rewritten) by MicroEmulator's class loader. The
 * game is then reached by reflection, keys go in through the display.
 */
public class Emu {
	/**
	 * Key codes as the display's keyPressed and keyReleased take them: fire, the two soft keys and
	 * the four arrows are negative.
	 */
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * The running MIDlet's loader, set by start. A class of the same name loaded by the test's own
	 * loader is a distinct class with its own statics, which the game never sees.
	 */
	static ClassLoader loader;

	static void start() throws Exception {
		final NoUiDisplayComponent display = new NoUiDisplayComponent();
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources are read relative to the current MIDlet's class, so they come through the
			// same loader as the game's code.
			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		// The arguments ask for memory-backed record storage and name GameMIDlet as the MIDlet to
		// launch on a default J2SE device.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "GameMIDlet" })),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The first displayable is set after the MIDlet starts, so without this wait canvas()
		// could still return null.
		await("the canvas", 10000, new Check() {
			public boolean ok() {
				return canvas() != null;
			}
		});
	}

	static Object canvas() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static Class type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/**
	 * getDeclaredField sees only fields declared by that exact class, so the loop climbs the
	 * superclasses. The match is made accessible, which lets private fields be read and written.
	 */
	static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static of GameState2, or a field of the canvas when it is not static there. */
	static Object get(String name) throws Exception {
		// GameState2's statics are tried first. When both classes have a field of that name, the
		// static always wins, and the canvas field is reachable only through get(Object, String).
		try {
			return field(type("GameState2"), name).get(null);
		} catch (NoSuchFieldException e) {
			return field(canvas().getClass(), name).get(canvas());
		}
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(String name, Object value) throws Exception {
		try {
			// Same lookup order as get, so a name present in both places writes the static.
			field(type("GameState2"), name).set(null, value);
		} catch (NoSuchFieldException e) {
			field(canvas().getClass(), name).set(canvas(), value);
		}
	}

	static int num(String name) throws Exception {
		// Accepts any boxed numeric field: a byte field comes back as a Byte and is widened here
		// to int.
		return ((Number) get(name)).intValue();
	}

	/** Calls a method by name and argument count on an object, or statically on a class. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// A method is matched by name and argument count only, so among overloads with the same
		// count the first one found is called. Arguments go through invokeWithArguments
		// conversions, which is why callers pass Byte values for byte parameters.
		Class c = target instanceof Class ? (Class) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// A static method's handle takes the arguments as they are. An instance
					// method's handle is bound to the target first, so the receiver is not passed
					// in args.
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					// Exceptions thrown by the game reach the test unchanged. Other throwables are
					// wrapped because this method declares only Exception.
					try {
						return target instanceof Class ? h.invokeWithArguments(args)
								: h.bindTo(target).invokeWithArguments(args);
					} catch (Exception e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/**
	 * Each 250 ms pause gives the game's own loop time to see the key down before it is released,
	 * and released before the next key.
	 */
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		sleep(250);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		sleep(250);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to the given time for a state; fails the test with the message if it never comes. */
	static void await(String what, long ms, Check check) throws Exception {
		// The check runs before each deadline test, so a state reached by the last poll still
		// passes. An exception from the check ends the wait at once.
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	static void awaitScreen(String what, long ms, final int screen) throws Exception {
		await(what, ms, new Check() {
			public boolean ok() throws Exception {
				return screen() == screen;
			}
		});
	}

	static int screen() throws Exception {
		// The screen number read by awaitScreen, found by calling the canvas's getScreenState
		// reflectively.
		return ((Number) call(canvas(), "getScreenState")).intValue();
	}
}
