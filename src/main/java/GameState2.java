/*
 * Shared static state and helpers for a tile-map battle game. Static fields hold the map grids,
 * two Unit pools (unitSlots on the battlefield, allyUnits as the roster), the cursor and view,
 * money, mapStage and list-scrolling state, and the methods read and change these directly. Every
 * method first compares one CHECK_ field with an IntegrityTable.KEYS entry and, when they differ,
 * returns at once with null, 0, false or nothing. Combat helpers derive damage, hit,
 * second-attack, heal and experience numbers from Unit stats and the weapon's entry in items. The
 * list fillers page ids into itemList or unitList through scrollOffset and scrollState, which
 * getMenuOptions and getItemInfo then read, and the stage tables and checkActionState branch on
 * mapStage, so it must be set before they run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState2 {
    public static final byte FLAG_ONE = 1;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_FOUR = 4;
    public static final byte TYPE_TWO = 2;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_THREE = 3;
    public static byte aiTargetSlot = 0;
    /**
     * Written by setupBattleState from the leader's tileX, while markerTileX takes the leader's
     * tileY, so this pair is stored row first.
     */
    public static byte markerTileY = 0;
    public static byte markerTileX = 0;
    /**
     * Room for 15 two-byte entries, with pathStep as the index into it.
     */
    public static byte[][] path = new byte[15][2];
    public static byte pathStep = 0;
    public static final byte MAX_BATTLE_TURN = 22;
    public static final byte STAGE_FLAG_A = 2;
    public static final byte STAGE_FLAG_B = 1;
    public static final byte STAGE_FLAG_C = 0;
    public static String[] typeNames = {
            "\u0441\u043e\u043b\u0434\u0430\u0442", "\u0432\u0430\u0440\u0432\u0430\u0440",
            "\u043b\u0443\u0447\u043d\u0438\u043a", "\u043a\u0430\u0432\u0430\u043b\u0435\u0440",
            "\u043e\u0444\u0438\u0446\u0435\u0440", "\u0441\u0442\u0440\u0430\u0442\u0435\u0433",
            "\u0434\u043e\u043a\u0442\u043e\u0440", "\u043c\u0430\u0448\u0438\u043d\u0430",
            "\u0433\u0435\u0440\u043e\u0439", "\u0442\u0438\u043f\u0430\u0436",
            "\u0437\u043b\u043e\u0434\u0435\u0439"};
    public static final byte DIR_UP = 0;
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_RIGHT = 3;
    public static final boolean DEBUG_ENABLED = true;
    public static final boolean DEBUG_ALWAYS = true;
    public static final byte DIFF_LOW = 1;
    public static final byte DIFF_MID = 2;
    public static final byte DIFF_HARD = 3;
    public static final byte DIFF_NONE = 0;
    public static final byte STATE_FACING_V = 6;
    public static final byte STATE_DEFEND = 3;
    public static final byte STATE_SKILL = 4;
    public static final byte STATE_DEAD = 0;
    public static final byte STATE_FACING_H = 5;
    public static final byte STATE_ATTACK = 1;
    public static final byte STATE_HURT = 2;
    public static final byte PHASE_START = 0;
    public static final byte PHASE_MAIN = 1;
    public static final byte PHASE_END = 2;
    public static final byte ITEM_NONE = 0;
    public static final byte ITEM_BOW = 1;
    public static final byte ITEM_SWORD = 2;
    public static String[] missionNames = {"\u0412\u0432\u0435\u0434\u0435\u043d\u0438\u0435",
            "\u0414\u0438\u043d\u0430\u0441\u0442\u0438\u044f \u0425\u0430\u043d\u044c",
            "\u0412\u0440\u0435\u043c\u044f \u043f\u0435\u0440\u0435\u043c\u0435\u043d",
            "\u0415\u0432\u043d\u0443\u0445\u0438",
            "\u041f\u0435\u0440\u0432\u044b\u0435 \u043d\u0435\u0443\u0434\u0430\u0447\u0438",
            "\u0416\u0435\u043b\u0442\u044b\u0435 \u043f\u043e\u0432\u044f\u0437\u043a\u0438",
            "\u041d\u0430\u0441\u043b\u0435\u0434\u043d\u0438\u043a\u0438", "\u0414\u0443\u043d \u0427\u0436\u043e",
            "\u0426\u0430\u043e \u0426\u0430\u043e", "\u041b\u043e\u044f\u043d",
            "\u0421\u043e\u043f\u0440\u043e\u0442\u0438\u0432\u043b\u0435\u043d\u0438\u0435",
            "\u0421\u044e\u0439\u0447\u0436\u043e\u0443",
            "\u041d\u0435\u0443\u0434\u0430\u0447\u0438 \u041b\u044e\u0439 \u0411\u0443",
            "\u0413\u0438\u0431\u0435\u043b\u044c \u0414\u0443\u043d \u0427\u0436\u043e",
            "\u0421\u044f\u043d\u044c-\u0434\u0438 \u0438 \u0426\u0430\u043e\u0426\u0430\u043e",
            "\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u0426\u0430\u043e\u0426\u0430\u043e",
            "\u042e\u0430\u043d\u044c \u0428\u0443",
            "\u041f\u043e\u0431\u0435\u0434\u044b \u0426\u0430\u043e \u0426\u0430\u043e",
            "\u0417\u0430\u0433\u043e\u0432\u043e\u0440",
            "\u041c\u0435\u0436 \u0434\u0432\u0443\u0445 \u043e\u0433\u043d\u0435\u0439",
            "\u0412\u043e\u0435\u043d\u043d\u044b\u0435 \u0443\u0441\u043f\u0435\u0445\u0438",
            "\u041a\u043e\u043d\u0435\u0446 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0438\u044f",
            "\u0411\u043e\u0440\u044c\u0431\u0430 \u0437\u0430 \u0442\u0438\u0442\u0443\u043b",
            "\u041d\u043e\u0432\u0430\u044f \u0434\u0438\u043d\u0430\u0441\u0442\u0438\u044f"};
    public static byte leaderSlot = 0;
    public static final byte TERRAIN_PLAIN = 2;
    public static final byte TERRAIN_HILL = 3;
    public static final byte TERRAIN_FOREST = 0;
    public static final byte TERRAIN_WATER = 1;
    public static final byte TERRAIN_CASTLE = 4;
    public static final int COUNT_FIVE = 5;
    public static final byte HEALTH_LIMIT = 20;
    public static final byte PARTY_MAX = 3;
    public static final byte POOL_SIZE = 50;
    public static final byte PARTY_CAP = 8;
    public static final byte ACT_CANCEL = 3;
    public static final byte ACT_ATTACK = 4;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_ZERO = 0;
    public static final byte MODE_TWO = 2;
    public static final byte ACT_WAIT = 5;
    public static final byte ACT_ITEM = 6;
    public static int frameDelay = 100;
    public static final byte CLASS_NONE = 0;
    public static final byte CLASS_C = 2;
    public static final byte CLASS_B = 1;
    public static final byte MAX_ENEMIES = 12;
    public static final boolean DEBUG_OFF = false;
    public static final byte PARTY_SIZE = 2;
    /**
     * centerViewOn subtracts half of this from a unit's pixelY, so it sets how far down the screen
     * a centred unit appears.
     */
    public static int panelY;
    public static final byte ORDER_SECOND = 1;
    public static final byte ORDER_FIRST = 0;
    public static final byte RANK_HIGH = 5;
    public static final byte RANK_MID = 4;
    public static final byte RANK_LOW2 = 2;
    public static final byte RANK_LOW3 = 3;
    public static final byte BASE_HP = 40;
    public static int scrollLeftEdge;
    public static int scrollRightEdge;
    public static int scrollTopEdge;
    public static int scrollBottomEdge;
    // для каждого этапа: первый элемент - уровень нанимаемых юнитов
    public static byte[][] stageRewards = {{2, 1, 10, 14, 6}, {3, 8, 15, 78}, {4, 39, 16, 30}, {5, 44, 31, 47},
            {6, 58, 9, 40}, {7, 74, 73}, {8, 52, 53}, {9, 65}, {10, 25}, {11}, {12}, {13, 46}, {14}};
    /**
     * The LABEL_ values are positions in LABEL_TABLE. getMenuOptions returns the same numbers, for
     * example 28 in menu 4 and 29 in menu 5.
     */
    public static final byte LABEL_SELL = 28;
    public static final byte LABEL_UNEQUIP = 24;
    public static final byte LABEL_UPGRADE = 30;
    public static final byte LABEL_EQUIP = 25;
    public static final byte LABEL_BUY = 27;
    public static final byte LABEL_EXIT = 23;
    public static final byte LABEL_BACK = 26;
    public static final byte LABEL_MAGIC_LIST = 22;
    public static final byte LABEL_HIRE = 29;
    public static final byte LABEL_MAIN_MENU = 32;
    /**
     * Also positions in LABEL_TABLE, resolved through getLabel.
     */
    public static final byte[] systemMenuLabels = {7, 8, 9, 10};
    public static final byte LABEL_SOUND_TITLE = 1;
    public static final byte LABEL_LOAD = 0;
    public static final byte LABEL_SOUND_NO = 3;
    public static final byte LABEL_MUSIC_NO = 6;
    public static final byte LABEL_MUSIC_YES = 5;
    public static final byte LABEL_CONTINUE = 33;
    public static final byte LABEL_SAVE_GAME = 31;
    public static final byte LABEL_TAKE_POSITION = 21;
    public static final byte LABEL_MUSIC_TITLE = 4;
    public static final byte LABEL_DEFEAT = 20;
    public static final byte LABEL_VICTORY = 19;
    public static final byte LABEL_STRIKE = 15;
    public static final byte LABEL_HEAL = 18;
    public static final byte LABEL_SPELL = 13;
    public static final byte LABEL_MOVE = 12;
    public static final byte LABEL_STATS = 14;
    public static final byte LABEL_ATTACK = 17;
    public static final byte LABEL_STOP = 16;
    /**
     * fillItemList takes 0, 1 and 2 as its mode. fillUnitList also uses 0, 1 and 2, meaning all
     * allies, allies with defeated set, and allies marked upgradeable.
     */
    public static final byte LIST_SHOP = 2;
    public static final byte LIST_FILTERED = 1;
    public static final byte LIST_FLAGGED = 2;
    public static final byte LIST_ALL = 0;
    public static final byte LIST_EXTRA = 3;
    /**
     * cropIcon uses the literal 24 for both sides, and the two sizes must agree with it.
     */
    public static final byte ICON_WIDTH = 24;
    public static final byte ICON_HEIGHT = 24;
    public static final byte EFFECT_HEAL = 8;
    public static final byte GRADE_LOW = 2;
    public static final byte GRADE_HIGH = 7;
    public static final byte FACING_EAST = 1;
    public static final byte FACING_WEST = 6;
    public static final byte FACING_NORTH = 0;
    public static final byte FACING_SOUTH = 3;
    public static final byte BASE_ATK = 4;
    public static final byte BASE_DEF = 5;
    public static final byte BASE_LUCK = 9;
    public static final byte BASE_MOVE = 5;
    public static final byte BASE_RANGE = 6;
    public static final byte BASE_AGI = 10;
    public static final byte BASE_INT = 8;
    public static final byte GRADE_SAVED = 2;
    public static final byte BASE_CHA = 4;
    public static final byte BASE_WIS = 7;
    public static final byte EFFECT_ZERO = 0;
    public static final byte LEVEL_EASY = 1;
    public static final byte UNIT_TIER = 3;
    public static final byte UNIT_MORALE = 10;
    /**
     * spawnUnit increments this only for side 1. checkActionState treats 0 or below as every enemy
     * gone on stages that use it.
     */
    public static byte enemyCount = 0;
    public static byte readyUnitCount = 0;
    public static byte unitCount = 0;
    /**
     * Number of filled allyUnits entries, which stay packed from index 0. addAlly fills the first
     * null slot, and removeAlly moves the last entry into the hole it leaves.
     */
    public static byte allyCount = 0;
    public static boolean soundOn;
    public static byte frameCounter;
    public static boolean[][] attackRange = null;
    public static boolean[][] reachable = null;
    public static boolean[][] markMap = null;
    public static byte[][] moveCostMap = null;
    /**
     * Ten rows at most, so the rows passed to fillItemList must not exceed 10. Unused rows are set
     * to -1.
     */
    public static byte[] itemList = new byte[10];
    /**
     * cursorRow and cursorCol are tile indices into unitMap, and cursorX and cursorY are pixels.
     * moveCursorTo sets all four from one unit.
     */
    public static byte cursorCol;
    public static byte cursorRow;
    public static int cursorX;
    public static int cursorY;
    public static byte itemListSize = 0;
    public static byte unitListSize = 6;
    /**
     * Same size limit and -1 filler as itemList. fillUnitList can also put -2 in row 0 for its
     * extra entry.
     */
    public static byte[] unitList = new byte[10];
    public static byte targetCol = 0;
    public static byte targetRow = 0;
    /**
     * Kept parallel to recruitUnits by index. hireRecruit removes the hired type and sets both
     * arrays to null once the last one is hired.
     */
    public static byte[] recruitTypes = {35, 41, 55, 61, 69, 80};
    /**
     * Read without a null check by getUpgradeCost and by getMenuOptions cases 0 and 1, so a unit
     * must be selected before those are called.
     */
    public static Unit selectedUnit = null;
    /**
     * Indexed by item id, where a Unit's weapon field is an id and -1 means none. fillItemList
     * mode 0 reads all 22 entries, so each must be non-null before a list is built.
     */
    public static ItemData[] items = new ItemData[22];
    public static int money = 0;
    /**
     * The stage tables cover 0 to 12. getShopItems falls to its default list for larger values,
     * while the other tables give null or do nothing.
     */
    public static int mapStage = 0;
    public static short turn = 0;
    public static boolean showMarks = false;
    public static boolean cameraSettled = true;
    /**
     * listLastRow, scrollOffset and listCursor are shared by both list fillers, so an offset left
     * by one list carries into the next fill unless it is reset.
     */
    public static byte listLastRow = 0;
    public static byte scrollOffset = 0;
    public static byte listCursor = 0;
    // 0 - пусто, 1 - начало, 2 - конец, 3 - середина, 4 - всё помещается
    public static byte scrollState = 0;
    public static byte loadTarget = 0;
    public static byte[][] tileMap = null;
    /**
     * unitMap[row][column] holds an index into unitSlots, or a negative value for an empty tile.
     */
    public static byte[][] unitMap = null;
    public static byte mapWidth;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int maxViewX;
    public static int maxViewY;
    public static byte mapHeight;
    /**
     * checkActionState only ever sets this to 1 or 2 and never back to 0.
     */
    public static byte battleResult = 0;
    /**
     * centerViewOn clamps viewX and viewY to between 0 and maxViewX or maxViewY.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int subState = 0;
    public static int menuCursor = 0;
    public static int stepCounter = 0;
    /**
     * checkActionState compares requiredTileY with a unit's tileX (column) and requiredTileX with
     * its tileY (row), so the names are crossed with respect to the axes.
     */
    public static byte requiredTileY = 0;
    public static byte requiredTileX = 0;
    /**
     * One generator shared by every random roll, read through nextRandomBits.
     */
    private static Random rng = new Random();
    public static byte savedTileX;
    public static byte savedTileY;
    public static int savedPixelX;
    public static int savedPixelY;
    /**
     * getConditionText indexes into these 14 lines by stage.
     */
    public static final String[] STORY_LINES = {"\u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0438\u0442\u044c \u0432\u0441\u0435\u0445 \u0432\u0440\u0430\u0433\u043e\u0432",
            "\u0433\u0438\u0431\u0435\u043b\u044c \u0426\u0430\u043e\u0426\u0430\u043e",
            "\u043f\u043e\u0442\u0435\u0440\u044f \u043b\u044e\u0431\u043e\u0433\u043e \u0438\u0437 \u0433\u0435\u0440\u043e\u0435\u0432",
            "\u0426\u0430\u043e\u0426\u0430\u043e \u0432 \u0436\u0435\u043b\u0442\u043e\u0439 \u0437\u043e\u043d\u0435",
            "\u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0438\u0442\u044c \u043c\u044f\u0442\u0435\u0436\u043d\u0438\u043a\u043e\u0432",
            "\u0426\u0430\u043e\u0426\u0430\u043e \u0432 \u0436\u0435\u043b\u0442\u043e\u0439 \u0437\u043e\u043d\u0435",
            "\u0433\u0438\u0431\u0435\u043b\u044c \u0426\u0430\u043e\u0426\u0430\u043e \u0438\u043b\u0438 \u0413\u0443\u043d\u0441\u0443\u043d\u044c",
            "\u0433\u0438\u0431\u0435\u043b\u044c \u0426\u0430\u043e\u0426\u0430\u043e \u0438\u043b\u0438 \u0413\u0443\u0430\u043d\u044c\u042e\u0439",
            "\u0433\u0438\u0431\u0435\u043b\u044c \u0426\u0430\u043e\u0426\u0430\u043e \u0438\u043b\u0438 \u0426\u0430\u043e\u041f\u044d\u0439",
            "\u0433\u0438\u0431\u0435\u043b\u044c \u0426\u0430\u043e\u0426\u0430\u043e \u0438\u043b\u0438 \u0421\u043e\u0432\u0435\u0442\u043d\u0438\u043a\u0430",
            "\u0441\u043c\u0435\u0440\u0442\u044c \u041b\u044e\u0411\u044d\u0439",
            "\u043f\u043e\u0431\u0435\u0433 \u041b\u044e\u0411\u044d\u0439 (\u0432 \u0436\u0435\u043b\u0442\u0443\u044e \u0437\u043e\u043d\u0443)",
            "\u043f\u0440\u0438\u0434\u0443\u0448\u0438\u0442\u044c \u0437\u0430\u0433\u043e\u0432\u043e\u0440 \u0432 \u043b\u0430\u0433\u0435\u0440\u0435",
            "\u0437\u0430\u043d\u044f\u0442\u044c \u043b\u0430\u0433\u0435\u0440\u044c"};
    /**
     * 34 entries, so valid indices for getLabel and getLabels run from 0 to 33.
     */
    private static String[] LABEL_TABLE = {"Load", "\u0417\u0412\u0423\u041a", "\u0414\u0430", "\u041d\u0435\u0442",
            "\u041c\u0423\u0417\u042b\u041a\u0410", "\u0414\u0430", "\u041d\u0435\u0442",
            "\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c", "\u0426\u0435\u043b\u044c",
            "\u0417\u0432\u0443\u043a", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", "",
            "\u0445\u043e\u0434", "\u043c\u0430\u0433\u0438\u044f", "\u0445\u0430\u0440-\u043a\u0430",
            "\u0443\u0434\u0430\u0440", "\u0441\u0442\u043e\u043f", "\u0430\u0442\u0430\u043a\u0430",
            "\u043b\u0435\u0447\u0438\u0442\u044c", "\u0411\u0410\u041d\u0417\u0410\u0419!!!",
            "\u041f\u0418\u041f\u0415\u0426!",
            "\u0437\u0430\u043d\u044f\u0442\u044c \u043f\u043e\u0437\u0438\u0446\u0438\u044e  ",
            "\u043c\u0430\u0433\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430\u044f",
            "\u0432\u044b\u0445\u043e\u0434", "\u0441\u043d\u044f\u0442\u044c \u043e\u0440\u0443\u0436\u0438\u0435",
            "\u043e\u0434\u0435\u0442\u044c \u043e\u0440\u0443\u0436\u0438\u0435",
            "\u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", "\u043a\u0443\u043f\u0438\u0442\u044c",
            "\u043f\u0440\u043e\u0434\u0430\u0442\u044c", "\u043d\u0430\u043d\u044f\u0442\u044c",
            "\u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c", "\u0441\u043e\u0445\u0440.\u0438\u0433\u0440\u0443",
            "\u0433\u043b.\u043c\u0435\u043d\u044e", "\u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c"};
    public static byte loadProgress = 0;
    /**
     * Built by createRecruits and shrunk by hireRecruit in step with recruitTypes.
     */
    public static Unit[] recruitUnits = null;
    /**
     * Battlefield units. Each Unit's slotIndex equals its position here, and unitMap refers to
     * units by that index.
     */
    public static Unit[] unitSlots = new Unit[50];
    public static Unit[] allyUnits = new Unit[50];
    // контрольные значения, сверяемые с IntegrityTable.KEYS
    public static int CHECK_A = 0xDA14;
    /**
     * CHECK_A is matched against KEYS[14], CHECK_B against KEYS[15], CHECK_C against KEYS[16] and
     * CHECK_D against KEYS[17]. These fields are not final, so changing one makes every method it
     * guards return early.
     */
    public static int CHECK_B = 0x2956;
    public static int CHECK_C = 0x4BEC;
    public static int CHECK_D = 0x5F6E;

    /**
     * Adds to the loading bar and keeps it at 99 or below. loadTarget is a byte, so a large sum
     * can wrap negative: 120 + 10 becomes -126. The negative test catches that wrap and also
     * resets it to 99.
     */
    public static void addLoadProgress(int amount) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        loadTarget += amount;
        if (loadTarget > 99 || loadTarget < 0) {
            loadTarget = 99;
        }
    }

    /**
     * Creates a Unit in the first empty unitSlots entry, with its tile, side, aiMode and weapon
     * set and the aiTarget argument stored as dropItem. If all 50 slots are taken, nothing is
     * created and nothing reports it. Only side 1 adds to enemyCount, which the victory checks in
     * checkActionState later compare with 0.
     */
    public static void spawnUnit(int tileX, int tileY, int side, int type, int level, int unitAiMode, int weapon,
            int aiTarget) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return;
        }
        for (byte slot = 0; slot < unitSlots.length; slot++) {
            if (unitSlots[slot] == null) {
                unitSlots[slot] = new Unit(type, level);
                unitSlots[slot].aiMode = (byte) unitAiMode;
                unitSlots[slot].weapon = (byte) weapon;
                unitSlots[slot].dropItem = (byte) aiTarget;
                unitSlots[slot].setTile(tileX, tileY);
                unitSlots[slot].side = (byte) side;
                // Every placed unit starts with facing 3 and is not defeated. Allies made by
                // addAlly start defeated instead.
                unitSlots[slot].facing = 3;
                // Keeps the unit's own slotIndex equal to its array position, since unitMap
                // entries are indices into unitSlots.
                unitSlots[slot].slotIndex = slot;
                unitSlots[slot].defeated = false;
                if (side == 1) {
                    enemyCount++;
                }
                return;
            }
        }
    }

    /**
     * Puts a new roster unit in the first null allyUnits slot, calls prepare, sets defeated to
     * true and returns the slot. Because defeated is set, fillUnitList mode 1 lists the new ally.
     * If every slot is filled, the loop ends with slot at 50 and that value is returned with
     * nothing added. A guard failure returns 0.
     */
    public static byte addAlly(int type, int level) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return 0;
        }
        byte slot;
        for (slot = 0; slot < allyUnits.length; slot++) {
            if (allyUnits[slot] == null) {
                allyUnits[slot] = new Unit(type, level);
                allyUnits[slot].side = 0;
                allyUnits[slot].prepare();
                allyUnits[slot].defeated = true;
                allyCount++;
                return slot;
            }
        }
        return slot;
    }

    /**
     * Puts a default Unit at the tile in the first free unitSlots entry and records its slotIndex.
     * Unlike spawnUnit, it sets no side, facing or defeated flag and leaves enemyCount alone.
     */
    public static void addDeploySlot(int tileX, int tileY) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        for (byte slot = 0; slot < unitSlots.length; slot++) {
            if (unitSlots[slot] == null) {
                unitSlots[slot] = new Unit();
                unitSlots[slot].setTile(tileX, tileY);
                unitSlots[slot].slotIndex = slot;
                return;
            }
        }
    }

    /**
     * Cuts source into rows*cols tiles, each width by height, numbered row by row: in a 3-column
     * sheet, row 1 column 2 becomes index 5. Each tile is a new mutable image, and the source is
     * drawn into it shifted left and up by that cell's pixel position, so only that cell falls
     * inside it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static Image[] splitImage(int rows, int cols, int width, int height, Image source) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return null;
        }
        Image[] images = new Image[rows * cols];
        for (int idx = 0; idx < rows * cols; idx++) {
            images[idx] = Image.createImage(width, height);
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                images[row * cols + col].getGraphics().drawImage(source, -(col * width), -(row * height), 20);
            }
        }
        return images;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel right, left, down and up, then
     * once in color at the exact spot on top. The result is a one-pixel outline, and graphics is
     * left set to color afterwards.
     */
    public static void drawOutlinedText(String text, int x, int y, Graphics graphics, int color, int outlineColor,
            int anchor) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // нанимает юнита и убирает его тип из списка найма
    public static boolean hireRecruit(int type) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return false;
        }
        // The hire level is element 0 of the current stage's stageRewards row, the same level
        // createRecruits and getRecruitPrice use. The value addAlly returns is not checked.
        addAlly(type, stageRewards[mapStage][0]);
        // Hiring the last type sets both arrays to null and returns false. getMenuOptions case 5
        // then drops the hire label, and createRecruits must not be called again while
        // recruitTypes is null.
        if (recruitTypes.length == 1) {
            recruitTypes = null;
            recruitUnits = null;
            return false;
        }
        // Rebuilds both arrays one entry shorter and copies by position, keeping order, so
        // recruitUnits must already match recruitTypes index for index.
        byte[] oldTypes = recruitTypes;
        Unit[] oldUnits = recruitUnits;
        recruitTypes = new byte[oldTypes.length - 1];
        recruitUnits = new Unit[oldTypes.length - 1];
        byte target = 0;
        for (byte idx = 0; idx < oldTypes.length; idx++) {
            if (oldTypes[idx] != type) {
                recruitTypes[target] = oldTypes[idx];
                recruitUnits[target] = oldUnits[idx];
                target++;
            }
        }
        return true;
    }

    /**
     * unitMap holds a unitSlots index per tile. A negative value means the tile is empty, and
     * that case clears the current selection.
     */
    public static void selectAtCursor() {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return;
        }
        // Rows come first in unitMap, matching cursorRow and cursorCol.
        if (unitMap[cursorRow][cursorCol] >= 0) {
            unitSlots[unitMap[cursorRow][cursorCol]].select();
        } else {
            clearSelection();
        }
    }

    /**
     * 2000 plus 100 per level of selectedUnit, so level 5 costs 2500.
     */
    public static int getUpgradeCost() {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return 0;
        }
        return 2000 + selectedUnit.level * 100;
    }

    /**
     * 5000 plus 500 per recruit level for the stage. Stage 0 has level 2 and costs 6000, and stage
     * 12 has level 14 and costs 12000.
     */
    public static int getRecruitPrice() {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return 0;
        }
        return 5000 + stageRewards[mapStage][0] * 500;
    }

    /**
     * Makes one Unit per recruitTypes entry at the stage's recruit level, parallel by index as
     * hireRecruit expects. recruitTypes must not be null.
     */
    public static void createRecruits() {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        recruitUnits = new Unit[recruitTypes.length];
        for (byte idx = 0; idx < recruitUnits.length; idx++) {
            recruitUnits[idx] = new Unit(recruitTypes[idx], stageRewards[mapStage][0]);
        }
    }

    public static String getItemInfo(int item) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return null;
        }
        // scrollState 0 means the last list filled was empty. A fixed text is returned then, so
        // items[item] is never read for a row that holds no item.
        if (scrollState == 0) {
            return "\u0441\u0440\u0430\u0437\u0443 \u043d\u0430\u0442\u044f\u043d\u0443\u0442";
        }
        // Items without bonusText get a line built from power, tier and bonus, with a short label
        // before each number.
        if (items[item].bonusText == null) {
            return new StringBuffer().append("\u0443\u0434\u0430\u0440").append(items[item].power)
                    .append("\u0432\u0440\u0435\u0434").append(items[item].tier).append("\u0442\u043e\u0447\u043d")
                    .append(items[item].bonus).toString();
        }
        return items[item].bonusText;
    }

    /**
     * Gathers item ids for the mode, then copies a window of up to rows of them into itemList from
     * scrollOffset, setting scrollState and listLastRow for the menu code. Mode 0 takes every id
     * with a positive count, and mode 1 only ids 0 to 4 with a positive count. Mode 2 takes the
     * stage's shop list whatever the counts, and any other mode gives an empty list.
     */
    public static void fillItemList(int rows, byte mode) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return;
        }
        byte[] entries = null;
        byte count = 0;
        switch (mode) {
            case 0:
                entries = new byte[22];
                for (byte idx = 0; idx < 22; idx++) {
                    if (items[idx].count > 0) {
                        entries[count] = idx;
                        count++;
                    }
                }
                break;
            case 1:
                entries = new byte[22];
                for (byte idx = 0; idx < 5; idx++) {
                    if (items[idx].count > 0) {
                        entries[count] = idx;
                        count++;
                    }
                }
                break;
            case 2:
                entries = getShopItems();
                count = (byte) entries.length;
                break;
            default:
                break;
        }
        for (byte idx = 0; idx < rows; idx++) {
            itemList[idx] = -1;
        }
        // With 12 entries and 5 rows, an offset of 0 or less gives state 1. An offset of 9 is
        // clamped to 7 and gives state 2. An offset of 3 gives state 3 and shows entries 3 to 7.
        if (count > rows) {
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                scrollState = 1;
            } else if (scrollOffset >= count - rows) {
                scrollOffset = (byte) (count - rows);
                scrollState = 2;
            } else {
                scrollState = 3;
            }
            byte source = scrollOffset;
            for (byte idx = 0; idx < rows; idx++) {
                itemList[idx] = entries[source];
                source++;
            }
            // A full window always ends on the last row, so listLastRow is rows - 1 whichever part
            // of the list is shown.
            listLastRow = (byte) (rows - 1);
            return;
        }
        // A list that fits resets the offset. With no entries at all, listLastRow becomes -1.
        if (count != 0) {
            for (byte idx = 0; idx < count; idx++) {
                itemList[idx] = entries[idx];
            }
            scrollState = 4;
        } else {
            scrollState = 0;
        }
        scrollOffset = 0;
        listLastRow = (byte) (count - 1);
    }

    /**
     * Returns a new three-number array for each stage from 0 to 12 and null for any other stage.
     */
    public static byte[] getStageSetup() {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return null;
        }
        byte[] setup = null;
        switch (mapStage) {
            case 0:
                setup = new byte[]{1, 10, 12};
                break;
            case 1:
                setup = new byte[]{2, 10, 30};
                break;
            case 2:
                setup = new byte[]{1, 20, 20};
                break;
            case 3:
                setup = new byte[]{1, 20, 20};
                break;
            case 4:
                setup = new byte[]{1, 12, 20};
                break;
            case 5:
                setup = new byte[]{3, 20, 12};
                break;
            case 6:
                setup = new byte[]{2, 10, 30};
                break;
            case 7:
                setup = new byte[]{1, 20, 20};
                break;
            case 8:
                setup = new byte[]{1, 15, 15};
                break;
            case 9:
                setup = new byte[]{2, 15, 25};
                break;
            case 10:
                setup = new byte[]{3, 20, 20};
                break;
            case 11:
                setup = new byte[]{1, 30, 30};
                break;
            case 12:
                setup = new byte[]{2, 15, 40};
                break;
            default:
                break;
        }
        return setup;
    }

    /**
     * Returns LABEL_TABLE indices for menus 0 to 6 and null for any other menu. Several cases
     * depend on state left by the list fillers: scrollState 0 means the last list was empty and
     * removes the action label. Case 1 passes itemList[listCursor] to selectedUnit.canEquip, so
     * the item list must be filled first. Case 0 adds a third label while selectedUnit holds a
     * weapon, where -1 means none.
     */
    public static byte[] getMenuOptions(byte menu) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return null;
        }
        byte[] labels = null;
        switch (menu) {
            case 0:
                if (selectedUnit.weapon != -1) {
                    labels = new byte[]{22, 23, 24};
                    break;
                }
                labels = new byte[]{22, 23};
                break;
            case 1:
                if (scrollState == 0) {
                    labels = new byte[]{26};
                    break;
                }
                if (selectedUnit.canEquip(itemList[listCursor])) {
                    labels = new byte[]{25, 26};
                    break;
                }
                labels = new byte[]{26};
                break;
            case 2:
                if (scrollState == 0) {
                    labels = new byte[]{23};
                    break;
                }
                labels = new byte[]{30, 23};
                break;
            case 3:
                labels = new byte[]{27, 23};
                break;
            case 4:
                if (scrollState == 0) {
                    labels = new byte[]{23};
                    break;
                }
                labels = new byte[]{28, 23};
                break;
            case 5:
                if (recruitTypes == null) {
                    labels = new byte[]{23};
                    break;
                }
                labels = new byte[]{29, 23};
                break;
            case 6:
                labels = new byte[]{31, 32, 33};
                break;
            default:
                break;
        }
        return labels;
    }

    // 1 - победа, 2 - поражение
    public static void checkActionState(byte event, Unit unit) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        // Event 0 tests the unit's position against the stage's required tile. Event 1 decides
        // from the unit passed in: certain characterIds or any side-0 unit lose the battle, and
        // victory comes from enemyCount reaching 0 or from one particular characterId. Stages
        // without a case here never change battleResult.
        switch (event) {
            case 0:
                switch (mapStage) {
                    case 1:
                        // This stage only checks the column, and stage 5 only the row. setupBattleState
                        // sets the unused axis to -1 for those stages.
                        if (unit.characterId == 0 && unit.tileY == requiredTileX) {
                            battleResult = 1;
                        }
                        break;
                    case 5:
                        if (unit.characterId == 0 && unit.tileX == requiredTileY) {
                            battleResult = 1;
                        }
                        break;
                    case 12:
                        // Stage 12 works the other way round: characterId 3 reaching column 6, row
                        // 0 sets defeat, while event 1 for characterId 3 sets victory.
                        if (unit.characterId == 3 && (unit.tileX == requiredTileY && unit.tileY == requiredTileX)) {
                            battleResult = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (mapStage) {
                    case 0:
                        // The side test comes first, so on stage 0 a side-0 unit gives defeat even
                        // when enemyCount has already reached 0.
                        if (unit.side == 0) {
                            battleResult = 2;
                            break;
                        }
                        if (enemyCount <= 0) {
                            battleResult = 1;
                        }
                        break;
                    case 1:
                    case 5:
                        if (unit.characterId == 0) {
                            battleResult = 2;
                        }
                        break;
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                        if (unit.characterId == 0) {
                            battleResult = 2;
                            break;
                        }
                        if (enemyCount <= 0) {
                            battleResult = 1;
                        }
                        break;
                    case 4:
                        // On stages 4, 6, 10 and 11, either of two characterIds means defeat. Any other
                        // unit only leads to victory through the stage's own condition.
                        if (unit.characterId != 0 && unit.characterId != 10) {
                            if (enemyCount <= 0) {
                                battleResult = 1;
                            }
                            break;
                        }
                        battleResult = 2;
                        break;
                    case 6:
                        if (unit.characterId != 0 && unit.characterId != 2) {
                            if (enemyCount <= 0) {
                                battleResult = 1;
                            }
                            break;
                        }
                        battleResult = 2;
                        break;
                    case 9:
                        if (unit.side == 0) {
                            battleResult = 2;
                            break;
                        }
                        // Stage 9 ignores enemyCount and gives victory only for characterId 59.
                        if (unit.characterId == 59) {
                            battleResult = 1;
                        }
                        break;
                    case 10:
                        if (unit.characterId != 0 && unit.characterId != 1) {
                            // Stage 10 likewise gives victory only for characterId 38, not when
                            // the enemies run out.
                            if (unit.characterId == 38) {
                                battleResult = 1;
                            }
                            break;
                        }
                        battleResult = 2;
                        break;
                    case 11:
                        if (unit.characterId != 0 && unit.characterId != 66) {
                            if (enemyCount <= 0) {
                                battleResult = 1;
                            }
                            break;
                        }
                        battleResult = 2;
                        break;
                    case 12:
                        if (unit.characterId == 3) {
                            battleResult = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public static int nextRandomBits() {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return 0;
        }
        // The left shift followed by an unsigned right shift clears the sign bit, giving 0 to 2^31
        // - 1, so the modulo in randomRange is never negative.
        return rng.nextInt() << 1 >>> 1;
    }

    /**
     * Both ends are included: randomRange(0, 100) yields one of 101 values. max must be at least
     * min, since equal-minus-one gives a zero divisor.
     */
    public static int randomRange(int min, int max) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return 0;
        }
        return nextRandomBits() % (max - min + 1) + min;
    }

    /**
     * Stages 0 to 5 share a 12-item list. Later stages add ids 8, 10, 12, 14, 19 and 21 for 18
     * items. Every id is below 22, the size of items, and ids 6, 15, 16 and 17 are never listed.
     */
    public static byte[] getShopItems() {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return null;
        }
        byte[] shop;
        switch (mapStage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                shop = new byte[]{0, 1, 2, 3, 4, 5, 7, 9, 11, 13, 18, 20};
                break;
            default:
                shop = new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 20, 21};
                break;
        }
        return shop;
    }

    /**
     * index must be 0 to 33.
     */
    public static final String getLabel(int index) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return null;
        }
        return LABEL_TABLE[index];
    }

    /**
     * Labels keep the order of indices. A null argument returns null, not an empty array.
     */
    public static final String[] getLabels(short[] indices) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return null;
        }
        if (indices == null) {
            return null;
        }
        String[] labels = new String[indices.length];
        for (int idx = 0; idx < indices.length; idx++) {
            labels[idx] = LABEL_TABLE[indices[idx]];
        }
        return labels;
    }

    /**
     * Scales expReward, or amount when useReward is false, by target level over unit level,
     * multiplying before the integer division. With expReward 10, target level 3 and unit level 4
     * the result is 30 / 4 = 7. With amount 5, target level 1 and unit level 20 the result is 0,
     * which is raised to 1. unit.level must not be 0.
     */
    public static short computeExperience(Unit unit, Unit target, int amount, boolean useReward) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return 0;
        }
        int experience;
        if (useReward) {
            experience = target.expReward * target.level / unit.level;
        } else {
            experience = amount * target.level / unit.level;
        }
        return (short) (experience > 0 ? experience : 1);
    }

    /**
     * Attackers of profile kind 5 use skill against the defender's skill, and all others use
     * strength against defense. The attack value is the stat plus half the stat (the shift rounds
     * down) plus weapon power. Strength 9 with power 3 against defense 10 gives 9 + 4 + 3 - 10 =
     * 6. Any result of 0 or less becomes 1.
     */
    public static short computeDamage(Unit attacker, Unit defender) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return 0;
        }
        int damage;
        if (attacker.profile.kind == 5) {
            byte bonus = attacker.weapon > -1 ? items[attacker.weapon].power : (byte) 0;
            damage = attacker.skill + (attacker.skill >> 1) + bonus - defender.skill;
        } else {
            byte bonus = attacker.weapon > -1 ? items[attacker.weapon].power : (byte) 0;
            damage = attacker.strength + (attacker.strength >> 1) + bonus - defender.defense;
        }
        return (short) (damage > 0 ? damage : 1);
    }

    /**
     * The chance is instinct plus the weapon's bonus minus the defender's instinct, with a floor
     * of 5. The roll of 0 to 100 plus the chance must exceed 100. At chance 5 only rolls 96 to 100
     * hit, 5 of 101. At chance 100 only a roll of 0 misses, and above 100 every roll hits.
     */
    public static boolean rollHit(Unit attacker, Unit defender) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return false;
        }
        byte bonus = attacker.weapon > -1 ? items[attacker.weapon].bonus : (byte) 0;
        int chance = attacker.instinct + bonus - defender.instinct;
        if (chance < 5) {
            chance = 5;
        }
        return randomRange(0, 100) + chance > 100;
    }

    /**
     * Starts from 50, adds technique and the weapon's tier, and subtracts the defender's
     * technique. It succeeds when a roll of 0 to 100 is at most that value, so a chance of 50
     * succeeds on 51 of 101 rolls and a negative chance never does.
     */
    public static boolean rollCritical(Unit attacker, Unit defender) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return false;
        }
        byte bonus = attacker.weapon > -1 ? items[attacker.weapon].tier : (byte) 0;
        int chance = 50 + attacker.technique + bonus - defender.technique;
        return randomRange(0, 100) <= chance;
    }

    /**
     * Only weapon indices above 4 add the item level. A technique lead above 8 grants a second attack:
     * 12 against 3 gives 2.
     */
    public static byte getHitCount(Unit attacker, Unit defender) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return 0;
        }
        byte bonus = attacker.weapon > 4 ? items[attacker.weapon].level : (byte) 0;
        return (byte) (attacker.technique + bonus - defender.technique > 8 ? 2 : 1);
    }

    /**
     * Caster skill plus caster weapon power plus half the target's skill. Skill 12 with power 2 on
     * a target with skill 7 gives 12 + 2 + 3 = 17. No floor is applied.
     */
    public static short computeHeal(Unit caster, Unit target) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return 0;
        }
        byte bonus = caster.weapon > -1 ? items[caster.weapon].power : (byte) 0;
        return (short) (caster.skill + bonus + (target.skill >> 1));
    }

    /**
     * Works like fillItemList but writes allyUnits indices into unitList. With withExtra, a -2
     * entry goes first and counts toward scrolling, which is why entries holds allyCount + 1. Mode
     * 0 lists every ally, mode 1 only those with defeated set, and mode 2 only those marked
     * upgradeable. rows must not exceed 10.
     */
    public static void fillUnitList(int rows, boolean withExtra, byte mode) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return;
        }
        byte[] entries = new byte[allyCount + 1];
        byte count = 0;
        if (withExtra) {
            entries[0] = -2;
            count = 1;
        }
        switch (mode) {
            case 0:
                for (byte idx = 0; idx < allyCount; idx++) {
                    entries[count] = idx;
                    count++;
                }
                break;
            case 1:
                for (byte idx = 0; idx < allyCount; idx++) {
                    if (allyUnits[idx].defeated) {
                        entries[count] = idx;
                        count++;
                    }
                }
                break;
            case 2:
                for (byte idx = 0; idx < allyCount; idx++) {
                    if (allyUnits[idx].upgradeable) {
                        entries[count] = idx;
                        count++;
                    }
                }
                break;
            default:
                break;
        }
        for (byte idx = 0; idx < rows; idx++) {
            unitList[idx] = -1;
        }
        // With 7 allies, withExtra and 6 rows, count is 8, so the offset is clamped to between 0
        // and 2.
        if (count > rows) {
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                scrollState = 1;
            } else if (scrollOffset >= count - rows) {
                scrollOffset = (byte) (count - rows);
                scrollState = 2;
            } else {
                scrollState = 3;
            }
            byte source = scrollOffset;
            for (byte idx = 0; idx < rows; idx++) {
                unitList[idx] = entries[source];
                source++;
            }
            listLastRow = (byte) (rows - 1);
            return;
        }
        if (count != 0) {
            for (byte idx = 0; idx < count; idx++) {
                unitList[idx] = entries[idx];
            }
            scrollState = 4;
        } else {
            scrollState = 0;
        }
        scrollOffset = 0;
        listLastRow = (byte) (count - 1);
    }

    /**
     * Lists the characterIds for a group number. Some groups share a list, and unknown groups give
     * null.
     */
    public static byte[] getTypeGroup(byte group) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return null;
        }
        byte[] types = null;
        switch (group) {
            case 0:
                types = new byte[]{5, 6, 16};
                break;
            case 1:
                types = new byte[]{11, 12};
                break;
            case 2:
            case 4:
                types = new byte[]{7, 8};
                break;
            case 3:
            case 10:
                types = new byte[]{9, 10, 15};
                break;
            case 5:
                types = new byte[]{18, 19};
                break;
            case 6:
                types = new byte[]{20, 21};
                break;
            case 7:
                types = new byte[]{13, 14};
                break;
            case 8:
                // Group 8 is the lists of groups 0 and 3 joined, in that order.
                types = new byte[]{5, 6, 16, 9, 10, 15};
                break;
            case 9:
                types = new byte[]{9, 10, 17};
                break;
            default:
                break;
        }
        return types;
    }

    /**
     * 3000 plus 500 per stage, so stage 4 pays 5000.
     */
    public static int getVictoryReward() {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return 0;
        }
        return 3000 + mapStage * 500;
    }

    // цель этапа (victory = true) или условие поражения
    public static String getConditionText(boolean victory) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return null;
        }
        String objective = null;
        switch (mapStage) {
            case 0:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[2];
                break;
            case 1:
                if (victory) {
                    objective = STORY_LINES[3];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 2:
                if (victory) {
                    objective = STORY_LINES[4];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 3:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 4:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[6];
                break;
            case 5:
                if (victory) {
                    objective = STORY_LINES[5];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 6:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[7];
                break;
            case 7:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 8:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[1];
                break;
            case 9:
                if (victory) {
                    objective = STORY_LINES[12];
                    break;
                }
                objective = STORY_LINES[2];
                break;
            case 10:
                if (victory) {
                    objective = STORY_LINES[13];
                    break;
                }
                objective = STORY_LINES[8];
                break;
            case 11:
                if (victory) {
                    objective = STORY_LINES[0];
                    break;
                }
                objective = STORY_LINES[9];
                break;
            case 12:
                if (victory) {
                    objective = STORY_LINES[10];
                    break;
                }
                objective = STORY_LINES[11];
                break;
            default:
                break;
        }
        return objective;
    }

    /**
     * Any exception from createImage is ignored, so a missing or broken resource gives null. The
     * loading bar still moves on by 1 either way.
     */
    public static final Image loadImage(String path) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return null;
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {}
        addLoadProgress(1);
        return image;
    }

    /**
     * Loads only when image is null and otherwise returns the given image as it is. progress is
     * added whether or not a load was tried or worked.
     */
    public static final Image loadImageOr(String path, Image image, int progress) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return null;
        }
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {}
        }
        addLoadProgress(progress);
        return image;
    }

    public static DataInputStream openDataStream(String path) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return null;
        }
        // getResourceAsStream returns null for a missing resource, and the DataInputStream is
        // still built around that result.
        InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
        return new DataInputStream(resourceAsStream);
    }

    public static Image cropIcon(byte index, Image sheet) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return null;
        }
        Image icon = Image.createImage(24, 24);
        // Icons sit ten to a row in 24-pixel cells. Index 23 is column 3, row 2, drawn at (-72,
        // -48). Unary minus applies first, and for a non-negative index -index % 10 equals -(index
        // % 10).
        icon.getGraphics().drawImage(sheet, -index % 10 * 24, -index / 10 * 24, 20);
        return icon;
    }

    // пропускает первый символ потока
    public static DataInputStream openTextResource(String path) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return null;
        }
        InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            // readChar consumes two bytes. An IOException here is ignored and the stream is
            // returned anyway.
            stream.readChar();
        } catch (IOException e) {}
        return stream;
    }

    public static void log(String message) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        System.out.println(message);
    }

    /**
     * Clears the unit's own selected flag before dropping the reference, so the flag and
     * selectedUnit stay in agreement. Does nothing when no unit is selected.
     */
    public static void clearSelection() {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return;
        }
        if (selectedUnit != null) {
            selectedUnit.selected = false;
            selectedUnit = null;
        }
    }

    /**
     * Removes the first matching roster entry by moving the last entry into its place, so indices
     * 0 to allyCount - 1 stay filled but order is not kept. With onlyDeployed false, the first
     * match is removed and, unless type is 2, its weapon's item count goes up by one. With
     * onlyDeployed true, a match is removed only if defeated is set, and the search continues past
     * matches without it. Returns true if something was removed.
     */
    public static boolean removeAlly(int type, boolean onlyDeployed) {
        if (CHECK_A != IntegrityTable.KEYS[14]) {
            return false;
        }
        for (byte idx = 0; idx < allyCount; idx++) {
            if (allyUnits[idx].characterId == type) {
                if (!onlyDeployed) {
                    if (type != 2 && allyUnits[idx].weapon >= 0) {
                        items[allyUnits[idx].weapon].addCount(1);
                    }
                    allyUnits[idx] = allyUnits[allyCount - 1];
                    allyUnits[allyCount - 1] = null;
                    allyCount--;
                    return true;
                }
                if (allyUnits[idx].defeated) {
                    if (allyUnits[idx].weapon >= 0) {
                        items[allyUnits[idx].weapon].addCount(1);
                    }
                    allyUnits[idx] = allyUnits[allyCount - 1];
                    allyUnits[allyCount - 1] = null;
                    allyCount--;
                    return true;
                }
            }
        }
        return false;
    }

    // load = true читает первую запись, иначе пересоздаёт хранилище и пишет data
    public static final byte[] storage(boolean load, byte[] data, String storeName) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return null;
        }
        byte[] result = null;
        // A write with null data returns before the store is deleted, so existing saved data
        // survives.
        if (data == null && !load) {
            return null;
        }
        // Deleting first leaves the reopened store empty, so a write normally goes to addRecord
        // and becomes record 1. setRecord is reached only if the delete failed and old records
        // remain.
        if (!load) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Loading from an empty store leaves result null.
            if (store.getNumRecords() == 0) {
                if (!load) {
                    store.addRecord(data, 0, data.length);
                }
            } else if (load) {
                // Record IDs in RMS start at 1, so this reads the first record written.
                result = store.getRecord(1);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed read or write still closes the store, so the next save can delete it.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        // Writes always return null. Loads return the record bytes, or null if the store was empty
        // or anything failed.
        return result;
    }

    /**
     * tileY is the row and tileX the column. The pixel position comes from the unit's screenX and
     * screenY.
     */
    public static void moveCursorTo(Unit unit) {
        if (CHECK_C != IntegrityTable.KEYS[16]) {
            return;
        }
        cursorRow = unit.tileY;
        cursorCol = unit.tileX;
        cursorX = unit.screenX();
        cursorY = unit.screenY();
    }

    /**
     * Places the unit 88 pixels from the left and half of panelY from the top, then clamps each
     * axis. A unit at pixelX 40 gives -48, clamped to 0. A unit at pixelX 500 with maxViewX 400
     * gives 412, clamped to 400.
     */
    public static void centerViewOn(Unit unit) {
        if (CHECK_B != IntegrityTable.KEYS[15]) {
            return;
        }
        viewX = unit.pixelX - 88;
        viewY = unit.pixelY - (panelY >> 1);
        if (viewX > maxViewX) {
            viewX = maxViewX;
        } else if (viewX < 0) {
            viewX = 0;
        }
        if (viewY > maxViewY) {
            viewY = maxViewY;
        } else if (viewY < 0) {
            viewY = 0;
        }
    }

    /**
     * Sets the tile that event 0 in checkActionState tests, where -1 means that axis is unused.
     * It also sets the marker tile, usually where unitSlots[leaderSlot] stands, so that slot
     * must be filled first. Stage 12 uses a fixed marker instead.
     */
    public static void setupBattleState() {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return;
        }
        switch (mapStage) {
            case 1:
                // Stage 1 requires row 29 for characterId 0, because requiredTileX is compared
                // with tileY.
                requiredTileX = 29;
                requiredTileY = -1;
                markerTileX = unitSlots[leaderSlot].tileY;
                markerTileY = unitSlots[leaderSlot].tileX;
                break;
            case 5:
                requiredTileX = -1;
                // Stage 5 requires column 0, because requiredTileY is compared with tileX.
                requiredTileY = 0;
                markerTileX = unitSlots[leaderSlot].tileY;
                markerTileY = unitSlots[leaderSlot].tileX;
                break;
            case 12:
                requiredTileX = 0;
                requiredTileY = 6;
                markerTileX = 0;
                markerTileY = 6;
                break;
            default:
                requiredTileX = -1;
                requiredTileY = -1;
                markerTileX = unitSlots[leaderSlot].tileY;
                markerTileY = unitSlots[leaderSlot].tileX;
                break;
        }
    }

    // целочисленный квадратный корень
    public static int isqrt(int value) {
        if (CHECK_D != IntegrityTable.KEYS[17]) {
            return 0;
        }
        // Builds the root one bit at a time, from bit 15 down, keeping square equal to root *
        // root. Adding bit b to root raises the square by 2 * root * b + b * b, and candidate is
        // that new square, since root << (shift + 1) is 2 * root * b and bit << shift is b * b.
        int bit = 32768;
        int root = 0;
        int square = 0;
        for (int shift = 15; shift >= 0; shift--) {
            // The shift distance is shift + 1 because + binds tighter than <<.
            int candidate = square + (root << shift + 1) + (bit << shift);
            // For value 10, only the last two steps pass: bit 2 gives candidate 4, making root 2
            // and square 4, then bit 1 gives 4 + 4 + 1 = 9, making root 3. A negative value never
            // passes, so it returns 0.
            if (candidate <= value) {
                root |= bit;
                square = candidate;
            }
            bit >>= 1;
        }
        return root;
    }
}
