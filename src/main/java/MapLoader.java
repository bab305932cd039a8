/*
 * Loads and frees game resources on a background thread, writing them into fields of the canvas
 * (cast to GameScreen) and into static fields of GameState2. startLoad or setActive stores a mode,
 * clears resourcesReady and starts a thread whose run dispatches on that mode. Modes -2 and -1
 * only run AI planning or reachability. Modes 2 to 5 load menu, battle, shop or in-game interface
 * resources, then set loadTarget to 100 and wait for loadProgress to catch up before reporting
 * readiness. Load methods use animFlag, fadeFlag and ready so repeated calls skip reloading, and
 * the release methods null references and request garbage collection. Each method except the
 * constructor first compares guardA or guardB with an entry of KeyGuard.guardCodes and returns
 * early on a mismatch.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 資源載入類別
 */
public class MapLoader implements Runnable {

	/** 安全檢查碼A */
	public static int guardA = 63671;

	/** 遊戲畫面 */
	private BattleCanvas canvas;

	/** 載入模式 */
	private byte mode;

	/** 捕捉載入執行緒的參考 */
	private Thread thread = null;

	/** 安全檢查碼B */
	public static int guardB = 14632;

	/**
	 * 建構式
	 * @param canvas BattleCanvas
	 */
	public MapLoader(BattleCanvas canvas) {
		// Mode -1 is the reachability-only mode in run, so a thread started before any mode is set
		// would call computeReachable.
		mode = -1;
		this.canvas = canvas;
	}

