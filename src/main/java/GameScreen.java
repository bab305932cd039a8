/*
 * Base canvas for a turn-based tactics game built on the MIDP lcdui classes. It runs the render
 * thread, tracks key state, paints the front-end screens (logos, title, main menu and its
 * sub-menus) and reads and writes the save records. run() repaints at a fixed rate. The key
 * callbacks fill two bit masks, which the paint methods read through consumeKey, isKeyPressed and
 * isKeyDown. Screen changes go through changeScreen, setScreenState and changeMode, which reset
 * the shared per-screen fields (cursors, fadeStep, introDone, Engine.subState) that each paint
 * method then advances frame by frame. Each write method has a read method that must keep the same
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends BaseCanvas implements Runnable {
	/**
	 * Values of Unit.side: writeUnit stores extra stats only for 0, and writeUnits stores a full
	 * record only for 1.
	 */
	public static final byte SIDE_PLAYER = 0;
	public static final byte SIDE_ENEMY = 1;
	public static final byte SIDE_ALLY = 2;
	/**
	 * battleMode values handled by changeMode while screenState is 3; 9 is also the mode
	 * hideNotify switches to.
	 */
	public static final byte GAME_PLAYER_TURN = 10;
	public static final byte GAME_ATTACK_RESULT = 8;
	public static final byte GAME_ENEMY_TURN = 1;
	public static final byte GAME_IDLE = 0;
	public static final byte GAME_DEFEAT = 12;
	public static final byte GAME_SELECT = 2;
	public static final byte GAME_BATTLE = 5;
	public static final byte GAME_PAUSE = 9;
	public static final byte GAME_SAVE = 13;
	public static final byte GAME_TURN_END = 7;
	public static final byte GAME_MOVE = 3;
	public static final byte GAME_INFO = 6;
	public static final byte GAME_VICTORY = 11;
	public static final byte GAME_ACTION = 4;
	/**
	 * screenState values; setScreenState and changeMode branch on 2, 3 and 4.
	 */
	public static final byte SCREEN_GAME = 3;
	public static final byte SCREEN_LOGO = 0;
	public static final byte SCREEN_LOADING = 1;
	public static final byte SCREEN_MENU = 2;
	public static final byte SCREEN_TITLE = 5;
	public static final byte SCREEN_STORY = 4;
	public final byte[] slotsWhenFalse;
	public final byte[] slotsWhenTrue;
	/**
	 * cancelKey and confirmKey hold bit positions, not key codes, and are tested through
	 * consumeKey. They are final, so the constructor's switch must assign them in every branch,
	 * the default included.
	 */
	public final byte[] cancelKey;
	public final byte[] confirmKey;
	/**
	 * Bit positions inside pressedKeys and heldKeys as keyPressed sets them: digits 0 to 9 use
	 * bits 0 to 9, and the directions, fire, star, pound, soft keys and clear use bits 10 to 19.
	 */
	public static final byte KEY_BIT_DOWN = 13;
	public static final byte KEY_BIT_FIRE = 14;
	public static final byte KEY_BIT_LEFT = 10;
	public static final byte KEY_BIT_NUM0 = 0;
	public static final byte KEY_BIT_NUM1 = 1;
	public static final byte KEY_BIT_NUM2 = 2;
	public static final byte KEY_BIT_NUM3 = 3;
	public static final byte KEY_BIT_NUM4 = 4;
	public static final byte KEY_BIT_NUM5 = 5;
	public static final byte KEY_BIT_NUM6 = 6;
	public static final byte KEY_BIT_NUM7 = 7;
	public static final byte KEY_BIT_NUM8 = 8;
	public static final byte KEY_BIT_NUM9 = 9;
	public static final byte KEY_BIT_POUND = 16;
	public static final byte KEY_BIT_CLEAR = 19;
	public static final byte KEY_BIT_RIGHT = 12;
	public static final byte KEY_BIT_SOFT_LEFT = 17;
	public static final byte KEY_BIT_SOFT_RIGHT = 18;
	public static final byte KEY_BIT_STAR = 15;
	public static final byte KEY_BIT_UP = 11;
	/**
	 * currentMode values dispatched by paintMenu and chosen by selectMainMenuItem through
	 * changeMode.
	 */
	public static final byte MENU_ABOUT = 3;
	public static final byte MENU_MISSIONS = 5;
	public static final byte MENU_HELP = 1;
	public static final byte MENU_LOAD = 4;
	public static final byte MENU_MAIN = 0;
	public static final byte MENU_SOUND = 2;
	/**
	 * Text area as x, y, width, height. drawScrollFrame sets it from the frame's current width,
	 * callers may shrink it, and drawTextBox clips and fills to it.
	 */
	int[] layoutRects;
	/**
	 * campScreen values handled by changeMode while screenState is 4.
	 */
	public static final byte STORY_DEPLOY = 3;
	public static final byte STORY_MAP_VIEW = 5;
	public static final byte STORY_START = 0;
	public static final byte STORY_RESULT = 6;
	public static final byte STORY_BRIEFING = 2;
	public static final byte STORY_CUTSCENE = 4;
	public static final byte STORY_TEXT = 1;
	/**
	 * Same value that lastSelect and every Engine.unitMap cell are reset to.
	 */
	public static final byte NO_SELECTION = -1;
	/**
	 * Snapshot of the 22 item counts, taken by saveItemCounts and put back by restoreItemCounts;
	 * the battle save stores it next to the live counts.
	 */
	public byte[] statusSlots;
	/**
	 * Snapshot of each ally's upgradeable flag, indexed like Engine.allyUnits; its 50 entries
	 * match that array's size.
	 */
	public boolean[] flagTable;
	public Font uiFont;
	char[] textBuffer;
	byte textRows;
	byte textColumnLimit;
	byte textLineLimit;
	byte textCols;
	byte textLength;
	/**
	 * Current top-level screen, one of the SCREEN_ values, or -1 until the first setScreenState.
	 */
	protected byte screenState;
	byte dialogState;
	DataInputStream textReader;
	byte textMode;
	public SpriteSheet spriteCursorA;
	public SpriteSheet spriteCursorB;
	public SpriteSheet spriteFrameLeft;
	public SpriteSheet spriteFrameRight;
	public SpriteSheet[] spriteList;
	public SpriteSheet loadingSprite;
	public SpriteSheet statusSprite;
	public SpriteSheet menuSprite;
	SpriteSheet panelSprite;
	public SpriteSheet campIcons;
	public SpriteSheet iconSprite;
	public SpriteSheet effectSprite;
	public SpriteSheet cursorSprite;
	public SpriteSheet[][][] spriteGrid;
	public SpriteSheet[] spriteRow;
	byte systemMenuCursor;
	byte lastSelect;
	public byte battleMode;
	/**
	 * Identity of the live render thread. run() loops only while this equals the running thread,
	 * so clearing or replacing it stops the loop; volatile makes the change visible across
	 * threads.
	 */
	private volatile Thread gameThread;
	public boolean mapBufferValid;
	public boolean introDone;
	public boolean continueFlag;
	public boolean resourcesReady;
	public boolean animFlag;
	/**
	 * Three persisted flags: mission saves 0 and 1 and the in-battle save 2, kept in the savestate
	 * record by saveSlotState.
	 */
	public boolean[] saveSlotsUsed;
	public boolean fadeFlag;
	public Image attackOverlay;
	public Image backgroundImage;
	public Image menuBackImage;
	public Image frameImage;
	public Image panelImage;
	public Image iconImage;
	public Image[] logoImages;
	public Image[] tileImages;
	public Image bannerImage;
	public Image moveOverlay;
	public Image titleImage;
	public Image tileImageA;
	public Image tileImageB;
	Image[] portraits;
	public Image cursorImage;
	public Image screenBuffer;
	public Image markOverlay;
	public boolean attacking;
	boolean deployEnabled;
	public boolean playerTurn;
	public boolean itemUsed;
	/**
	 * Bit mask of keys physically down right now, set by keyPressed and cleared by keyReleased.
	 */
	int pressedKeys;
	/**
	 * Bit mask of presses not yet handled. Each keyPressed copies all of pressedKeys into it, and
	 * the query methods clear bits as they use them, so a press released before the next frame is
	 * still seen once.
	 */
	int heldKeys;
	MapLoader menuHandler;
	public byte prevWorldMode;
	protected byte prevScreenState;
	public byte prevStage;
	public byte prevMode;
	/**
	 * Selected main-menu item, 1 to 7, which is also the sprite frame paintMainMenu draws.
	 */
	protected byte menuCursor;
	public byte currentMode;
	public GameMIDlet midlet = null;
	byte textEnd;
	public int scrollOffset;
	public byte fadeStep;
	public byte iconAnim;
	public byte campCursor;
	byte[] popupOptions;
	public byte campScreen;
	byte speakerId;
	public Font smallFont;
	Sound stateMenu;
	Sound stateCurrent;
	Sound attackSound;
	Sound healSound;
	Sound stateLoad;
	Sound levelUpSound;
	Sound magicSound;
	Sound stateEnding;
	public String[] textLinesA;
	public String[] textLinesB;
	public String[] storyLines;
	public String[] textLinesD;
	char pendingChar;
	/**
	 * Target screen and its argument, recorded by changeScreen before menuHandler.startLoad.
	 */
	protected byte savedStage;
	public byte savedIndex;
	/**
	 * Milliseconds left in the current frame; frameDelta holds how long the last repaint took.
	 * Both are set by run().
	 */
	long lastFrameTime;
	byte tickCounter;
	long frameDelta;
	byte actionCursor;
	public byte savedListCursor;
	public byte savedListPage;
	// Every method returns early unless its seed matches the integrity table.
	public static int KEY_SEED_8 = 37524;
	public static int KEY_SEED_9 = 39097;
	public static int KEY_SEED_10 = 28436;
	public static int KEY_SEED_11 = 8849;
	public static int KEY_SEED_12 = 55526;
	public static int KEY_SEED_13 = 19436;

	/**
	 * Gives every field its starting value, reads the save-slot flags, loads the logo and title
	 * art, sets the layout edges in Engine and picks the key layout.
	 */
	public GameScreen(GameMIDlet midlet) {

		this.screenState = -1;
		this.prevScreenState = -1;
		this.savedStage = -1;
		this.saveSlotsUsed = null;

		this.dialogState = 0;
		this.pressedKeys = 0;
		this.heldKeys = 0;
		this.logoImages = null;
		this.bannerImage = null;
		this.menuSprite = null;
		this.statusSprite = null;
		this.menuCursor = 1;
		this.animFlag = false;
		this.backgroundImage = null;
		this.fadeFlag = false;
		this.menuHandler = null;
		this.resourcesReady = false;
		this.titleImage = null;
		this.loadingSprite = null;
		this.panelSprite = null;
		this.tileImageB = null;
		this.tileImageA = null;
		this.fadeStep = 0;
		this.layoutRects = new int[4];
		this.spriteFrameRight = null;
		this.spriteFrameLeft = null;
		this.introDone = false;
		this.textLinesD = null;
		this.textLinesA = null;
		this.textLinesB = null;
		this.scrollOffset = 0;
		this.spriteCursorB = null;
		this.spriteCursorA = null;
		this.spriteGrid = new SpriteSheet[2][11][3];
		this.spriteRow = new SpriteSheet[11];
		this.spriteList = new SpriteSheet[6];
		this.moveOverlay = null;
		this.attackOverlay = null;
		this.markOverlay = null;
		this.cursorSprite = null;
		this.menuBackImage = null;
		this.campIcons = null;
		this.effectSprite = null;
		this.iconSprite = null;
		this.screenBuffer = null;
		this.iconImage = null;
		this.panelImage = null;
		this.cursorImage = null;
		this.frameImage = null;
		this.storyLines = null;
		this.lastSelect = -1;
		this.systemMenuCursor = 0;
		this.actionCursor = 0;
		this.mapBufferValid = false;
		this.playerTurn = true;
		this.attacking = false;
		this.itemUsed = false;
		this.statusSlots = new byte[22];
		this.flagTable = new boolean[50];
		this.continueFlag = false;
		this.deployEnabled = false;
		this.campCursor = 0;
		this.iconAnim = -1;
		this.savedListPage = 0;
		this.savedListCursor = 0;
		this.popupOptions = null;
		this.textReader = null;
		this.portraits = null;
		this.tickCounter = 0;
		this.textEnd = 0;
		this.textLength = 0;
		this.textMode = 0;
		this.speakerId = 0;
		this.textCols = 0;
		this.textRows = 0;
		this.textColumnLimit = 15;
		this.textLineLimit = 17;
		this.textBuffer = null;
		this.attackSound = null;
		this.magicSound = null;
		this.healSound = null;
		this.levelUpSound = null;
		this.stateEnding = null;
		this.stateLoad = null;
		this.stateMenu = null;
		this.stateCurrent = null;
		this.lastFrameTime = 0;
		this.midlet = midlet;
		// Allocated before loadSaveState, which writes straight into this array.
		this.saveSlotsUsed = new boolean[3];
		loadSaveState();
		Engine.panelY = 172;
		Engine.scrollLeftEdge = 40;
		Engine.scrollRightEdge = 112;
		Engine.scrollTopEdge = 40;
		// Engine.scrollBottomEdge is derived from the width: 172 - 40 - 24 = 108.
		Engine.scrollBottomEdge = Engine.panelY - 40 - 24;
		// Face 0 and style 0 select the plain system font; in the MIDP Font constants, size 8 is
		// small and size 16 is medium.
		this.smallFont = Font.getFont(0, 0, 8);
		this.uiFont = Font.getFont(0, 0, 16);
		this.logoImages = new Image[3];
		// Loads /logo_0.png to /logo_2.png, which paintLogo shows in turn.
		for (int i = 0; i < this.logoImages.length; i++) {
			this.logoImages[i] = Engine.loadImage(new StringBuffer().append("/logo_")
					.append(i).append(".png").toString());
		}
		this.titleImage = Engine.loadImage("/name_title.png");
		this.loadingSprite = new SpriteSheet("/loading_item.png", 2, 0, 24,
				false);
		Engine.soundOn = true;
		Engine.frameCounter = 0;
		// The switch is on the constant 2, so only its first case runs: confirm on 5, the left
		// soft key or fire, and cancel on the right soft key or clear.
		switch (2) {
		case 2:
			this.confirmKey = new byte[] { 5, 17, 14 };
			this.cancelKey = new byte[] { 18, 19 };
			this.slotsWhenFalse = new byte[] { 17 };
			this.slotsWhenTrue = new byte[] { 18, 19 };
			break;
		case 3:
			this.confirmKey = new byte[] { 5, 18, 14 };
			this.cancelKey = new byte[] { 17 };
			this.slotsWhenFalse = new byte[] { 17 };
			this.slotsWhenTrue = new byte[] { 18 };
			break;
		case 4:
			this.confirmKey = new byte[] { 5, 18, 14 };
			this.cancelKey = new byte[] { 17 };
			this.slotsWhenFalse = new byte[] { 18 };
			this.slotsWhenTrue = new byte[] { 17 };
			break;
		case 0:
		case 1:
		case 5:
		case 7:
			this.confirmKey = new byte[] { 5, 17, 14 };
			this.cancelKey = new byte[] { 18 };
			this.slotsWhenFalse = new byte[] { 18 };
			this.slotsWhenTrue = new byte[] { 17 };
			break;
		default:
			this.confirmKey = null;
			this.cancelKey = null;
			this.slotsWhenFalse = null;
			this.slotsWhenTrue = null;
			break;
		}
	}

	/**
	 * Copies each live item count into statusSlots; Engine.items must have no more than 22
	 * entries.
	 */
	public void saveItemCounts() {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		for (int i = 0; i < Engine.items.length; i++) {
			statusSlots[i] = Engine.items[i].count;
		}
	}

	/**
	 * Records each ally's upgradeable flag in flagTable, for restoreUnitFlags to put back.
	 */
	public void saveUnitFlags() {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		for (byte i = 0; i < Engine.allyCount; i++) {
			flagTable[i] = Engine.allyUnits[i].upgradeable;
		}
	}

	/**
	 * Each call starts a new thread and stores it as gameThread, so any earlier thread finds
	 * itself replaced and leaves its run loop.
	 */
	public synchronized void startThread() {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clears battle state for the loaded map. Engine.mapHeight and mapWidth must already describe
	 * that map, since unitMap is rebuilt from them, indexed row first, with -1 in every cell.
	 */
	public void resetMap() {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		deployEnabled = false;
		Engine.unitMap = new byte[Engine.mapHeight][Engine.mapWidth];
		for (int x = 0; x < Engine.mapHeight; x++) {
			for (int y = 0; y < Engine.mapWidth; y++) {
				Engine.unitMap[x][y] = -1;
			}
		}
		// Every ally is healed to full; loadGame later overwrites this with the saved hp.
		for (byte i = 0; i < Engine.allyCount; i++) {
			Engine.allyUnits[i].hp = Engine.allyUnits[i].maxHp;
		}
		Engine.unitSlots = new Unit[50];
		Engine.turn = 0;
	}

	/**
	 * Starting state for a new campaign: stage 0, an empty roster, 22 fresh items with the counts
	 * set below, 3000 money and the first recruit list.
	 */
	public void initNewGame() {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		Engine.mapStage = 0;
		Engine.allyUnits = new Unit[50];
		Engine.allyCount = 0;
		Engine.items = new ItemData[22];
		for (int i = 0; i < Engine.items.length; i++) {
			Engine.items[i] = new ItemData(i);
		}
		Engine.items[0].count = 97;
		Engine.items[1].count = 3;
		Engine.items[2].count = 2;
		Engine.items[3].count = 2;
		Engine.items[4].count = 99;
		Engine.money = 3000;
		Engine.recruitTypes = new byte[] { 35, 41, 55, 61, 69, 80 };
	}

	/**
	 * While introDone is false, each frame draws the background, the title and one step of the
	 * opening frame. drawScrollFrame returns true on the frame after its last step, and only then
	 * is the heading drawn. Once introDone holds, drawScrollFrame is no longer called, so the last
	 * adjusted layoutRects stays in use and cancel returns to the main menu.
	 */
	public void paintAbout(Graphics graphics) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		if (!introDone) {
			drawBackground(graphics);
			graphics.drawImage(titleImage, 88, 0, 17);
			introDone = drawScrollFrame(graphics, 50, 4, 2);
			// Moves the text area 5 px right and 5 px down and trims 25 px of width and 10 px of
			// height, keeping the text inside the frame.
			layoutRects[0] += 5;
			layoutRects[1] += 5;
			layoutRects[2] -= 25;
			layoutRects[3] -= 10;
			if (introDone) {
				menuSprite.drawFrame(6, graphics, 88, 68, false);
			}
		} else if (consumeKey(cancelKey)) {
			changeMode((byte) 0);
			// Clearing the keys stops the same cancel press from acting on the main menu.
			clearKeys();
			return;
		}
		// Scrolling and the arrows start only once introDone is true; before that the text is
		// drawn at scrollOffset with no key handling.
		drawTextBox(graphics, textLinesA, 18, 110, introDone);
	}

	/**
	 * Anchor 20 is TOP|LEFT, so the image is placed from the screen's top-left corner.
	 */
	public void drawBackground(Graphics graphics) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		graphics.drawImage(backgroundImage, 0, 0, 20);
	}

	/**
	 * Draws a filled panel with a five-line border and four corner sprites. A negative x centres
	 * the box on the 176 px screen: width 100 gives (176 - 100) >> 1 = 38. Each drawRect gets
	 * width minus one because MIDP's drawRect covers width + 1 pixels, and each inner ring is 1 px
	 * further in and 2 px smaller.
	 */
	public void drawBox(Graphics graphics, int x, int y, int width, int height, int color) {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		if (x < 0) {
			x = 176 - width >> 1;
		}
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(196864);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.setColor(9065735);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.setColor(16771927);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		graphics.setColor(7755288);
		graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
		graphics.setColor(10055967);
		graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
		// The right-hand corners are drawn at x + width with the flag true; the bottom pair sits
		// 16 px above the lower edge.
		spriteFrameRight.drawCorner(graphics, x, y, false);
		spriteFrameRight.drawCorner(graphics, x + width, y, true);
		spriteFrameLeft.drawCorner(graphics, x, y + height - 16, false);
		spriteFrameLeft.drawCorner(graphics, x + width, y + height - 16, true);
	}

	/**
	 * Same sequence as paintAbout, but the frame starts at y 5, the heading uses sprite frame 5,
	 * and the help text comes from textLinesD with its arrows at y 80.
	 */
	protected final void paintHelp(Graphics graphics) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		if (!introDone) {
			drawBackground(graphics);
			introDone = drawScrollFrame(graphics, 5, 5, 2);
			layoutRects[0] += 5;
			layoutRects[1] += 5;
			layoutRects[2] -= 25;
			layoutRects[3] -= 10;
			if (introDone) {
				menuSprite.drawFrame(5, graphics, 88, 22, false);
			}
		} else if (consumeKey(cancelKey)) {
			changeMode((byte) 0);
			clearKeys();
			return;
		}
		drawTextBox(graphics, textLinesD, 18, 80, introDone);
	}

	/**
	 * Lists the three save slots, with Engine.subState as the highlighted row (0 to 2, wrapping).
	 * The boxes are drawn once, gated by introDone, while the slot area and hint line are refilled
	 * every frame. Used slots are drawn in black and empty ones in grey.
	 */
	public void paintLoadMenu(Graphics graphics) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		if (!introDone) {
			drawBackground(graphics);
			graphics.drawImage(titleImage, 88, 0, 17);
			drawBox(graphics, -1, 60, 100, 80, 16375618);
			drawBox(graphics, 0, 176, 176, 32, 16375618);
			introDone = true;
		}
		graphics.setColor(16375618);
		graphics.fillRect(48, 70, 80, 60);
		graphics.fillRect(15, 182, 146, 20);
		graphics.setColor(16777215);
		// Highlight row: subState 1 fills y 90 to 110, behind the second label.
		graphics.fillRect(48, 70 + Engine.subState * 20, 80, 20);
		graphics.setColor(saveSlotsUsed[0] ? 0 : 8947848);
		graphics.drawString("1-\u043e\u0435 \u0441\u043e\u0445\u0440.\u043c\u0438\u0441\u0441\u0438\u0438", 88, 70, 17);
		graphics.setColor(saveSlotsUsed[1] ? 0 : 8947848);
		graphics.drawString("2-\u043e\u0435 \u0441\u043e\u0445\u0440.\u043c\u0438\u0441\u0441\u0438\u0438", 88, 90, 17);
		graphics.setColor(saveSlotsUsed[2] ? 0 : 8947848);
		graphics.drawString("\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0438\u0433\u0440\u0443", 88,
				110, 17);
		graphics.setColor(0);
		// Hint line for the selected slot. Slots 0 and 1 show one text when used and slot 2
		// another; an unused slot shows the shared empty text.
		switch (Engine.subState) {
		case 0:
		case 1:
			if (saveSlotsUsed[Engine.subState]) {
				graphics.drawString("\u043d\u0430\u0447\u0430\u0442\u044c/ \u041e-\u0441\u043b\u0435\u0434.\u043c\u0438\u0441\u0441\u0438\u044f",
						88, 184, 17);
				break;
			}
			graphics.drawString("\u043f\u0443\u0441\u0442\u043e", 88, 184, 17);
			break;
		case 2:
			if (saveSlotsUsed[Engine.subState]) {
				graphics.drawString("\u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c", 88, 184, 17);
				break;
			}
			graphics.drawString("\u043f\u0443\u0441\u0442\u043e", 88, 184, 17);
			break;
		default:
			break;
		}
		if (consumeKey(confirmKey)) {
			// Confirm does nothing on an empty slot. Slots 0 and 1 load a between-mission save and
			// open screen 4. Slot 2 opens screen 3 with index 1, then marks itself unused and
			// persists that, so the in-battle save can be resumed only once.
			if (saveSlotsUsed[Engine.subState]) {
				switch (Engine.subState) {
				case 0:
				case 1: {
					loadMission(Engine.subState);
					changeScreen((byte) 4, (byte) 0);
					break;
				}
				case 2:
					changeScreen((byte) 3, (byte) 1);
					saveSlotsUsed[Engine.subState] = false;
					saveSlotState();
					break;
				default:
					break;
				}
			}
		} else if (consumeKey(cancelKey)) {
			changeMode((byte) 0);
		} else if (isKeyPressed((byte) 11)) {
			if (--Engine.subState < 0) {
				Engine.subState = 2;
			}
		} else if (isKeyPressed((byte) 13) && ++Engine.subState > 2) {
			Engine.subState = 0;
		}
	}

	/**
	 * Engine.menuCursor counts frames and Engine.subState indexes the logo. A pending key or 20
	 * frames moves on to the next logo. After the third logo the images are dropped, the title
	 * screen (5) is requested and subState is reset.
	 */
	protected final void paintLogo(Graphics graphics) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		// heldKeys is not cleared here, so one press keeps advancing one logo per frame until the
		// screen change clears the keys.
		if (heldKeys != 0 || ++Engine.menuCursor >= 20) {
			Engine.menuCursor = 0;
			if (++Engine.subState >= 3) {
				logoImages = null;
				System.gc();
				changeScreen((byte) 5, (byte) -1);
				Engine.subState = 0;
				graphics.setFont(smallFont);
				return;
			}
		}
		// A null logo image draws nothing during its 20 frames.
		if (logoImages[Engine.subState] != null) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 220);
			graphics.drawImage(logoImages[Engine.subState], 88, 110, 3);
		}
	}

	/**
	 * Input is handled first, and if a choice left the menu nothing is painted. Otherwise the
	 * banner, the item sprite for menuCursor and two side markers are drawn.
	 */
	protected final void paintMainMenu(Graphics graphics) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		if (handleMainMenuKeys()) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(bannerImage, 0, 0, 20);
		// phase runs 0 to 6, and the offset folds it into 0, 1, 2, 3, 2, 1, 0, so the markers move
		// up to 3 px inward and back. Phase 5 gives 6 - 5 = 1, placing the left marker at x 41 and
		// the right one at x 135.
		int phase = Engine.frameCounter % 7;
		statusSprite.drawCorner(graphics, 40 + (phase > 3 ? 6 - phase : phase), 192, false);
		statusSprite.drawCorner(graphics, 136 - (phase > 3 ? 6 - phase : phase), 192, true);
		menuSprite.drawFrame(menuCursor, graphics, 88, 190, false);
	}

	/**
	 * subState 0 is the scrolling list and subState 1 the briefing for the chosen mission. In the
	 * list, Engine.menuCursor is the row within a six-row window and Engine.stepCounter is the
	 * index of the window's first mission, so the chosen mission is their sum.
	 */
	public void paintMissionList(Graphics graphics) {
		if (KEY_SEED_8 != CheckTable.values[8]) {
			return;
		}
		switch (Engine.subState) {
		case 0: {
			if (!introDone) {
				drawBackground(graphics);
				introDone = drawScrollFrame(graphics, 5, 5, 2);
				if (introDone) {
					menuSprite.drawFrame(4, graphics, 88, 22, false);
				}
				break;
			}
			int visibleRows = 6;
			// Largest window start. With 10 missions it is 10 - 6 = 4, so moving down past row 5
			// scrolls until missions 4 to 9 are shown.
			byte maxOffset = (byte) (Engine.missionNames.length - visibleRows);
			int arrowHighlight = 0;
			if (consumeKey(confirmKey)) {
				Engine.subState = 1;
				scrollOffset = 0;
				fadeStep = 0;
				// The briefing file is named by the absolute list position, menuCursor +
				// stepCounter.
				textLinesB = MapLoader.readTextLines(new StringBuffer().append("/").append(Engine.menuCursor + Engine.stepCounter).append(".txt").toString());
				introDone = false;
			} else {
				if (consumeKey(cancelKey)) {
					changeMode((byte) 0);
					clearKeys();
					return;
				}
				// isKeyDown repeats while the key stays down, so holding a direction moves every
				// frame. arrowHighlight records which arrow to draw lit: 2 for up, 1 for down.
				if (isKeyDown((byte) 11)) {
					if (--Engine.menuCursor < 0) {
						if (Engine.stepCounter > 0) {
							Engine.stepCounter--;
						}
						Engine.menuCursor = 0;
					}
					arrowHighlight = 2;
				} else if (isKeyDown((byte) 13)) {
					if (++Engine.menuCursor >= visibleRows) {
						if (Engine.stepCounter < maxOffset) {
							Engine.stepCounter++;
						}
						Engine.menuCursor = visibleRows - 1;
					}
					arrowHighlight = 1;
				}
			}
			graphics.setClip(25, 46, 128, 118);
			graphics.setColor(16377235);
			graphics.fillRect(25, 46, 128, 118);
			// The up arrow is shown unless the first mission is selected, and the down arrow
			// unless the last one is.
			if (Engine.menuCursor + Engine.stepCounter > 0) {
				spriteCursorB.drawFrame(arrowHighlight == 2 ? 1 : 0, graphics, 135, 80, false);
			}
			if (Engine.menuCursor + Engine.stepCounter < Engine.missionNames.length - 1) {
				spriteCursorA.drawFrame(arrowHighlight == 1 ? 1 : 0, graphics, 135, 120, false);
			}
			// Names are clipped 20 px narrower than the list so they stop short of the arrows at x
			// 135.
			graphics.setClip(25, 46, 108, 118);
			for (byte row = 0; row < visibleRows; row++) {
				if (row == Engine.menuCursor) {
					// Row y is 46 + row * 19, so row 3 sits at y 103.
					Engine.drawOutlinedText(Engine.missionNames[row + Engine.stepCounter], 68, 46 + row * 19, graphics, 65280, 0, 17);
				} else {
					graphics.setColor(6710886);
					graphics.drawString(Engine.missionNames[row + Engine.stepCounter], 68, 46 + row * 19, 17);
				}
			}
			break;
		}
		// Briefing view: the frame animates in as in paintHelp, with the mission name as its
		// heading. Cancel returns to the list with the cursor and window unchanged and releases
		// the briefing text.
		case 1:
			if (!introDone) {
				drawBackground(graphics);
				introDone = drawScrollFrame(graphics, 5, 5, 2);
				layoutRects[0] += 5;
				layoutRects[1] += 5;
				layoutRects[2] -= 25;
				layoutRects[3] -= 10;
				if (introDone) {
					graphics.setClip(0, 22, 176, 30);
					Engine.drawOutlinedText(Engine.missionNames[Engine.menuCursor + Engine.stepCounter], 88, 22, graphics, 16777215, 0, 17);
				}
			} else if (consumeKey(cancelKey)) {
				introDone = false;
				Engine.subState = 0;
				scrollOffset = 0;
				fadeStep = 0;
				textLinesB = null;
				clearKeys();
				return;
			}
			drawTextBox(graphics, textLinesB, 18, 80, introDone);
			break;
		default:
			break;
		}
	}

	/**
	 * Routes the menu screen to the painter for currentMode; any other mode value draws nothing.
	 */
	public void paintMenu(Graphics graphics) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		switch (currentMode) {
		case 0:
			paintMainMenu(graphics);
			break;
		case 1:
			paintHelp(graphics);
			break;
		case 2:
			paintSoundMenu(graphics);
			break;
		case 3:
			paintAbout(graphics);
			break;
		case 4:
			paintLoadMenu(graphics);
			break;
		case 5:
			paintMissionList(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Left turns sound on and right turns it off, and the two labels swap colours to show the
	 * choice. The setting takes effect only on cancel, which starts or stops the music before
	 * returning to the main menu.
	 */
	public void paintSoundMenu(Graphics graphics) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		if (consumeKey(cancelKey)) {
			changeMode((byte) 0);
			if (Engine.soundOn) {
				playMusic(true);
			} else {
				stopMusic();
			}
			clearKeys();
			return;
		}
		if (isKeyPressed((byte) 10)) {
			Engine.soundOn = true;
		} else if (isKeyPressed((byte) 12)) {
			Engine.soundOn = false;
		}
		if (!introDone) {
			drawBackground(graphics);
			graphics.drawImage(titleImage, 88, 4, 17);
			drawBox(graphics, 56, 60, 64, 32, 8808235);
			drawBox(graphics, 24, 92, 128, 110, 12422964);
			menuSprite.drawFrame(3, graphics, 88, 70, false);
			graphics.setClip(24, 92, 128, 110);
			introDone = true;
		}
		graphics.setColor(16776010);
		graphics.drawString(Engine.getLabel(4), 88, 115, 17);
		graphics.setColor(Engine.soundOn ? 14215448 : 9466963);
		graphics.drawString(Engine.getLabel(5), 60, 150, 17);
		graphics.setColor(Engine.soundOn ? 9466963 : 14215448);
		graphics.drawString(Engine.getLabel(6), 116, 150, 17);
	}

	/**
	 * Draws one step of the opening frame: two pillars of panelSprite frames that start 20 px
	 * apart and move outward by 68 / steps px per call. It also sets layoutRects to the area
	 * between the pillars and returns true on the call after fadeStep reaches steps. With steps 2,
	 * stepSize is 34: the first call draws the pillars at 78 and 98, the second at 44 and 132, and
	 * the third at 10 and 166, returning true. fadeStep must be reset to 0 before a new animation.
	 */
	public boolean drawScrollFrame(Graphics graphics, int top, int rows, int steps) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return false;
		}
		boolean done = false;
		int stepSize = 68 / steps;
		int left = 78 - fadeStep * stepSize;
		int right = 98 + fadeStep * stepSize;
		int innerTop = top + 8;
		int innerBottom = top + panelSprite.frameHeight * rows - 8;
		layoutRects[0] = left + 6;
		layoutRects[1] = innerTop + tileImageB.getHeight();
		layoutRects[2] = right - left - 14;
		layoutRects[3] = innerBottom - innerTop - tileImageB.getHeight() * 2;
		// The edge tiles and the fill are skipped on the first step, while the pillars are still
		// closed.
		if (fadeStep > 0) {
			// Top and bottom edge tiles are laid between the pillars. The bottom ones use
			// LEFT|BOTTOM so they end at innerBottom.
			for (int x = left; x < right - 10; x += tileImageB.getWidth()) {
				graphics.drawImage(tileImageB, x, innerTop, 20);
				graphics.drawImage(tileImageA, x, innerBottom, 4 | 0x20);
			}
			graphics.setColor(16377235);
			graphics.fillRect(layoutRects[0], layoutRects[1], layoutRects[2], layoutRects[3]);
		}
		// The pillar sprites swap their flip every two frames, and each lower row flips against
		// the one above, so the pattern alternates both row by row and over time.
		boolean flip = Engine.frameCounter / 2 % 2 == 0;
		panelSprite.drawFrame(0, graphics, left, top, flip);
		panelSprite.drawFrame(0, graphics, right, top, !flip);
		boolean rowFlip = !flip;
		int row;
		for (row = 1; row < rows - 1; row++) {
			panelSprite.drawFrame(1, graphics, left, top + row * panelSprite.frameHeight, rowFlip);
			panelSprite.drawFrame(1, graphics, right, top + row * panelSprite.frameHeight, !rowFlip);
			rowFlip = !rowFlip;
		}
		// After the loop, row equals rows - 1, so the end piece goes just below the last middle
		// row.
		panelSprite.drawFrame(2, graphics, left, top + row * panelSprite.frameHeight, rowFlip);
		panelSprite.drawFrame(2, graphics, right, top + row * panelSprite.frameHeight, !rowFlip);
		if (fadeStep < steps) {
			fadeStep++;
		} else {
			done = true;
		}
		return done;
	}

	/**
	 * Shows the title art and three labels, two of them anchored to the bottom corners. The left
	 * soft key or fire starts with sound on and the right soft key with sound off; either way the
	 * menu screen (2) is requested.
	 */
	public void paintTitle(Graphics graphics) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.drawImage(titleImage, 88, 10, 17);
		graphics.setColor(14068480);
		graphics.drawString(Engine.getLabel(1), 88, 90, 17);
		graphics.drawString(Engine.getLabel(2), 2, 210, 4 | 0x20);
		graphics.drawString(Engine.getLabel(3), 174, 210, 8 | 0x20);
		if (!isKeyPressed((byte) 17) && !isKeyPressed((byte) 14)) {
			if (isKeyPressed((byte) 18)) {
				Engine.soundOn = false;
				changeScreen((byte) 2, (byte) 0);
			}
		} else {
			Engine.soundOn = true;
			changeScreen((byte) 2, (byte) 0);
		}
	}

	/**
	 * Draws the visible slice of lines into layoutRects, shifted up by scrollOffset. When
	 * scrollable, holding down or up moves scrollOffset 5 px per frame, clamped to 0 and to the
	 * text height minus the box height. For example, 20 lines of 18 px in a 100 px box give a
	 * limit of 360 - 100 = 260.
	 */
	public void drawTextBox(Graphics graphics, String[] lines, int lineHeight, int arrowY, boolean scrollable) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		if (scrollable) {
			int arrowHighlight = 0;
			// maxScroll is negative when all the text fits. It is raised to 0 before clamping, so
			// such text never scrolls.
			int maxScroll = lines.length * lineHeight - layoutRects[3];
			if (isKeyDown((byte) 13)) {
				scrollOffset += 5;
				if (maxScroll < 0) {
					maxScroll = 0;
				}
				if (scrollOffset > maxScroll) {
					scrollOffset = maxScroll;
				}
				arrowHighlight = 1;
			} else if (isKeyDown((byte) 11)) {
				scrollOffset -= 5;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				arrowHighlight = 2;
			}
			// The arrows are drawn before the clip is set, at arrowY and 35 px below it.
			spriteCursorB.drawFrame(arrowHighlight == 2 ? 1 : 0, graphics, 146, arrowY, false);
			spriteCursorA.drawFrame(arrowHighlight == 1 ? 1 : 0, graphics, 146, arrowY + 35, false);
		}
		graphics.setClip(layoutRects[0], layoutRects[1], layoutRects[2], layoutRects[3]);
		graphics.setColor(16377235);
		graphics.fillRect(layoutRects[0], layoutRects[1], layoutRects[2], layoutRects[3]);
		graphics.setColor(0);
		int lastLine = (scrollOffset + layoutRects[3]) / lineHeight;
		if (lastLine < lines.length) {
			lastLine++;
		} else {
			lastLine = lines.length;
		}
		for (int line = scrollOffset / lineHeight; line < lastLine; line++) {
			graphics.drawString(lines[line], layoutRects[0], layoutRects[1] + line * lineHeight - scrollOffset, 20);
		}
	}

	/**
	 * Draws a boxed list of label ids with the selected row filled in highlightColor. The box is
	 * 16 px taller than its rows, and the content is inset 8 px on each side. Three rows of 14 px
	 * give a 58 px box, and row 1 is highlighted from y + 22 to y + 36. A negative x centres the
	 * box as drawBox does.
	 */
	public void drawPopupMenu(Graphics graphics, int x, int y, int width, byte[] textIds, int selected, int rowHeight, int panelColor, int highlightColor) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		if (x < 0) {
			x = 176 - width >> 1;
		}
		drawBox(graphics, x, y, width, rowHeight * textIds.length + 16, panelColor);
		x += 8;
		width -= 16;
		y += 8;
		graphics.setColor(highlightColor);
		graphics.fillRect(x, y + selected * rowHeight, width, rowHeight);
		graphics.setColor(0);
		// Labels are centred in the inner width, each anchored at the top of its row.
		int centerX = x + (width >> 1);
		for (byte i = 0; i < textIds.length; i++) {
			graphics.drawString(Engine.getLabel(textIds[i]), centerX, y + i * rowHeight, 17);
		}
	}

	public final byte getScreenState() {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return 0;
		}
		return screenState;
	}

	/**
	 * Runs when the canvas is hidden. Music stops, and a battle in progress switches to the pause
	 * mode unless it is already paused. introDone and mapBufferValid are cleared so painters that
	 * test them redraw from scratch.
	 */
	protected void hideNotify() {
		if (KEY_SEED_8 != CheckTable.values[8]) {
			return;
		}
		stopMusic();
		if (getScreenState() == 3 && battleMode != 9) {
			changeMode((byte) 9);
		}
		introDone = false;
		mapBufferValid = false;
	}

	/**
	 * Resets the dialog reader for a new script. The buffer holds cols * rows characters, and
	 * textMode = 1 marks text as waiting to show.
	 */
	public void openDialog(int cols, int rows, String path) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		// The previous script's reader is closed before the next one is opened.
		if (textReader != null) {
			try {
				textReader.close();
			} catch (Exception ex) {}
		}
		textReader = null;
		textReader = Engine.openTextResource(path);
		tickCounter = 0;
		pendingChar = '\r';
		textMode = 1;
		textCols = (byte) cols;
		textRows = (byte) rows;
		// cols * rows characters; loadGame opens 2 by 8, a 16-character buffer.
		textBuffer = new char[cols * rows];
	}

	/**
	 * Tests only pressedKeys and clears nothing, so it stays true for as long as any listed key is
	 * physically down.
	 */
	public boolean isAnyHeld(byte[] keys) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return false;
		}
		for (int i = 0; i < keys.length; i++) {
			if ((pressedKeys >>> keys[i] & 1) == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True on a fresh press and on every later frame while the key is still down. A fresh press
	 * clears only its heldKeys bit, leaving the pressedKeys bit in place for the repeat.
	 */
	public boolean isKeyDown(byte key) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return false;
		}
		if ((heldKeys >>> key & 1) == 1) {
			heldKeys &= ~(1 << key);
			return true;
		}
		if ((pressedKeys >>> key & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * One-shot test for a list of keys. The first listed key with a pending press has both its
	 * bits cleared, so that press is neither seen again nor repeated while held. Returns false at
	 * once when nothing is pending.
	 */
	public boolean consumeKey(byte[] keys) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return false;
		}
		if (heldKeys == 0) {
			return false;
		}
		for (int i = 0; i < keys.length; i++) {
			if ((heldKeys >>> keys[i] & 1) == 1) {
				heldKeys &= ~(1 << keys[i]);
				pressedKeys &= ~(1 << keys[i]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Single-key form of consumeKey: true only for a pending press, which it then clears from both
	 * masks.
	 */
	public boolean isKeyPressed(byte key) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return false;
		}
		if ((heldKeys >>> key & 1) == 1) {
			heldKeys &= ~(1 << key);
			pressedKeys &= ~(1 << key);
			return true;
		}
		return false;
	}

	/**
	 * Sets the bit for the key code, then copies the whole mask into heldKeys, which marks every
	 * key still down as newly pressed as well. Codes 35, 42 and 48 to 57 are the MIDP codes for #,
	 * * and 0 to 9; the negative device codes map onto bits 10 to 14 and 17 to 19.
	 */
	protected void keyPressed(int keyCode) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		switch (keyCode) {
		case -11:
			pressedKeys |= 0x80000;
			break;
		case -7:
			pressedKeys |= 0x40000;
			break;
		case -6:
			pressedKeys |= 0x20000;
			break;
		case -5:
			pressedKeys |= 0x4000;
			break;
		case -4:
			pressedKeys |= 0x1000;
			break;
		case -3:
			pressedKeys |= 0x400;
			break;
		case -2:
			pressedKeys |= 0x2000;
			break;
		case -1:
			pressedKeys |= 0x800;
			break;
		case 35:
			pressedKeys |= 0x10000;
			break;
		case 42:
			pressedKeys |= 0x8000;
			break;
		case 48:
			pressedKeys |= 1;
			break;
		case 49:
			pressedKeys |= 2;
			break;
		// Digits 2, 4, 6 and 8 also set the up, left, right and down bits, so the keypad steers
		// the same way the arrows do.
		case 50:
			pressedKeys |= 4;
			pressedKeys |= 0x800;
			break;
		case 51:
			pressedKeys |= 8;
			break;
		case 52:
			pressedKeys |= 0x10;
			pressedKeys |= 0x400;
			break;
		case 53:
			pressedKeys |= 0x20;
			break;
		case 54:
			pressedKeys |= 0x40;
			pressedKeys |= 0x1000;
			break;
		case 55:
			pressedKeys |= 0x80;
			break;
		case 56:
			pressedKeys |= 0x100;
			pressedKeys |= 0x2000;
			break;
		case 57:
			pressedKeys |= 0x200;
			break;
		default:
			break;
		}
		heldKeys = pressedKeys;
	}

	/**
	 * Clears the bits keyPressed set for the same code but leaves heldKeys alone, so a short tap
	 * still counts once.
	 */
	protected void keyReleased(int keyCode) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		switch (keyCode) {
		case -11:
			pressedKeys &= ~0x80000;
			break;
		case -7:
			pressedKeys &= ~0x40000;
			break;
		case -6:
			pressedKeys &= ~0x20000;
			break;
		case -5:
			pressedKeys &= ~0x4000;
			break;
		case -4:
			pressedKeys &= ~0x1000;
			break;
		case -3:
			pressedKeys &= ~0x400;
			break;
		case -2:
			pressedKeys &= ~0x2000;
			break;
		case -1:
			pressedKeys &= ~0x800;
			break;
		case 35:
			pressedKeys &= ~0x10000;
			break;
		case 42:
			pressedKeys &= ~0x8000;
			break;
		case 48:
			pressedKeys &= ~1;
			break;
		case 49:
			pressedKeys &= ~2;
			break;
		case 50:
			pressedKeys &= ~4;
			pressedKeys &= ~0x800;
			break;
		case 51:
			pressedKeys &= ~8;
			break;
		case 52:
			pressedKeys &= ~0x10;
			pressedKeys &= ~0x400;
			break;
		case 53:
			pressedKeys &= ~0x20;
			break;
		case 54:
			pressedKeys &= ~0x40;
			pressedKeys &= ~0x1000;
			break;
		case 55:
			pressedKeys &= ~0x80;
			break;
		case 56:
			pressedKeys &= ~0x100;
			pressedKeys &= ~0x2000;
			break;
		case 57:
			pressedKeys &= ~0x200;
			break;
		default:
			break;
		}
	}

	/**
	 * Restores an in-battle save from the save2 record, in the order saveGame writes it. The
	 * stage's map is loaded and resetMap run before any unit is read, because resetMap rebuilds
	 * Engine.unitMap from the map size and readUnit marks each unit's tile in it. Returns true
	 * only if every read succeeds; otherwise the exception is logged and false is returned with
	 * the state partly restored.
	 */
	public boolean loadGame() {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return false;
		}
		boolean loaded = false;
		byte[] data = Engine.storage(true, null, "save2");
		if (data == null) {
			return false;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		try {
			Engine.mapStage = input.readByte();
			menuHandler.releaseMap();
			menuHandler.loadMap();
			resetMap();
			Engine.viewX = input.readShort();
			Engine.viewY = input.readShort();
			Engine.cursorRow = input.readByte();
			Engine.cursorCol = input.readByte();
			Engine.cursorX = input.readShort();
			Engine.cursorY = input.readShort();
			Engine.money = input.readInt();
			Engine.turn = input.readShort();
			Engine.markerTileY = input.readByte();
			Engine.markerTileX = input.readByte();
			Engine.leaderSlot = input.readByte();
			Engine.enemyCount = input.readByte();
			Engine.requiredTileY = input.readByte();
			Engine.requiredTileX = input.readByte();
			for (int i = 0; i < 22; i++) {
				Engine.items[i] = new ItemData(i);
				Engine.items[i].count = input.readByte();
				statusSlots[i] = input.readByte();
			}
			// Enemy slots come first: readUnits recreates unitSlots, then readPlayerUnits places
			// the living allies into their slots and counts those that have not acted.
			readUnits(input);
			readPlayerUnits(input, true);
			for (byte i = 0; i < Engine.allyCount; i++) {
				flagTable[i] = input.readBoolean();
			}
			// DataInputStream.readChar reads two bytes per character, so the '@' search below
			// matches only in a script stored as two-byte characters.
			openDialog(2, 8, new StringBuffer().append("/dialog").append(Engine.mapStage).append(".txt").toString());
			// Skip the dialog script up to the '@' marker and the two characters after it.
			while (textReader.readChar() != '@') {}
			textReader.readChar();
			textReader.readChar();
			textMode = 2;
			continueFlag = true;
			playerTurn = true;
			Engine.battleResult = 0;
			Engine.cameraSettled = true;
			return true;
		} catch (Exception ex) {
			Engine.log("load fail in game");
		}
		return loaded;
	}

	/**
	 * Reads the three slot flags from the savestate record, where 1 means used; with no record,
	 * every slot is empty.
	 */
	public void loadSaveState() {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		byte[] data = Engine.storage(true, null, "savestate");
		if (data == null) {
			saveSlotsUsed[0] = false;
			saveSlotsUsed[1] = false;
			saveSlotsUsed[2] = false;
		} else {
			saveSlotsUsed[0] = data[0] == 1;
			saveSlotsUsed[1] = data[1] == 1;
			saveSlotsUsed[2] = data[2] == 1;
		}
	}

	/**
	 * Reads a between-mission save written by saveToSlot: mission index, gold, 22 item counts,
	 * then player units with their full stats. No map or enemy data is stored in this format.
	 */
	public boolean loadMission(int slot) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return false;
		}
		boolean loaded = false;
		// Slot 0 reads the record save0 and slot 1 reads save1, the names saveToSlot writes.
		byte[] data = Engine.storage(true, null, new StringBuffer().append("save").append(slot).toString());
		if (data == null) {
			return false;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		try {
			Engine.mapStage = input.readByte();
			Engine.money = input.readInt();
			for (int i = 0; i < 22; i++) {
				Engine.items[i] = new ItemData(i);
				Engine.items[i].count = input.readByte();
			}
			// false selects the player layout and keeps units out of unitSlots; readUnit still
			// marks their tiles in Engine.unitMap.
			readPlayerUnits(input, false);
			return true;
		} catch (Exception ex) {
			Engine.log(new StringBuffer().append("load fail in id ").append(slot).toString());
		}
		return loaded;
	}

	/**
	 * Reads one unit in writeUnit's layout. With inGame true the record is an enemy: side 1, with
	 * stats rebuilt from the character profile for its level. With false it is a player record:
	 * side 0, two flags and six stored stats. A unit that is not defeated is marked on
	 * Engine.unitMap at tileY, tileX with its slot index. On a read error the partly filled unit
	 * is still returned.
	 */
	public Unit readUnit(DataInputStream stream, boolean inGame) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return null;
		}
		Unit unit = new Unit();
		// The kill value is not saved; it is the same 49 that Unit(int, int) sets.
		unit.expReward = 7 * 7;
		try {
			unit.slotIndex = stream.readByte();
			unit.weapon = stream.readByte();
			unit.tileY = stream.readByte();
			unit.tileX = stream.readByte();
			// setTile receives row then column, the order in which the tile bytes are stored.
			unit.setTile(unit.tileY, unit.tileX);
			unit.facing = stream.readByte();
			unit.aiMode = stream.readByte();
			unit.experience = stream.readShort();
			unit.acted = stream.readBoolean();
			unit.dropItem = stream.readByte();
			unit.hp = stream.readShort();
			unit.characterId = stream.readByte();
			unit.level = stream.readByte();
			unit.profile = new UnitTemplate(unit.characterId);
			if (inGame) {
				unit.side = 1;
				unit.upgradeable = false;
				unit.defeated = false;
				unit.profile.getGrowthRates(unit.level, unit.getBaseStats());
				unit.computeRanks();
			} else {
				unit.side = 0;
				unit.upgradeable = stream.readBoolean();
				unit.defeated = stream.readBoolean();
				unit.profile.strength = stream.readShort();
				unit.profile.defense = stream.readShort();
				unit.profile.instinct = stream.readShort();
				unit.profile.skill = stream.readShort();
				unit.profile.technique = stream.readShort();
				unit.profile.hp = stream.readShort();
				unit.computeRanks();
			}
			if (!unit.defeated) {
				Engine.unitMap[unit.tileY][unit.tileX] = unit.slotIndex;
			}
		} catch (Exception ex) {
			Engine.log("load fail unit");
		}
		return unit;
	}

	/**
	 * Reads the slot table written by writeUnits: a count byte, then one marker byte per slot,
	 * which is 1 only when an enemy record follows. Any other marker (-1 for an empty slot, or
	 * another side) leaves the slot null here; living player units are put back by
	 * readPlayerUnits.
	 */
	public void readUnits(DataInputStream stream) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		try {
			Engine.unitSlots = new Unit[50];
			Engine.unitCount = stream.readByte();
			int count = 0;
			for (byte i = 0; i < Engine.unitCount; i++) {
				if (stream.readByte() == 1) {
					Engine.unitSlots[i] = readUnit(stream, true);
				} else {
					Engine.unitSlots[i] = null;
				}
			}
			return;
		} catch (Exception ex) {
			Engine.log("load fail unit in game");
		}
	}

	/**
	 * Reads the roster count, each player unit and the recruit list. With inGame true, living
	 * units also go into Engine.unitSlots at their slot index, and readyUnitCount counts those
	 * still to act, so readUnits must run first.
	 */
	public void readPlayerUnits(DataInputStream stream, boolean inGame) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		try {
			Engine.readyUnitCount = 0;
			Engine.allyUnits = new Unit[50];
			Engine.allyCount = stream.readByte();
			for (byte i = 0; i < Engine.allyCount; i++) {
				Engine.allyUnits[i] = readUnit(stream, false);
				if (inGame && !Engine.allyUnits[i].defeated) {
					Engine.unitSlots[Engine.allyUnits[i].slotIndex] = Engine.allyUnits[i];
					if (!Engine.allyUnits[i].acted) {
						Engine.readyUnitCount++;
					}
				}
			}
			// A count of zero means no recruits are left, and the list is cleared.
			byte flagCount = stream.readByte();
			if (flagCount > 0) {
				Engine.recruitTypes = new byte[flagCount];
				for (byte i = 0; i < flagCount; i++) {
					Engine.recruitTypes[i] = stream.readByte();
				}
				return;
			}
			Engine.recruitTypes = null;
		} catch (Exception ex) {
			Engine.log("load fail unit of player");
		}
	}

	/**
	 * Item 1 starts a new campaign on screen 4, items 2 to 6 open the load, sound, mission, help
	 * and about sub-menus, and item 7 stops the music and the render thread before quitting.
	 */
	private void selectMainMenuItem() {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		switch (menuCursor) {
		case 1:
			initNewGame();
			changeScreen((byte) 4, (byte) 1);
			break;
		case 2:
			changeMode((byte) 4);
			break;
		case 3:
			changeMode((byte) 2);
			break;
		case 4:
			changeMode((byte) 5);
			break;
		case 5:
			changeMode((byte) 1);
			break;
		case 6:
			changeMode((byte) 3);
			break;
		case 7:
			stopMusic();
			stopThread();
			midlet.quit();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when a confirmed item other than 1 was chosen, which tells paintMainMenu
	 * to skip its frame. Left and right move the cursor over items 1 to 7 with wrap-around. All
	 * keys are cleared afterwards, so holding a direction moves the cursor only once per press.
	 */
	private boolean handleMainMenuKeys() {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return false;
		}
		if (heldKeys == 0) {
			return false;
		}
		boolean leftMenu = false;
		int firstItem = 1;
		if (consumeKey(confirmKey)) {
			selectMainMenuItem();
			if (menuCursor != 1) {
				leftMenu = true;
			}
		} else if (isKeyDown((byte) 10)) {
			menuCursor--;
			if (menuCursor < firstItem) {
				menuCursor = 7;
			}
		} else if (isKeyDown((byte) 12)) {
			menuCursor++;
			if (menuCursor >= 8) {
				menuCursor = (byte) firstItem;
			}
		}
		clearKeys();
		return leftMenu;
	}

	public void playMusic(boolean loop) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		// Engine.soundOn is the sound switch, which is set by the title and sound
		// screens. If the track is already playing, a looping request leaves it alone, while a
		// one-shot request restarts it.
		if (Engine.soundOn && stateCurrent != null) {
			if (stateCurrent.playing) {
				if (!loop) {
					stopMusic();
					stateCurrent.play(loop);
				}
			} else {
				stateCurrent.play(loop);
			}
		}
	}

	/**
	 * Drops both pending and held key bits; a key still down is not seen again until it is pressed
	 * anew.
	 */
	public final void clearKeys() {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		heldKeys = 0;
		pressedKeys = 0;
	}

	/**
	 * Writes statusSlots back into the item counts, undoing any changes made since saveItemCounts.
	 */
	public void restoreItemCounts() {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		for (int i = 0; i < Engine.items.length; i++) {
			Engine.items[i].count = statusSlots[i];
		}
	}

	/**
	 * Puts back each ally's upgradeable flag and calls computeRanks after each change.
	 */
	public void restoreUnitFlags() {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		for (byte i = 0; i < Engine.allyCount; i++) {
			Engine.allyUnits[i].upgradeable = flagTable[i];
			Engine.allyUnits[i].computeRanks();
		}
	}

	/**
	 * Each pass bumps Engine.frameCounter, which wraps from 120 to 0, repaints synchronously when
	 * the canvas is shown, then waits out the rest of Engine.frameDelay. If frameDelay were 80 ms
	 * and a frame took 30 ms, it would wait 50 ms; a frame that overruns yields instead.
	 * Exceptions are swallowed so one bad frame does not end the loop.
	 */
	public void run() {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			try {
				if (++Engine.frameCounter == 120) {
					Engine.frameCounter = 0;
				}
				frameDelta = System.currentTimeMillis();
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
				frameDelta = System.currentTimeMillis() - frameDelta;
				lastFrameTime = Engine.frameDelay - frameDelta;
				if (frameDelta < Engine.frameDelay) {
					// wait must hold this object's monitor, and the continue skips the yield for
					// frames that waited.
					synchronized (this) {
						wait(lastFrameTime);
						continue;
					}
				}
				Thread.yield();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Writes the battle save to save2 in the exact order loadGame reads it: stage, view and cursor
	 * positions, money, turn, markers, enemy count, the 22 live and snapshot item counts, the slot
	 * table, the roster and the upgrade flags. Slot 2 is flagged used before the record is stored,
	 * and the bytes written so far are stored even when an exception was logged.
	 */
	public void saveGame() {
		if (KEY_SEED_8 != CheckTable.values[8]) {
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeByte(Engine.mapStage);
			output.writeShort(Engine.viewX);
			output.writeShort(Engine.viewY);
			output.writeByte(Engine.cursorRow);
			output.writeByte(Engine.cursorCol);
			output.writeShort(Engine.cursorX);
			output.writeShort(Engine.cursorY);
			output.writeInt(Engine.money);
			output.writeShort(Engine.turn);
			output.writeByte(Engine.markerTileY);
			output.writeByte(Engine.markerTileX);
			output.writeByte(Engine.leaderSlot);
			output.writeByte(Engine.enemyCount);
			output.writeByte(Engine.requiredTileY);
			output.writeByte(Engine.requiredTileX);
			for (int i = 0; i < 22; i++) {
				output.writeByte(Engine.items[i].count);
				output.writeByte(statusSlots[i]);
			}
			writeUnits(output);
			writePlayerUnits(output);
			for (byte i = 0; i < Engine.allyCount; i++) {
				output.writeBoolean(flagTable[i]);
			}
			saveSlotsUsed[2] = true;
			saveSlotState();
		} catch (Exception ex) {
			Engine.log("save fail in game");
		}
		Engine.storage(false, stream.toByteArray(), "save2");
	}

	/**
	 * Writes the three slot flags as bytes 1 or 0 into savestate, the layout loadSaveState reads.
	 */
	public void saveSlotState() {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		byte[] data = new byte[3];
		for (byte i = 0; i < 3; i++) {
			data[i] = (byte) (saveSlotsUsed[i] ? 1 : 0);
		}
		Engine.storage(false, data, "savestate");
	}

	/**
	 * Writes a between-mission save in the layout loadMission reads, then flags the slot as used.
	 * The slot number names the record and indexes saveSlotsUsed, so it must be 0 to 2.
	 */
	public void saveToSlot(int slot) {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeByte(Engine.mapStage);
			output.writeInt(Engine.money);
			for (int i = 0; i < 22; i++) {
				output.writeByte(Engine.items[i].count);
			}
			writePlayerUnits(output);
		} catch (Exception ex) {
			Engine.log(new StringBuffer().append("save fail in id ").append(slot).toString());
		}
		Engine.storage(false, stream.toByteArray(), new StringBuffer().append("save").append(slot).toString());
		saveSlotsUsed[slot] = true;
		saveSlotState();
	}

	/**
	 * Writes 14 bytes common to every unit; side 0 units add two flags and six stat shorts,
	 * another 14 bytes, for 28 in all. Nothing in the record marks which layout it uses, so
	 * readUnit must be told which one to expect.
	 */
	public void writeUnit(DataOutputStream stream, Unit unit) {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		try {
			stream.writeByte(unit.slotIndex);
			stream.writeByte(unit.weapon);
			stream.writeByte(unit.tileY);
			stream.writeByte(unit.tileX);
			stream.writeByte(unit.facing);
			stream.writeByte(unit.aiMode);
			stream.writeShort(unit.experience);
			stream.writeBoolean(unit.acted);
			stream.writeByte(unit.dropItem);
			stream.writeShort(unit.hp);
			stream.writeByte(unit.characterId);
			stream.writeByte(unit.level);
			if (unit.side == 0) {
				stream.writeBoolean(unit.upgradeable);
				stream.writeBoolean(unit.defeated);
				stream.writeShort(unit.profile.strength);
				stream.writeShort(unit.profile.defense);
				stream.writeShort(unit.profile.instinct);
				stream.writeShort(unit.profile.skill);
				stream.writeShort(unit.profile.technique);
				stream.writeShort(unit.profile.hp);
			}
		} catch (Exception ex) {
			Engine.log("save fail unit");
		}
	}

	/**
	 * For each of the unitCount slots, writes -1 when the slot is empty and otherwise the unit's
	 * side, followed by a full record only for side 1. readUnits relies on this and reads a record
	 * only after a 1.
	 */
	public void writeUnits(DataOutputStream stream) {
		if (KEY_SEED_8 != CheckTable.values[8]) {
			return;
		}
		try {
			stream.writeByte(Engine.unitCount);
			for (byte i = 0; i < Engine.unitCount; i++) {
				if (Engine.unitSlots[i] != null) {
					stream.writeByte(Engine.unitSlots[i].side);
					if (Engine.unitSlots[i].side == 1) {
						writeUnit(stream, Engine.unitSlots[i]);
					}
				} else {
					stream.writeByte(-1);
				}
			}
			return;
		} catch (Exception ex) {
			Engine.log("save fail unit in game");
		}
	}

	/**
	 * Writes the roster count and each player unit, then the recruit list as a length byte and its
	 * entries, or a single 0 when there is no list.
	 */
	public void writePlayerUnits(DataOutputStream stream) {
		if (KEY_SEED_8 != CheckTable.values[8]) {
			return;
		}
		try {
			stream.writeByte(Engine.allyCount);
			for (byte i = 0; i < Engine.allyCount; i++) {
				writeUnit(stream, Engine.allyUnits[i]);
			}
			if (Engine.recruitTypes != null) {
				stream.writeByte(Engine.recruitTypes.length);
				for (byte i = 0; i < Engine.recruitTypes.length; i++) {
					stream.writeByte(Engine.recruitTypes[i]);
				}
				return;
			}
			stream.writeByte(0);
			return;
		} catch (Exception ex) {
			Engine.log("save fail unit of player");
		}
	}

	/**
	 * Stops the current track and makes music the current one, preparing it without starting it;
	 * playMusic starts it.
	 */
	public void playSound(Sound music) {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		if (this.stateCurrent != null) {
			this.stateCurrent.stop();
		}
		this.stateCurrent = music;
		this.stateCurrent.prepare();
	}

	/**
	 * x goes to targetRow and y to targetCol; callers pass tileY then tileX.
	 */
	public void setFocus(int x, int y) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		Engine.targetCol = (byte) y;
		Engine.targetRow = (byte) x;
	}

	/**
	 * Stops music, records the target screen and its index, moves to screen state 0 and asks
	 * menuHandler to start loading the target. menuHandler must be set before this is called.
	 */
	public void changeScreen(byte savedStage, byte savedIndex) {
		if (KEY_SEED_11 != CheckTable.values[11]) {
			return;
		}
		stopMusic();
		this.savedStage = savedStage;
		this.savedIndex = savedIndex;
		setScreenState((byte) 0);
		menuHandler.startLoad(this.savedStage);
	}

	/**
	 * Switches the top-level screen, keeping the old one in prevScreenState, and applies
	 * per-screen setup: menu music and cursor on 2, list sizes on 3, the camp cursor on 4. Keys
	 * are cleared so the press that caused the switch does not act on the new screen.
	 */
	public final void setScreenState(byte screenState) {
		if (KEY_SEED_12 != CheckTable.values[12]) {
			return;
		}
		introDone = false;
		prevScreenState = this.screenState;
		this.screenState = screenState;
		switch (screenState) {
		case 2:
			playMusic(true);
			menuCursor = 1;
			break;
		case 3:
			Engine.itemListSize = 5;
			Engine.unitListSize = 6;
			break;
		case 4:
			campCursor = 0;
			break;
		default:
			break;
		}
		clearKeys();
	}

	/**
	 * Changes the sub-mode of the current screen: currentMode on the menu screen, battleMode on
	 * the game screen and campScreen on the story screen, each saving its old value first.
	 * introDone is cleared so the new mode replays its intro.
	 */
	public void changeMode(byte state) {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		introDone = false;
		switch (getScreenState()) {
		case 2:
			prevStage = currentMode;
			currentMode = state;
			switch (state) {
			case 1:
			case 3:
				scrollOffset = 0;
				fadeStep = 0;
				break;
			case 4:
				Engine.subState = 0;
				break;
			case 5:
				Engine.subState = 0;
				Engine.menuCursor = 0;
				Engine.stepCounter = 0;
				break;
			default:
				break;
			}
			break;
		case 3:
			prevWorldMode = battleMode;
			battleMode = state;
			mapBufferValid = false;
			switch (battleMode) {
			case 0:
				dialogState = 0;
				break;
			case 1: {
				// On the enemy turn, Engine.menuCursor is the scan position in unitSlots and is
				// left just past the selected unit, so the next call continues from there. When no
				// enemy remains, mode 7 ends the turn and the turn count goes up.
				int found = 0;
				if (!playerTurn) {
					// Activate the next enemy unit that has not acted yet.
					while (Engine.menuCursor < Engine.unitCount) {
						if (Engine.unitSlots[Engine.menuCursor] != null && Engine.unitSlots[Engine.menuCursor].side == 1) {
							Engine.unitSlots[Engine.menuCursor++].select();
							found = 1;
							break;
						}
						Engine.menuCursor++;
					}
					if (found != 0) {
						setFocus(Engine.selectedUnit.tileY, Engine.selectedUnit.tileX);
					} else {
						changeMode((byte) 7);
						Engine.turn++;
					}
				}
				break;
			}
			case 2:
				lastSelect = -1;
				systemMenuCursor = 0;
				break;
			case 3:
				actionCursor = 0;
				break;
			case 5:
				Engine.stepCounter = 0;
				Engine.subState = 2;
				itemUsed = false;
				Engine.scrollOffset = 0;
				Engine.listCursor = 0;
				Engine.fillItemList(Engine.itemListSize, (byte) 1);
				break;
			// Turn change: every unit's acted flag is cleared, player units are counted as ready
			// and the side flips. The player's turn starts on the leader; the enemy's turn resets
			// the scan index used by mode 1.
			case 7:
				Engine.readyUnitCount = 0;
				for (int i = 0; i < Engine.unitCount; i++) {
					if (Engine.unitSlots[i] != null) {
						Engine.unitSlots[i].acted = false;
						if (Engine.unitSlots[i].side == 0) {
							Engine.readyUnitCount++;
						}
					}
				}
				playerTurn = !playerTurn;
				Engine.subState = 10;
				if (playerTurn) {
					Engine.centerViewOn(Engine.unitSlots[Engine.leaderSlot]);
					Engine.moveCursorTo(Engine.unitSlots[Engine.leaderSlot]);
					Engine.unitSlots[Engine.leaderSlot].select();
					break;
				}
				Engine.menuCursor = 0;
				break;
			// On the enemy turn, the view focuses on the unit the AI is attacking.
			case 8:
				attacking = false;
				Engine.subState = 4;
				Engine.stepCounter = 0;
				if (playerTurn) {
					break;
				}
				setFocus(Engine.unitSlots[Engine.aiTargetSlot].tileY, Engine.unitSlots[Engine.aiTargetSlot].tileX);
				break;
			case 10:
				Engine.stepCounter = 10;
				Engine.subState = 0;
				Engine.centerViewOn(Engine.unitSlots[Engine.leaderSlot]);
				Engine.moveCursorTo(Engine.unitSlots[Engine.leaderSlot]);
				Engine.unitSlots[Engine.leaderSlot].select();
				break;
			// Victory and defeat each make their track current and play it once.
			case 11:
				Engine.subState = 10;
				playSound(stateEnding);
				playMusic(false);
				break;
			case 12:
				Engine.subState = 10;
				playSound(stateLoad);
				playMusic(false);
				break;
			default:
				break;
			}
			break;
		case 4:
			prevMode = campScreen;
			campScreen = state;
			switch (campScreen) {
			case 0:
				iconAnim = -1;
				fadeStep = 0;
				break;
			// Loads the story text for the current stage from /gut followed by the stage number
			// and .txt.
			case 1: {
				Engine.subState = 0;
				Engine.menuCursor = 188;
				fadeStep = 0;
				storyLines = MapLoader.readTextLines(new StringBuffer().append("/gut").append(Engine.mapStage).append(".txt").toString());
				break;
			}
			case 2:
				Engine.subState = 0;
				Engine.menuCursor = 0;
				break;
			case 3:
				itemUsed = false;
				savedListPage = 0;
				savedListCursor = 0;
				Engine.itemListSize = 5;
				Engine.unitListSize = 5;
				Engine.subState = 0;
				Engine.scrollOffset = 0;
				Engine.listCursor = 0;
				Engine.fillUnitList(Engine.unitListSize, false, (byte) 0);
				Engine.selectedUnit = Engine.allyUnits[0];
				break;
			case 4:
				Engine.subState = 0;
				Engine.itemListSize = 5;
				Engine.scrollOffset = 0;
				Engine.listCursor = 0;
				Engine.fillItemList(Engine.itemListSize, (byte) 2);
				break;
			// With Engine.scrollState 0 no unit is preselected; otherwise the first ally is.
			case 5:
				Engine.subState = 0;
				Engine.scrollOffset = 0;
				Engine.listCursor = 0;
				Engine.unitListSize = 5;
				Engine.fillUnitList(Engine.unitListSize, false, (byte) 2);
				if (Engine.scrollState != 0) {
					Engine.selectedUnit = Engine.allyUnits[0];
					break;
				}
				Engine.selectedUnit = null;
				break;
			case 6:
				Engine.subState = 0;
				Engine.stepCounter = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resumes music only on the menu screen; a battle stays in the pause mode that hideNotify set.
	 */
	protected void showNotify() {
		if (KEY_SEED_9 != CheckTable.values[9]) {
			return;
		}
		if (getScreenState() == 2) {
			playMusic(true);
		}
	}

	/**
	 * Clearing gameThread ends run's loop after its current pass.
	 */
	public synchronized void stopThread() {
		if (KEY_SEED_10 != CheckTable.values[10]) {
			return;
		}
		gameThread = null;
	}

	public void stopMusic() {
		if (KEY_SEED_13 != CheckTable.values[13]) {
			return;
		}
		if (stateCurrent != null) {
			stateCurrent.stop();
		}
	}
}
