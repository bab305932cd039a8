/*
 * Abstract full-screen Canvas base shared by the game's screens. It fixes a 176x220 screen size
 * and names the negative key codes for the arrows, fire, cancel and the two soft keys, plus a few
 * flag, option and character constants.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Canvas 基本介面
 */
public abstract class BaseCanvas extends Canvas {
	/** true的值 */
	public static final boolean FLAG_TRUE = true;

	/** false的值 */
	public static final boolean FLAG_FALSE = false;

	/** 新的值 */
	public static final boolean FLAG_NEW = false;

	/** 螢幕高度 */
	public static final int SCREEN_HEIGHT = 220;

	/** 螢幕寬度 */
	public static final int SCREEN_WIDTH = 176;

	/** 數字0的字元 */
	public static final byte CHAR_ZERO = 48;

	/** 數字2的選項 */
	public static final byte OPTION_TWO = 2;

	/** 取消鍵 */
	public static final byte KEY_CANCEL = -11;

	/** UP 鍵 */
	public static final byte KEY_UP = -1;

	/** DOWN鍵 */
	public static final byte KEY_DOWN = -2;

	/** LEFT鍵 */
	public static final byte KEY_LEFT = -3;

	/** RIGHT鍵 */
	public static final byte KEY_RIGHT = -4;

	/** FIRE鍵 */
	public static final byte KEY_FIRE = -5;

	/** softKey */
	public static final byte KEY_SOFT_LEFT = -6;

	/** softKey */
	public static final byte KEY_SOFT_RIGHT = -7;

	/**
	 * 建構式
	 */
	public BaseCanvas() {
		super();
		// Full-screen mode is switched on at construction, so every subclass draws over the whole
		// display, soft-key area included, from its first paint.
		this.setFullScreenMode(true);
	}
}