	/**
	 * 載入Map的場景
	 */
	public void loadMap() {
		// On a mismatch tileImages and all map state are left exactly as they were.
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		((GameScreen)canvas).tileImages = new Image[120];

		// An exception thrown outside the inner tile-reading block is caught at the end and only
		// printed, so any arrays already replaced above stay replaced.
		try {
			// 取得地圖資料
			DataInputStream dataStream = GameState2.openDataStream("/map" + GameState2.mapStage + ".dat");

			// 與地圖相關的資料
			byte[] mapInfo = GameState2.getStageSetup();

			// 取得大小
			GameState2.mapWidth = mapInfo[1];
			// mapInfo holds the stage's tile-sheet number at index 0, then the map width and
			// height in tiles at indexes 1 and 2.
			GameState2.mapHeight = mapInfo[2];

			// 計算地圖的像素大小 (每格 24 像素)
			GameState2.mapPixelWidth = 24 * GameState2.mapWidth;
			// For example, a 20x30-tile map gives 480x720 pixels.
			GameState2.mapPixelHeight = 24 * GameState2.mapHeight;

			// 視窗座標的最大值
			GameState2.maxViewX = GameState2.mapPixelWidth - BaseCanvas.SCREEN_WIDTH;
			// These are the largest scroll offsets that keep the view inside the map. The vertical
			// view height is panelY, not the full screen height, so a 480-pixel-wide map gives
			// maxViewX = 480 - 176 = 304.
			GameState2.maxViewY = GameState2.mapPixelHeight - GameState2.panelY;

			// Buffer
			canvas.backBuffers[0] = Image.createImage(BaseCanvas.SCREEN_WIDTH, GameState2.panelY);
			// Both back buffers cover the map view area, screen width by panelY, and are allocated
			// on every load; releaseMap clears them.
			canvas.backBuffers[1] = Image.createImage(BaseCanvas.SCREEN_WIDTH, GameState2.panelY);
			((GameScreen)canvas).tileImages = new Image[120];

			// 建立資料
			GameState2.tileMap = new byte[GameState2.mapHeight][GameState2.mapWidth];
			// All grids are indexed [row][column], that is [y][x], and start all false or zero.
			GameState2.reachable = new boolean[GameState2.mapHeight][GameState2.mapWidth];
			GameState2.moveCostMap = new byte[GameState2.mapHeight][GameState2.mapWidth];
			GameState2.markMap = new boolean[GameState2.mapHeight][GameState2.mapWidth];
			// showMarks stays false unless the stage switch below marks cells.
			GameState2.showMarks = false;

			// Stage 1 marks all of row 29, stage 5 marks all of column 0, and stage 12 marks the
			// single cell at row 0, column 6. These fixed indexes need a map large enough to hold
			// them; otherwise the exception aborts the rest of the load through the outer catch.
			switch (GameState2.mapStage) {
				case 1:
					for (byte i = 0; i < GameState2.mapWidth; i++) {
						GameState2.markMap[29][i] = true;
					}
					GameState2.showMarks = true;
					break;

				case 5:
					for (byte i = 0; i < GameState2.mapHeight; i++) {
						GameState2.markMap[i][0] = true;
					}
					GameState2.showMarks = true;
					break;

				case 12:
					GameState2.markMap[0][6] = true;
					GameState2.showMarks = true;
					break;
			}

			// 標記地圖上用到的圖塊
			boolean[] flags = new boolean[120];

			// A read failure here is only logged and loading goes on with the tiles read so far,
			// the rest staying 0.
			try {
				for (int i = 0; i < GameState2.mapHeight; i++) {
					for (int j = 0; j < GameState2.mapWidth; j++) {
						// Bytes are read row by row, width bytes per row, so a 20x30 map reads 600
						// bytes.
						GameState2.tileMap[i][j] = dataStream.readByte();
						// Each tile byte is used directly as an index into the 120 flags, so tile
						// ids must be 0..119.
						flags[GameState2.tileMap[i][j]] = true;
					}
				}
				dataStream.close();
			}
			catch (Exception ex) {
				GameState2.log("map:" + GameState2.mapStage + " data is load failed.");
			}

			// 載入共用的圖塊
			Image mapImage = GameState2.loadImage("/map0.png");
			// Ids 0..59 are cropped from the shared /map0.png sheet, only where flags shows the id
			// is used on this map.
			for (byte i = 0; i < 60; i++) {
				if (flags[i]) {
					((GameScreen)canvas).tileImages[i] = GameState2.cropIcon(i, mapImage);
				}
			}
			// Dropping the shared sheet before loading the stage sheet means both need not be held
			// in memory at once.
			mapImage = null;

			// 該關卡專用的圖塊
			mapImage = GameState2.loadImage("/map" + mapInfo[0] + ".png");

			// Ids 60..119 are cropped from the stage's own sheet at id minus 60; for example, tile
			// 75 becomes icon 15 of that sheet.
			for (byte i = 60; i < flags.length; i++) {
				if (flags[i]) {
					((GameScreen)canvas).tileImages[i] = GameState2.cropIcon((byte)(i - 60), mapImage);
				}
			}
			mapImage = null;
		}
		catch (Exception ex) {
			// 無法載入該地圖時則顯示訊息
			ex.printStackTrace();
		}
	}

	/**
	 * 載入相關的圖片資料
	 */
	public void loadMenuResources() {
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		// animFlag makes the images, texts and music load only once. The menu music below is
		// played on every call, whether or not anything was loaded.
		if (!((GameScreen)canvas).animFlag) {
			// 標題與按鈕
			((GameScreen)canvas).bannerImage = GameState2.loadImageOr("/menu.png", ((GameScreen)canvas).bannerImage, 20);
			// The null checks keep any sheet or text already loaded instead of building it again.
			if (((GameScreen)canvas).menuSprite == null) {
				((GameScreen)canvas).menuSprite = new SpriteSheet("/menu_word.png", 8, 24, 0, false);
			}
			if (((GameScreen)canvas).statusSprite == null) {
				((GameScreen)canvas).statusSprite = new SpriteSheet("/menu_target.png", 1, 0, 0, true);
			}

			// 文字資料
			if (((GameScreen)canvas).textLinesD == null) {
				((GameScreen)canvas).textLinesD = readTextLines("/help.txt");
			}
			if (((GameScreen)canvas).textLinesA == null) {
				((GameScreen)canvas).textLinesA = readTextLines("/about.txt");
			}

			// 音樂
			((GameScreen)canvas).stateMenu = new Sound("/sound_back.mid");

			((GameScreen)canvas).animFlag = true;
		}

		// 遊戲的狀態
		((GameScreen)canvas).playSound(((GameScreen)canvas).stateMenu);
	}

	/**
	 * 載入商店的資料
	 */
	public void loadShopResources() {
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		// fadeFlag makes the shop images load only once, but createRecruits below runs on every
		// call.
		if (!((GameScreen)canvas).fadeFlag) {
			((GameScreen)canvas).campIcons = new SpriteSheet("/sel_menu.png", 6, 6, 0, false);
			((GameScreen)canvas).effectSprite = new SpriteSheet("/sel_menu_select1.png", 3, 10, 0, false);
			((GameScreen)canvas).iconSprite = new SpriteSheet("/sel_menu_select0.png", 1, 3, 0, false);
			((GameScreen)canvas).screenBuffer = Image.createImage(BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);

			((GameScreen)canvas).iconImage = GameState2.loadImage("/facia_shop.png");
			((GameScreen)canvas).panelImage = GameState2.loadImage("/facia_pub.png");
			((GameScreen)canvas).frameImage = GameState2.loadImage("/facia_cure.png");
			((GameScreen)canvas).cursorImage = GameState2.loadImage("/back_select.png");

			((GameScreen)canvas).fadeFlag = true;
		}

		GameState2.createRecruits();
	}

	/**
	 * 讀取文字資料
	 * @param fileName String
	 * @return String[]
	 */
	public static String[] readTextLines(String fileName) {
		// A guard mismatch returns null rather than an array, and the caller stores that null.
		if (guardA != KeyGuard.guardCodes[18]) {
			return null;
		}

		DataInputStream dataStream = GameState2.openTextResource(fileName);
		char ch;
		String[] lines = null;

		try {
			// 取得檔案的行數
			ch = dataStream.readChar();
			// The file opens with a two-digit line count stored as chars; for example '1','2'
			// gives (49-48)*10 + (50-48) = 12 lines.
			lines = new String[(ch - BaseCanvas.CHAR_ZERO) * 10
			 + (dataStream.readChar() - BaseCanvas.CHAR_ZERO)];

			// 回行
			dataStream.readChar();
			// These two reads skip the line break after the count.
			dataStream.readChar();

			// 逐行取得檔案的內容
			for (int i = 0; i < lines.length; i++) {
				lines[i] = "";
				// Each line is read up to a carriage return (13); the read after the loop skips
				// the character that follows it.
				while ( (ch = dataStream.readChar()) != 13) {
					// '#' ends the text early; the current line keeps what was read before it, and
					// later entries stay null while the array keeps its declared length.
					if (ch == '#') {
						dataStream.close();
						return lines;
					}
					lines[i] += ch;
				}
				dataStream.readChar();
			}
			dataStream.close();
		}
		catch (IOException ex) {
			// Running out of data before all counted lines are read raises EOFException and lands
			// here. The partly filled array is then returned, or null if even the count could not
			// be read.
			GameState2.log("text:" + fileName + " is load failed.");
		}

		return lines;
	}

	/**
	 * 載入角色的圖片
	 */
	public void loadRoleSprites() {
		// Fills spriteGrid[team][unit][action] for both teams and units 0..8, where action 0 is
		// idle, 1 walk and 2 attack. Units 5 and 6 reuse their attack sheet for walking, and units
		// 9 and 10 load one set that both teams share. spriteRow then gets one end sheet per unit,
		// and spriteList six effect sheets. All indexes fit the array sizes that releaseSprites
		// allocates: 2x11x3, 11 and 6. Those arrays must exist before this runs.
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		// 開始載入圖片
		for (byte team = 0; team < 2; team++) {
			// 劍兵
			((GameScreen)canvas).spriteGrid[team][0][0] = new SpriteSheet("/role/footman_sword_" + team +
			 "_0.png", 3, -1, 0, false, new byte[] {0, 1, 2, 0}); // 待機
			((GameScreen)canvas).spriteGrid[team][0][1] = new SpriteSheet("/role/footman_sword_" + team +
			 "_1.png", 3, 0, 0, false, new byte[] {0, 1, 0, 2}); // 走路
			((GameScreen)canvas).spriteGrid[team][0][2] = new SpriteSheet("/role/footman_sword_" + team +
			 "_2.png", 3, 1, 1, true, new byte[] {0, 1, 2, 0}); // 攻擊

			// 步兵
			((GameScreen)canvas).spriteGrid[team][1][0] = new SpriteSheet("/role/footman_goth_" + team +
			 "_0.png", 4, 0, 0, false, new byte[] {0, 1, 2, 3}); // 待機
			((GameScreen)canvas).spriteGrid[team][1][1] = new SpriteSheet("/role/footman_goth_" + team +
			 "_1.png", 4, 0, 0, false, new byte[] {0, 1, 2, 3}); // 走路
			((GameScreen)canvas).spriteGrid[team][1][2] = new SpriteSheet("/role/footman_goth_" + team +
			 "_2.png", 4, 2, 0, true, new byte[] {0, 1, 2, 3}); // 攻擊

			// 弓兵
			((GameScreen)canvas).spriteGrid[team][2][0] = new SpriteSheet("/role/footman_bow_" + team +
			 "_0.png", 3, 0, 0, false, new byte[] {0, 1, 0, 2}); // 待機
			((GameScreen)canvas).spriteGrid[team][2][1] = new SpriteSheet("/role/footman_bow_" + team +
			 "_1.png", 4, 0, 0, false, new byte[] {0, 1, 2, 3}); // 走路
			((GameScreen)canvas).spriteGrid[team][2][2] = new SpriteSheet("/role/footman_bow_" + team +
			 "_2.png", 3, 0, 0, true, new byte[] {0, 1, 0, 2}); // 攻擊

			// 騎兵
			((GameScreen)canvas).spriteGrid[team][3][0] = new SpriteSheet("/role/cavalry_lance_" +
			 team + "_0.png", 3, 3, 5, false, new byte[] {0, 1, 2, 1}); // 待機
			((GameScreen)canvas).spriteGrid[team][3][1] = new SpriteSheet("/role/cavalry_lance_" +
			 team + "_1.png", 3, 3, 5, false, new byte[] {0, 1, 2, 1}); // 走路
			((GameScreen)canvas).spriteGrid[team][3][2] = new SpriteSheet("/role/cavalry_lance_" +
			 team + "_2.png", 4, 7, 3, true, new byte[] {0, 1, 2, 3}); // 攻擊

			// 弓騎兵
			((GameScreen)canvas).spriteGrid[team][4][0] = new SpriteSheet("/role/cavalry_bow_" + team +
			 "_0.png", 3, 0, 0, false, new byte[] {0, 1, 1, 2}); // 待機
			((GameScreen)canvas).spriteGrid[team][4][1] = new SpriteSheet("/role/cavalry_bow_" + team +
			 "_1.png", 4, 0, 0, false, new byte[] {0, 1, 2, 3}); // 走路
			((GameScreen)canvas).spriteGrid[team][4][2] = new SpriteSheet("/role/cavalry_bow_" + team +
			 "_2.png", 3, 0, 1, true, new byte[] {0, 1, 1, 2}); // 攻擊

			// 文士
			((GameScreen)canvas).spriteGrid[team][5][0] = new SpriteSheet("/role/footman_counsellor_" +
			 team + "_0.png", 3, -1, 0, false, new byte[] {0, 1, 2, 0}); // 待機
			((GameScreen)canvas).spriteGrid[team][5][2] = new SpriteSheet("/role/footman_counsellor_" +
			 team + "_2.png", 3, 1, 0, true, new byte[] {0, 1, 0, 2}); // 攻擊
			((GameScreen)canvas).spriteGrid[team][5][1] = ((GameScreen)canvas).spriteGrid[team][5][2]; // 走路

			// 醫生
			((GameScreen)canvas).spriteGrid[team][6][0] = new SpriteSheet("/role/footman_doctor_" +
			 team + "_0.png", 3, -2, 1, false, new byte[] {0, 1, 0, 2}); // 待機
			((GameScreen)canvas).spriteGrid[team][6][2] = new SpriteSheet("/role/footman_doctor_" +
			 team + "_2.png", 4, -3, 0, true, new byte[] {0, 1, 2, 3}); // 攻擊
			((GameScreen)canvas).spriteGrid[team][6][1] = ((GameScreen)canvas).spriteGrid[team][6][2]; // 走路

			// 大砲
			((GameScreen)canvas).spriteGrid[team][7][0] = new SpriteSheet("/role/mangonel_" + team +
			 "_0.png", 3, -2, 0, false, new byte[] {0, 1, 0, 2}); // 待機
			((GameScreen)canvas).spriteGrid[team][7][1] = new SpriteSheet("/role/mangonel_" + team +
			 "_1.png", 3, -2, -1, false, new byte[] {0, 1, 0, 2}); // 走路
			((GameScreen)canvas).spriteGrid[team][7][2] = new SpriteSheet("/role/mangonel_" + team +
			 "_2.png", 4, 0, -1, true, new byte[] {0, 1, 2, 3}); // 攻擊

			// AGA
			((GameScreen)canvas).spriteGrid[team][8][0] = new SpriteSheet("/role/aga_" +
			 team + "_0.png", 3, -3, 3, false, new byte[] {0, 1, 2, 0}); // 待機
			((GameScreen)canvas).spriteGrid[team][8][1] = new SpriteSheet("/role/aga_" +
			 team + "_1.png", 3, 0, 4, false, new byte[] {0, 1, 1, 2}); // 走路
			((GameScreen)canvas).spriteGrid[team][8][2] = new SpriteSheet("/role/aga_" +
			 team + "_2.png", 4, 1, 3, true, new byte[] {0, 1, 2, 3}); // 攻擊
		}

		// 關公
		((GameScreen)canvas).spriteGrid[0][9][0] = new SpriteSheet("/role/guanyu_0" +
		 ".png", 3, 0, 7, false, new byte[] {0, 1, 2, 0}); // 待機
		((GameScreen)canvas).spriteGrid[0][9][1] = new SpriteSheet("/role/guanyu_1" +
		 ".png", 3, 3, 5, false, new byte[] {0, 1, 2, 0}); // 走路
		((GameScreen)canvas).spriteGrid[0][9][2] = new SpriteSheet("/role/guanyu_2" +
		 ".png", 4, 9, 2, true, new byte[] {0, 1, 2, 3}); // 攻擊

		// 呂布
		((GameScreen)canvas).spriteGrid[0][10][0] = new SpriteSheet("/role/lvbu_0" +
		 ".png", 3, -1, 5, false, new byte[] {0, 1, 2, 1}); // 待機
		((GameScreen)canvas).spriteGrid[0][10][1] = new SpriteSheet("/role/lvbu_1" +
		 ".png", 3, 2, 5, false, new byte[] {0, 1, 2, 1}); // 走路
		((GameScreen)canvas).spriteGrid[0][10][2] = new SpriteSheet("/role/lvbu_2" +
		 ".png", 4, 6, 6, true, new byte[] {0, 1, 2, 3}); // 攻擊
		// 敵方共用相同的圖片
		((GameScreen)canvas).spriteGrid[1][9][0] = ((GameScreen)canvas).spriteGrid[0][9][0];
		((GameScreen)canvas).spriteGrid[1][9][1] = ((GameScreen)canvas).spriteGrid[0][9][1];
		((GameScreen)canvas).spriteGrid[1][9][2] = ((GameScreen)canvas).spriteGrid[0][9][2];
		((GameScreen)canvas).spriteGrid[1][10][0] = ((GameScreen)canvas).spriteGrid[0][10][0];
		((GameScreen)canvas).spriteGrid[1][10][1] = ((GameScreen)canvas).spriteGrid[0][10][1];
		((GameScreen)canvas).spriteGrid[1][10][2] = ((GameScreen)canvas).spriteGrid[0][10][2];

		// 角色結束時的效果
		((GameScreen)canvas).spriteRow[0] = new SpriteSheet("/role/footman_sword_end.png", 4, 0, 1, false); // 劍兵
		((GameScreen)canvas).spriteRow[1] = new SpriteSheet("/role/footman_goth_end.png", 4, 0, 0, false); // 步兵
		((GameScreen)canvas).spriteRow[2] = new SpriteSheet("/role/footman_bow_end.png", 4, 0, 0, false); // 弓兵
		((GameScreen)canvas).spriteRow[3] = new SpriteSheet("/role/cavalry_lance_end.png", 4, 3, 1, false); // 騎兵
		((GameScreen)canvas).spriteRow[4] = new SpriteSheet("/role/cavalry_bow_end.png", 4, 0, 1, false); // 弓騎兵
		((GameScreen)canvas).spriteRow[5] = new SpriteSheet("/role/footman_counsellor_end.png", 4, 0, 0, false); // 謀士
		((GameScreen)canvas).spriteRow[6] = new SpriteSheet("/role/footman_doctor_end.png", 4, -2, 0, false); // 醫生
		((GameScreen)canvas).spriteRow[7] = new SpriteSheet("/role/mangonel_end.png", 4, 0, -3, false); // 大炮
		((GameScreen)canvas).spriteRow[8] = new SpriteSheet("/role/aga_end.png", 4, 0, 3, false); // AGA
		((GameScreen)canvas).spriteRow[9] = new SpriteSheet("/role/guanyu_end.png", 4, 4, 2, false); // 關公
		((GameScreen)canvas).spriteRow[10] = new SpriteSheet("/role/lvbu_end.png", 4, 3, 5, false); // 呂布

		// EFFECT
		((GameScreen)canvas).spriteList[0] = new SpriteSheet("/eff_fire.png", 3, -3, 1, false); // 文士火計
		((GameScreen)canvas).spriteList[1] = new SpriteSheet("/eff_water.png", 4, -1, 7, false); // 水計
		((GameScreen)canvas).spriteList[2] = new SpriteSheet("/eff_wind.png", 3, 3, 1, false); // 風計
		((GameScreen)canvas).spriteList[3] = new SpriteSheet("/eff_chop.png", 3, -4, -4, false); // 戟兵戟
		((GameScreen)canvas).spriteList[4] = new SpriteSheet("/eff_cure.png", 3, -3, -4, false); // 回復效果
		((GameScreen)canvas).spriteList[5] = new SpriteSheet("/eff_stone.png", 3, 5, 11, false); // 小石頭
	}

	/**
	 * 載入音樂，及旁邊顯示的資料
	 */
	public void loadSoundAndAreas() {
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		// ready makes this body run only once, until releaseAll(true) clears it again.
		if (!canvas.ready) {
			// sprites
			loadRoleSprites();

			// image
			((GameScreen)canvas).cursorSprite = new SpriteSheet("/unit_select.png", 1, 0, 0, false);
			((GameScreen)canvas).moveOverlay = GameState2.loadImage("/move_area.png");
			((GameScreen)canvas).attackOverlay = GameState2.loadImage("/attack_area.png");
			((GameScreen)canvas).markOverlay = GameState2.loadImage("/target_area.png");
			((GameScreen)canvas).menuBackImage = GameState2.loadImage("/frame_down.png");
			canvas.ready = true;

			// 音樂
			((GameScreen)canvas).attackSound = new Sound("/sound_eff_attack.mid");
			((GameScreen)canvas).magicSound = new Sound("/sound_eff_magic.mid");
			((GameScreen)canvas).healSound = new Sound("/sound_eff_cure.mid");
			((GameScreen)canvas).levelUpSound = new Sound("/sound_eff_lvup.mid");
			((GameScreen)canvas).stateEnding = new Sound("/sound_eff_win.mid");
			((GameScreen)canvas).stateLoad = new Sound("/sound_eff_failed.mid");
			((GameScreen)canvas).stateCurrent = null;
		}
	}

	/**
	 * 釋放地圖資源
	 */
	public void releaseMap() {
		// Only the tile map, tile images and back buffers are dropped; reachable, moveCostMap and
		// markMap are kept until the next loadMap replaces them.
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		// 地圖資料與圖塊
		GameState2.tileMap = null;
		((GameScreen)canvas).tileImages = null;

		// Buffer
		canvas.backBuffers[0] = null;
		canvas.backBuffers[1] = null;

		// Collection is requested so the dropped images can be reclaimed before the next map load
		// allocates new ones.
		System.gc();
	}

	/**
	 * Apart from the guard check this method has no effect, and the same holds for onExit.
	 */
	public void onEnter() {
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}
	}

	public void onExit() {
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}
	}

	/**
	 * 釋放角色圖片資源
	 */
	public void releaseSprites() {
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		((GameScreen)canvas).spriteGrid = null;
		((GameScreen)canvas).spriteRow = null;
		((GameScreen)canvas).spriteList = null;
		// Collection runs while nothing refers to the old sheets. Fresh empty arrays are then
		// built for loadRoleSprites to fill, so a later loadRoleSprites does not hit null arrays.
		System.gc();

		// 重建
		((GameScreen)canvas).spriteGrid = new SpriteSheet[2][11][3];
		((GameScreen)canvas).spriteRow = new SpriteSheet[11];
		((GameScreen)canvas).spriteList = new SpriteSheet[6];
	}

	/**
	 * 釋放所有的資源
	 * @param released boolean
	 */
	public void releaseAll(boolean released) {
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		// With false nothing is released. With true, map and sprite resources, overlays and sounds
		// are dropped, and ready is cleared so loadSoundAndAreas reloads everything on the next
		// battle load.
		if (released) {
			// 地圖資源
			releaseMap();

			// 角色資源
			releaseSprites();

			// 光標
			((GameScreen)canvas).moveOverlay = null;
			((GameScreen)canvas).attackOverlay = null;
			((GameScreen)canvas).markOverlay = null;
			((GameScreen)canvas).menuBackImage = null;
			((GameScreen)canvas).cursorSprite = null;

			// 音樂
			((GameScreen)canvas).attackSound = null;
			((GameScreen)canvas).magicSound = null;
			((GameScreen)canvas).healSound = null;
			((GameScreen)canvas).levelUpSound = null;
			((GameScreen)canvas).stateEnding = null;
			((GameScreen)canvas).stateLoad = null;
			((GameScreen)canvas).stateCurrent = null;

			canvas.ready = false;
		}
	}

	/**
	 * 執行緒執行
	 */
	public void run() {
		// On a guard mismatch resourcesReady is never set back to true, so the load started by
		// startLoad or setActive never reports completion.
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		// Any exception from a load step is swallowed, so a failed load still goes on to the
		// progress wait and reports ready.
		try {
			switch (mode) {
				// Modes -2 and -1 only compute: they set resourcesReady and return without
				// touching loadTarget or waiting for progress.
				case -2:
					canvas.planAiMove();
					((GameScreen)canvas).resourcesReady = true;
					return;

				case -1:
					canvas.computeReachable();
					((GameScreen)canvas).resourcesReady = true;
					return;

				case 2:
					// 載入選項所需要的資源
					loadMenuResources();
					break;

				// Mode 3 prepares a battle. With savedIndex 1 the state comes from loadGame.
				// Otherwise the old map is released, the stage map is loaded, then loadLevel runs
				// and the stage's /dialogN.txt dialog opens, in that order.
				case 3:
					// 載入音樂
					loadSoundAndAreas();

					// 關卡資料
					if (((GameScreen)canvas).savedIndex == 1) {
						((GameScreen)canvas).loadGame();
						((GameScreen)canvas).continueFlag = true;
					}
					else {
						// 釋放資源
						releaseMap();

						// 載入該關卡地圖的資訊
						loadMap();
						// 載入角色的資訊
						canvas.loadLevel();
						// 開啟關卡對話
						((GameScreen)canvas).openDialog(2, 8, "/dialog" +
						 GameState2.mapStage + ".txt");
						((GameScreen)canvas).continueFlag = true;
					}
					break;

				case 4:
					// 載入商店所需要的資源
					loadShopResources();
					break;

				// Mode 5 loads the in-game interface arrows, corners, paper tiles, scroll and menu
				// background, and the portraits that splitImage cuts from /photos.png.
				case 5:
					// 載入遊戲中介面的資源
					((GameScreen)canvas).spriteCursorB = new SpriteSheet("/arrow_up.png", 2, 6, 0, false);
					((GameScreen)canvas).spriteCursorA = new SpriteSheet("/arrow_down.png", 2, 6, 0, false);
					((GameScreen)canvas).spriteFrameRight = new SpriteSheet("/corner_up.png", 1, 0, 0, true);
					((GameScreen)canvas).spriteFrameLeft = new SpriteSheet("/corner_down.png", 1, 0, 0, true);
					((GameScreen)canvas).tileImageB = GameState2.loadImageOr("/paper_up.png", ((GameScreen)canvas).tileImageB, 5);
					((GameScreen)canvas).tileImageA = GameState2.loadImageOr("/paper_down.png", ((GameScreen)canvas).tileImageA, 5);
					((GameScreen)canvas).panelSprite = new SpriteSheet("/scroll.png", 3, 10, 0, true);
					((GameScreen)canvas).backgroundImage = GameState2.loadImageOr("/menu_back.png", ((GameScreen)canvas).backgroundImage, 30);
					((GameScreen)canvas).portraits = GameState2.splitImage(3, 4, 32, 32, GameState2.
					 loadImage("/photos.png"));
					break;
			}
		}
		catch (Exception e) {
		}

		// 載入完成，等待進度跑完
		GameState2.loadTarget = 100;
		// Loading is done, but the thread waits in 50 ms steps until loadProgress reaches 100, so
		// the screen's progress bar can finish first.
		synchronized (this) {
			try {
				// wait needs this object's monitor, which the synchronized block holds. An
				// interrupt leaves the loop early and is ignored, so readiness can then be
				// reported before progress reaches 100.
				while (GameState2.loadProgress < 100) {
					wait(50);
				}
			}
			catch (InterruptedException ex) {
				// 忽略發生的錯誤
			}
		}

		// 結束執行緒
		mode = -1;
		((GameScreen)canvas).resourcesReady = true;
	}

	/**
	 * 開始載入執行緒
	 */
	public void setActive(boolean loadEnd) {
		// RESET
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		// 開始新的執行緒
		thread = new Thread(this);
		((GameScreen)canvas).resourcesReady = false;
		// true picks mode -1 (computeReachable) and false picks -2 (planAiMove). Unlike startLoad,
		// the progress values are left alone, since these modes return before the progress wait.
		mode = (byte) (loadEnd ? -1 : -2);

		// mode and resourcesReady are set before start, so the new thread is guaranteed to see
		// them.
		thread.start();
	}

	/**
	 * 開始載入執行緒
	 */
	public void startLoad(byte loadMode) {
		// RESET
		if (guardA != KeyGuard.guardCodes[18]) {
			return;
		}

		// 開始新執行緒
		thread = new Thread(this);
		((GameScreen)canvas).resourcesReady = false;
		mode = loadMode;
		GameState2.loadTarget = 0;
		// Progress restarts from zero, and run raises loadTarget to 100 only once loading
		// finishes.
		GameState2.loadProgress = 0;
		// frameDelay is set to 10 while loading and back to 100 by stop.
		GameState2.frameDelay = 10;

		thread.start();
	}

	/**
	 * 停止載入執行緒
	 */
	public void stop() {
		if (guardB != KeyGuard.guardCodes[19]) {
			return;
		}

		// Only the reference is dropped; a running load thread is not interrupted and finishes its
		// current mode.
		thread = null;
		GameState2.frameDelay = 100;
	}
}
