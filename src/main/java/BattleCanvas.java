/*
 * Runs the battle and camp screens of a tile-based tactics game on a 176x220 canvas. paint
 * dispatches on the screen state, drawCurrentMode on battleMode and drawScreen on campScreen, and
 * each handler reads keys, advances GameState.subState and stepCounter, and draws the frame. Most
 * state lives in static GameState fields (cursor, view origin, lists, unit tables), alongside this
 * object's combat, menu and map-buffer fields. Map frames call drawMap before drawUnits, because
 * drawMap rebuilds the list of visible units that drawUnits walks. Enemy turns rely on planAiMove
 * (computeReachable, candidate stand points, planPath) to set aiState, which drawMoveMode follows
 * before drawTargeting runs drawTurnResult. Every method other than the constructor first compares
 * one guard field with the matching KeyGuard.guards entry and returns at once, with false, 0 or
 * nothing, when they differ.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends GameScreen {
	/**
	 * Index into spriteList for the strike effect. It is chosen when the windup counter in
	 * drawTurnResult reaches 4 and played during subState 2.
	 */
	int effectIndex;
	/**
	 * Candidate rows of {row, col, target slot} collected by planAiMove through addTarget. Only
	 * the first targetCount rows are meaningful, and the 100-row size matches the cap checked in
	 * addTarget.
	 */
	byte[][] targetList;
	byte targetCount;
	/**
	 * Strikes still to play in the current exchange. It is set from GameState.getHitCount when the
	 * exchange starts and decremented after each floating-number animation; a positive remainder
	 * sends drawTurnResult back to the windup for another strike.
	 */
	byte hitsLeft;
	boolean hit;
	/**
	 * Experience granted for the exchange. It is added to the unit at once and printed at the top
	 * of the result box.
	 */
	short pendingGain;
	boolean criticalHit;
	/**
	 * Amount healed by the last kind 6 action. It is shown as the rising green number and used as
	 * the experience basis for heals.
	 */
	short lastGain;
	/**
	 * Sum of damage, or healing, over every strike of one exchange. It is reset only when the
	 * player's exchange starts in subState 4. A value of 0 when the strikes run out means no
	 * experience and no result box.
	 */
	short accumulatedDamage;
	short lastDamage;
	boolean showResult;
	/**
	 * Item index gained from a defeated target, or -1 for none. It is credited to GameState.items
	 * once and printed in the result box.
	 */
	byte droppedItem;
	/**
	 * Snapshot taken before levelling: [0] level, [1] profile hp, [2..6] the five profile stats
	 * divided by 100 (strength, defense, instinct, skill, technique). The result box prints these
	 * as old values and shows a new value beside a stat only when it grew.
	 */
	short[] statDeltas;
	/**
	 * Which of the two backBuffers holds the current map picture. drawMap flips it on every scroll
	 * so the previous image can be copied, shifted, into the other one.
	 */
	byte backBufferIndex;
	/**
	 * View origin used for the last map draw. Its difference from GameState.viewX and viewY is the
	 * scroll delta that drawMap has to fill in.
	 */
	int lastOriginX;
	int lastOriginY;
	/**
	 * Label ids of the action menu built by buildMenu; only the first menuCount entries are used.
	 */
	byte[] menuOptions;
	byte menuCount;
	/**
	 * True once the unit has been placed in move mode during this action. buildMenu then hides
	 * move and status, and cancel in the action menu restores the old position.
	 */
	boolean hasMoved;
	/**
	 * Set when targeting is cancelled; the action menu first glides the cursor back to the unit
	 * before showing itself again.
	 */
	boolean waitingMove;
	/**
	 * Cleared before entering move mode so that drawMoveMode calls menuHandler.setActive exactly
	 * once, on its first frame.
	 */
	boolean initialized;
	/**
	 * Outcome of planAiMove read by drawMoveMode: 1 ends the turn, 6 walks the planned path, 8
	 * attacks from the current tile.
	 */
	byte aiState;
	public boolean ready = false;
	/**
	 * True when the current speaker was found on the map; the cursor sprite is then drawn on top
	 * of the dialog.
	 */
	boolean speakerOnMap;
	String statusText;
	/**
	 * Vertical offsets of a floating damage number, one per frame. The array length (13) is the
	 * number of frames subState 1 lasts for each strike.
	 */
	byte[] hitOffsets;
	/**
	 * Horizontal wobble for heal and item numbers, one entry per frame. Its length (13) also times
	 * heals and item effects.
	 */
	byte[] bounceOffsets;
	/**
	 * Eleven {dx, dy} offsets, one per line that drawStatLines prints, in the order those lines
	 * are drawn.
	 */
	short[][] statLayout;
	final int maxUnitsShown;
	/**
	 * Two full-screen map images used alternately by drawMap.
	 */
	public Image[] backBuffers;
	/**
	 * drawnUnits holds the slot numbers of units on tiles visible in the last map draw, drawnCount
	 * how many. drawMap rebuilds them and drawUnits reads them, so drawUnits must follow drawMap
	 * in each frame to match the current view.
	 */
	public byte drawnCount;
	public byte[] drawnUnits = null;

	// Integrity markers, compared against KeyGuard.guards before each call.
	public static int guard0 = 16315;
	public static int guard1 = 46298;
	public static int guard2 = 14632;
	public static int guard3 = 21537;
	public static int guard4 = 38218;
	public static int guard5 = 24430;
	public static int guard6 = 7817;
	public static int guard7 = 48159;

	/**
	 * Sets every combat and menu field to its idle value, creates the MapLoader used as
	 * menuHandler, and starts in screen state 1, which paint draws with paintLogo.
	 */
	public BattleCanvas(GameMIDlet gm) {
		super(gm);
		drawnCount = 0;
		initialized = false;
		menuOptions = null;
		menuCount = 0;
		hasMoved = false;
		waitingMove = false;
		// 100 rows, the same limit that addTarget enforces.
		targetList = new byte[100][3];
		targetCount = 0;
		aiState = 0;
		effectIndex = 0;
		hitsLeft = 1;
		hit = false;
		lastDamage = 0;
		criticalHit = false;
		lastGain = 0;
		accumulatedDamage = 0;
		pendingGain = 0;
		showResult = false;
		droppedItem = -1;
		statDeltas = new short[7];
		speakerOnMap = false;
		statusText = null;
		hitOffsets = new byte[] { 0, -7, -10, -4, 1, 10, 8, 7, 8, 10, 9, 10, 10 };
		bounceOffsets = new byte[] { 0, -2, 0, 2, 4, 2, 0, -2, -4, -6, -4, -2, 0 };
		statLayout = new short[][] { { 0, 0 }, { 77, 0 }, { 0, 17 }, { 40, 17 }, { 0, 34 }, { 52, 34 }, { 0, 51 },
				{ 52, 51 }, { 0, 68 }, { 52, 68 }, { 0, 85 } };
		maxUnitsShown = 20;
		backBuffers = new Image[2];
		backBufferIndex = 0;
		lastOriginX = 0;
		lastOriginY = 0;
		super.menuHandler = new MapLoader(this);
		drawnUnits = new byte[50];

		setScreenState((byte) 1);
	}

	/**
	 * Appends one candidate. Once 100 rows exist, further calls are dropped silently, so
	 * planAiMove simply sees a shorter list. Row comes first, then column.
	 */
	public void addTarget(int y, int x, int slot) {
		if (guard0 != KeyGuard.guards[0])
			return;
		if (targetCount < 100) {
			targetList[targetCount][0] = (byte) y;
			targetList[targetCount][1] = (byte) x;
			targetList[targetCount][2] = (byte) slot;
			targetCount++;
		}
	}

	// Moves the list cursor; returns true when the page changed.
	public boolean scrollList() {
		if (guard2 != KeyGuard.guards[2])
			return false;
		// pageChanged is true only when scrollOffset moved. Callers then refill their list with
		// fillUnitList or fillItemList, because the rows on screen still belong to the old page.
		boolean pageChanged = false;
		if (isKeyDown((byte) 13)) {
			// scrollState decides what happens at the list edges. Modes 1 and 3 move to the next
			// page from the last row, modes 2 and 3 move to the previous page from row 0, and the
			// others stop at the edge.
			switch (GameState.scrollState) {
			case 1:
			case 3:
				if (GameState.listCursor < GameState.listLastRow) {
					GameState.listCursor++;
					break;
				}
				// At the last row the cursor stays put and the page moves instead. For example,
				// with rows 0..4, scrollState 1 and the cursor on 4, listCursor stays 4 and
				// scrollOffset rises by 1.
				GameState.scrollOffset++;
				pageChanged = true;
				break;
			case 2:
			case 4:
				if (GameState.listCursor < GameState.listLastRow) {
					GameState.listCursor++;
				}
				break;
			default:
				break;
			}
		} else if (isKeyDown((byte) 11)) {
			switch (GameState.scrollState) {
			case 1:
			case 4:
				if (GameState.listCursor > 0) {
					GameState.listCursor--;
				}
				break;
			case 2:
			case 3:
				if (GameState.listCursor > 0) {
					GameState.listCursor--;
					break;
				}
				// Going up, the mirror case: at row 0 the page moves back one and the cursor stays
				// at 0.
				GameState.scrollOffset--;
				pageChanged = true;
				break;
			default:
				break;
			}
		}
		return pageChanged;
	}

	/**
	 * Runs one frame of an exchange between GameState.selectedUnit and the unit in targetSlot as a
	 * countdown over GameState.subState: 4 face the target, 3 windup, 2 effect animation and
	 * outcome roll, 1 floating number and experience, 0 result box. It first advances the state,
	 * then draws the attacker, then the panel for the new subState, and returns true on the frame
	 * the exchange is over.
	 */
	public boolean drawTurnResult(Graphics g, int targetSlot) {
		if (guard3 != KeyGuard.guards[3])
			return false;
		boolean done = false;
		int unitX = GameState.selectedUnit.screenX();
		int unitY = GameState.selectedUnit.screenY();
		Unit curUnit = GameState.selectedUnit;
		// targetSlot comes from the cursor tile or GameState.aiTargetSlot; a negative slot gives a
		// null target.
		Unit curTarget = targetSlot >= 0 ? GameState.unitSlots[targetSlot] : null;
		// -1 lets drawUnitSprite play the idle two-frame cycle; the windup and effect steps pick
		// fixed poses 2 and 3.
		int animFrame = -1;
		combat: switch (GameState.subState) {
		case 0:
			// Result box phase. stepCounter was set to 10 on entry, so keys are ignored for 10
			// frames before confirm or cancel ends the exchange.
			if (GameState.stepCounter > 0) {
				GameState.stepCounter--;
				break;
			}
			if (!consumeKey(super.confirmKey) && !consumeKey(super.cancelKey)) {
				break;
			}
			done = true;
			break;
		case 1:
			// Kind 6 units heal: one bounce animation of bounceOffsets.length frames, then
			// experience from the healed amount for the player, with the same level-up handling as
			// attacks but no item drop.
			if (curUnit.profile.kind == 6) {
				if (++GameState.stepCounter >= bounceOffsets.length) {
					if (super.playerTurn) {
						pendingGain = GameState.computeExperience(curUnit, curTarget, lastGain, false);
						curUnit.experience += pendingGain;
						droppedItem = -1;
						GameState.subState--;
						GameState.stepCounter = 10;
					} else {
						// An enemy heal ends at once with no result box.
						GameState.stepCounter = 0;
						done = true;
					}
					if (!done && GameState.subState == 0) {
						// Levels are taken 50 experience at a time; 120 experience gives two
						// levelUp calls and leaves 20. The stats are snapshot first so the box can
						// compare old and new values.
						if (curUnit.experience >= 50) {
							showResult = true;
							statDeltas[0] = (short) curUnit.level;
							statDeltas[1] = curUnit.profile.hp;
							statDeltas[2] = (short) (curUnit.profile.strength / 100);
							statDeltas[3] = (short) (curUnit.profile.defense / 100);
							statDeltas[4] = (short) (curUnit.profile.instinct / 100);
							statDeltas[5] = (short) (curUnit.profile.skill / 100);
							statDeltas[6] = (short) (curUnit.profile.technique / 100);
							do {
								curUnit.experience -= 50;
								curUnit.levelUp();
							} while (curUnit.experience >= 50);
							playSound(super.levelUpSound);
							playMusic(false);
							break;
						}
						showResult = false;
					}
				}
				break;
			}
			// Attack path: after hitOffsets.length frames of the floating number, one strike is
			// used up.
			if (++GameState.stepCounter >= hitOffsets.length) {
				GameState.stepCounter = 0;
				if (--hitsLeft <= 0) {
					// When the last strike is done, the player's unit gains experience only if it
					// dealt damage. All misses, or the enemy's turn, end the exchange with no box.
					if (super.playerTurn) {
						if (accumulatedDamage > 0) {
							pendingGain = GameState.computeExperience(curUnit, curTarget, accumulatedDamage,
									curTarget.defeated);
							curUnit.experience += pendingGain;
							droppedItem = curTarget.defeated ? curTarget.dropItem : (byte) -1;
							GameState.subState--;
							GameState.stepCounter = 10;
						} else {
							done = true;
						}
					} else {
						done = true;
					}
				} else if (!curTarget.defeated) {
					GameState.subState = 3;
					GameState.stepCounter = 5;
				} else if (super.playerTurn) {
					pendingGain = GameState.computeExperience(curUnit, curTarget, accumulatedDamage, curTarget.defeated);
					curUnit.experience += pendingGain;
					droppedItem = curTarget.dropItem;
					GameState.subState--;
					GameState.stepCounter = 10;
				} else {
					done = true;
				}
				// Entering subState 0 is the only point where level-ups and drops are applied, so
				// each happens once per exchange.
				if (!done && GameState.subState == 0) {
					if (curUnit.experience >= 50) {
						showResult = true;
						statDeltas[0] = (short) curUnit.level;
						statDeltas[1] = curUnit.profile.hp;
						statDeltas[2] = (short) (curUnit.profile.strength / 100);
						statDeltas[3] = (short) (curUnit.profile.defense / 100);
						statDeltas[4] = (short) (curUnit.profile.instinct / 100);
						statDeltas[5] = (short) (curUnit.profile.skill / 100);
						statDeltas[6] = (short) (curUnit.profile.technique / 100);
						do {
							curUnit.experience -= 50;
							curUnit.levelUp();
						} while (curUnit.experience >= 50);
						playSound(super.levelUpSound);
						playMusic(false);
					} else {
						showResult = false;
					}
					if (droppedItem > -1) {
						// The drop is added to the stock here; the box later only prints its
						// title.
						GameState.items[droppedItem].addCount(1);
					}
				}
			}
			break;
		case 2:
			// The attacker holds pose 3 while the effect plays.
			animFrame = 3;
			// stepCounter is the effect frame; after the last frame the outcome is computed once.
			super.spriteList[effectIndex].drawFrame(GameState.stepCounter++, g, GameState.cursorX,
					GameState.cursorY, false);
			if (GameState.stepCounter >= super.spriteList[effectIndex].frameCount) {
				GameState.stepCounter = 0;
				GameState.subState--;
				if (curUnit.profile.kind == 6) {
					// Heals are not rolled: computeHeal decides the amount, and it counts toward
					// accumulatedDamage just like damage.
					lastGain = GameState.computeHeal(curUnit, curTarget);
					curTarget.heal(lastGain);
					accumulatedDamage += lastGain;
					break;
				}
				hit = GameState.rollHit(curUnit, curTarget);
				if (hit) {
					criticalHit = GameState.rollCritical(curUnit, curTarget);
					lastDamage = GameState.computeDamage(curUnit, curTarget);
					if (criticalHit) {
						// A critical adds half the damage, rounded down: 21 becomes 31.
						lastDamage += lastDamage >> 1;
					}
					accumulatedDamage += lastDamage;
					curTarget.hp -= lastDamage;
					// HP is clamped at 0 and the target flagged defeated; it is removed from
					// unitSlots at the end of the method.
					if (curTarget.hp <= 0) {
						curTarget.hp = 0;
						curTarget.defeated = true;
					}
				}
			}
			break;
		case 3:
			// Windup: stepCounter falls from 5. At 4 the effect and sound are chosen by kind (kind
			// 5 picks one of three effects from the random bits); counts 4 to 2 show pose 2,
			// counts 1 and 0 show pose 3, and at 0 the state moves on to the effect.
			GameState.stepCounter--;
			frame: {
				switch (GameState.stepCounter) {
				case 0:
					GameState.subState--;
					playMusic(false);
					break frame;
				case 1:
					break frame;
				case 2:
				case 3:
					break;
				case 4:
					switch (curUnit.profile.kind) {
					case 5:
						effectIndex = GameState.nextRandomBits() % 3;
						playSound(super.magicSound);
						break;
					case 6:
						effectIndex = 4;
						playSound(super.healSound);
						break;
					case 7:
						effectIndex = 5;
						playSound(super.attackSound);
						break;
					default:
						effectIndex = 3;
						playSound(super.attackSound);
						break;
					}
					break;
				default:
					break combat;
				}
				animFrame = 2;
				break;
			}
			animFrame = 3;
			break;
		case 4:
			// The player's exchange starts at once. The enemy's waits until stepCursorToTarget has
			// brought the cursor to the target. Both set the windup to 5, turn the attacker toward
			// the target and fetch the strike count.
			if (super.playerTurn) {
				accumulatedDamage = 0;
				GameState.subState--;
				GameState.stepCounter = 5;
				GameState.selectedUnit.facing = getFacing(targetSlot);
				hitsLeft = GameState.getHitCount(curUnit, curTarget);
				break;
			}
			if (stepCursorToTarget()) {
				GameState.subState--;
				GameState.stepCounter = 5;
				GameState.selectedUnit.facing = getFacing(GameState.aiTargetSlot);
				hitsLeft = GameState.getHitCount(curUnit, curTarget);
			}
			break;
		default:
			break;
		}

		// The attacker is drawn after the state step, so the pose chosen above shows in this same
		// frame.
		drawUnitSprite(g, unitX, unitY, animFrame);
		g.setClip(0, 0, 176, 220);
		panel: {
			switch (GameState.subState) {
			// Result box. With a level-up it lists pendingGain, then level, HP and the five stats
			// as the old value at x 68 and the new one at x 93, a stat's new value appearing only
			// if it grew. Without a level-up a smaller box shows the gain and any dropped item.
			case 0:
				if (showResult) {
					int boxWidth = 130;
					int boxHeight = 165;
					int x = 88 - (boxWidth >> 1);
					int y = 5;
					drawBox(g, x, y, boxWidth, boxHeight, 16377235);
					x += 10;
					y += 4;
					int oldX = 68;
					int newX = 93;
					g.setColor(0);
					g.drawString(new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0438").append(pendingGain)
							.append("\u0443\u0441\u043b\u043e\u0432\u043d.\u0435\u0434.").toString(), 88, y, 17);
					// Rows are 17 pixels apart.
					y += 17;
					g.drawString("\u0420\u0430\u043d\u0433", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[0]).append("").toString(), oldX, y, 20);
					g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(curUnit.level)
							.toString(), newX, y, 20);
					y += 17;
					g.drawString("\u0416\u0438\u0437\u043d", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[1]).append("").toString(), oldX, y, 20);
					g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(curUnit.profile.hp)
							.toString(), newX, y, 20);
					y += 17;
					int strength = curUnit.profile.strength / 100;
					g.drawString("\u0421\u0438\u043b\u0430", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[2]).append("").toString(), oldX, y, 20);
					// Stats are stored scaled by 100 and shown divided by 100, so only growth past
					// a whole point is listed: 1250 and 1299 both show as 12.
					if (strength > statDeltas[2]) {
						g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(strength)
								.toString(), newX, y, 20);
					}
					y += 17;
					int defense = curUnit.profile.defense / 100;
					g.drawString("\u041e\u0442\u043f\u043e\u0440", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[3]).append("").toString(), oldX, y, 20);
					if (defense > statDeltas[3]) {
						g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(defense)
								.toString(), newX, y, 20);
					}
					y += 17;
					int instinct = curUnit.profile.instinct / 100;
					g.drawString("\u0427\u0443\u0439\u043a\u0430", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[4]).append("").toString(), oldX, y, 20);
					if (instinct > statDeltas[4]) {
						g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(instinct)
								.toString(), newX, y, 20);
					}
					y += 17;
					int skill = curUnit.profile.skill / 100;
					g.drawString("\u041e\u043f\u044b\u0442", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[5]).append("").toString(), oldX, y, 20);
					if (skill > statDeltas[5]) {
						g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(skill)
								.toString(), newX, y, 20);
					}
					y += 17;
					int technique = curUnit.profile.technique / 100;
					g.drawString("\u0422\u0435\u0445\u043d", x, y, 20);
					g.drawString(new StringBuffer().append(statDeltas[6]).append("").toString(), oldX, y, 20);
					if (technique > statDeltas[6]) {
						g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(technique)
								.toString(), newX, y, 20);
					}
					y += 17;
					if (droppedItem > -1) {
						g.drawString(new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0438")
								.append(GameState.items[droppedItem].title).toString(), 88, y, 17);
					}
				} else {
					int boxWidth = 130;
					// The plain box grows from 40 to 60 pixels high when there is a drop line.
					int boxHeight = droppedItem == -1 ? 40 : 60;
					int x = 88 - (boxWidth >> 1);
					int y = 10;
					drawBox(g, x, y, boxWidth, boxHeight, 16377235);
					g.setColor(0);
					x += 10;
					y += 10;
					g.drawString(new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0438").append(pendingGain)
							.append("\u0443\u0441\u043b\u043e\u0432\u043d.\u0435\u0434.").toString(), 88, y, 17);
					y += 20;
					if (droppedItem > -1) {
						g.drawString(new StringBuffer().append("\u041f\u043e\u043b\u0443\u0447\u0438")
								.append(GameState.items[droppedItem].title).toString(), 88, y, 17);
					}
				}
				drawUnitPanel(g, curUnit);
				break panel;
			case 1:
				// Floating numbers: heals rise one pixel per frame with the bounceOffsets wobble;
				// damage drifts right one pixel per frame along the hitOffsets arc. Criticals use
				// uiFont and add a label over the attacker, and a miss shows a text instead of a
				// number.
				if (!done) {
					if (curUnit.profile.kind == 6) {
						GameState.drawOutlinedText(new StringBuffer().append(lastGain).append("").toString(),
								GameState.cursorX + 12 + bounceOffsets[GameState.stepCounter],
								GameState.cursorY + 12 - GameState.stepCounter, g, 65280, 16777215, 17);
						break;
					}
					if (hit) {
						if (criticalHit) {
							g.setFont(super.uiFont);
							GameState.drawOutlinedText(new StringBuffer().append(lastDamage).append("").toString(),
									GameState.cursorX + GameState.stepCounter,
									GameState.cursorY + hitOffsets[GameState.stepCounter], g, 0, 16711680, 20);
							g.setFont(super.smallFont);
							GameState.drawOutlinedText("\u041f\u043e\u043f\u0430\u043b!", curUnit.screenX() + 12,
									curUnit.screenY(), g, 16776960, 16711680, 17);
							break;
						}
						GameState.drawOutlinedText(new StringBuffer().append(lastDamage).append("").toString(),
								GameState.cursorX + GameState.stepCounter,
								GameState.cursorY + hitOffsets[GameState.stepCounter], g, 16711680, 16777215, 20);
						break;
					}
					GameState.drawOutlinedText("\u041d\u0435\u0443\u0434\u0430\u0447\u0430",
							GameState.cursorX + GameState.stepCounter,
							GameState.cursorY + hitOffsets[GameState.stepCounter], g, 16711680, 16777215, 20);
				}
				break;
			case 2:
			case 3:
			case 4:
				break;
			default:
				break panel;
			}
			// Subphases 1 to 4 also draw the battle panel. A self-heal shows one name, level and
			// HP bar; otherwise the attacker is on the left and the target from x 88.
			int x = 0;
			int y = GameState.panelY;
			g.drawImage(super.menuBackImage, x, y, 20);
			if (curUnit == curTarget) {
				y += 8;
				int ix = 53;
				g.setColor(0);
				g.drawString(curUnit.profile.name, ix, y, 20);
				g.drawString(new StringBuffer().append(curUnit.level).append("Level").toString(), ix + 80, y,
						8 | 0x10);
				ix += 4;
				y += 20;
				int barWidth = 60;
				g.drawRect(ix, y, barWidth + 1, 4);
				ix++;
				y++;
				g.setColor(12189696);
				g.fillRect(ix, y, barWidth, 3);
				g.setColor(16777215);
				// The white fill is the HP share of a 60-pixel bar: 30 of 45 HP gives 40 pixels.
				g.fillRect(ix, y, barWidth * curUnit.hp / curUnit.maxHp, 3);
			} else {
				y += 8;
				int ix = 3;
				int targetX = 88;
				g.setColor(0);
				g.drawString(curUnit.profile.name, ix, y, 20);
				g.drawString(curTarget.profile.name, targetX, y, 20);
				g.drawString(new StringBuffer().append(curUnit.level).append("Level").toString(), ix + 80, y,
						8 | 0x10);
				g.drawString(new StringBuffer().append(curTarget.level).append("Level").toString(), targetX + 80, y,
						8 | 0x10);
				ix += 4;
				targetX += 4;
				y += 20;
				int barWidth = 60;
				g.drawRect(ix, y, barWidth + 1, 4);
				g.drawRect(targetX, y, barWidth + 1, 4);
				targetX++;
				ix++;
				y++;
				g.setColor(12189696);
				g.fillRect(ix, y, barWidth, 3);
				g.fillRect(targetX, y, barWidth, 3);
				g.setColor(16777215);
				g.fillRect(ix, y, barWidth * curUnit.hp / curUnit.maxHp, 3);
				g.fillRect(targetX, y, barWidth * curTarget.hp / curTarget.maxHp, 3);
			}
		}
		// A defeated target leaves unitSlots only after its animation: for the player once the
		// result phase (subState 0) is reached, for the enemy on the frame the exchange ends.
		if (super.playerTurn) {
			if (GameState.subState < 1 && curTarget != null && curTarget.defeated) {
				GameState.unitSlots[targetSlot].deselect();
				GameState.unitSlots[targetSlot] = null;
			}
		} else if (done && curTarget.defeated) {
			GameState.unitSlots[targetSlot].deselect();
			GameState.unitSlots[targetSlot] = null;
		}
		return done;
	}

	/**
	 * One frame of free map browsing. On the player's turn, cancel opens mode 2. Confirm, only
	 * once the camera has settled, opens mode 4 for a unit that is not side 0 or has acted, the
	 * action menu (mode 3) for a fresh side-0 unit, and mode 2 on an empty tile. On the enemy's
	 * turn it only glides the cursor to the target, then enters move mode 6.
	 */
	public void drawMapMode(Graphics g) {
		if (guard6 != KeyGuard.guards[6])
			return;
		if (super.playerTurn) {
			// Key checks run only while heldKeys is non-zero; paint clears it after every frame.
			if (super.heldKeys != 0) {
				if (consumeKey(super.cancelKey)) {
					changeMode((byte) 2);
					return;
				}
				if (consumeKey(super.confirmKey) && GameState.cameraSettled) {
					if (GameState.selectedUnit != null) {
						if (GameState.selectedUnit.side != 0) {
							changeMode((byte) 4);
						} else if (GameState.selectedUnit.acted) {
							changeMode((byte) 4);
						} else {
							changeMode((byte) 3);
							// A fresh action starts unmoved so that buildMenu offers move and
							// status.
							hasMoved = false;
							buildMenu();
						}
						return;
					}
					changeMode((byte) 2);
					return;
				}
			}
			// A moved cursor selects the unit on the new tile or clears the selection, so the
			// panel below follows the cursor.
			if (moveCursorInput()) {
				if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] != -1) {
					GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]].select();
				} else {
					GameState.clearSelection();
				}
			}
			GameState.cameraSettled = scrollTowardCursor();
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
			drawUnitPanel(g, GameState.selectedUnit);
		} else {
			if (stepCursorToTarget()) {
				// initialized is cleared so that drawMoveMode runs its one-time setup for this
				// enemy.
				initialized = false;
				changeMode((byte) 6);
				return;
			}
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
			drawUnitPanel(g, GameState.selectedUnit);
		}
	}

	/**
	 * Draws the first textLength characters of textBuffer and reveals one more every delay frames
	 * until textEnd. With delay 2, a 40-character chunk needs 78 frames after its first character.
	 * Returns true only when confirm is pressed after the whole text is shown.
	 */
	public boolean drawTypewriter(Graphics g, int x, int y, int delay) {
		if (guard7 != KeyGuard.guards[7])
			return false;
		g.setColor(0);
		// textLength characters are laid out in a grid textRows wide, one line every
		// textLineLimit pixels.
		for (int n = 0; n < super.textLength; n++) {
			g.drawChar(super.textBuffer[n], x + n % super.textRows * super.textColumnLimit,
					y + n / super.textRows * super.textLineLimit, 20);
		}
		if (super.textLength < super.textEnd && ++super.tickCounter >= delay) {
			super.textLength++;
			super.tickCounter = 0;
		}
		// The first confirm completes the text at once; only a confirm on fully shown text reports
		// it finished.
		if (consumeKey(super.confirmKey)) {
			if (super.textLength >= super.textEnd) {
				return true;
			}
			super.textLength = super.textEnd;
		}
		return false;
	}

	/**
	 * Draws GameState.selectedUnit at (x, y) from the sprite set for its side, kind and facing;
	 * frame -1 gives the idle cycle.
	 */
	public void drawUnitSprite(Graphics g, int x, int y, int frame) {
		if (guard2 != KeyGuard.guards[2])
			return;
		byte facing = GameState.selectedUnit.facing;
		boolean mirrored = false;
		// Facing right reuses the left-facing frames mirrored.
		if (GameState.selectedUnit.facing == 3) {
			x += 24;
			facing = 2;
			mirrored = true;
		}
		// frameCounter / 2 % 2 alternates frames 0 and 1 every two ticks: counters 0 and 1 show 0,
		// counters 2 and 3 show 1.
		if (frame == -1) {
			super.spriteGrid[GameState.selectedUnit.side][GameState.selectedUnit.profile.kind][facing]
					.drawFrameByIndex(GameState.frameCounter / 2 % 2, g, x, y, mirrored);
		} else {
			super.spriteGrid[GameState.selectedUnit.side][GameState.selectedUnit.profile.kind][facing]
					.drawFrameByIndex(frame, g, x, y, mirrored);
		}
	}

	/**
	 * Draws the full status card of GameState.selectedUnit inside a box. For an upgradeable unit
	 * each stat is followed by the profile value in parentheses, with profile stats divided by
	 * 100.
	 */
	public void drawUnitInfo(Graphics g, int x, int y, int width, int height) {
		if (guard7 != KeyGuard.guards[7])
			return;
		drawBox(g, x, y, width, height, 16377235);
		x += 8;
		y += 8;
		// Portraits exist only for character ids below portraits.length; without one the text
		// starts 20 pixels in instead of 40.
		if (GameState.selectedUnit.characterId < super.portraits.length) {
			g.drawImage(super.portraits[GameState.selectedUnit.characterId], x, y, 20);
			x += 40;
		} else {
			x += 20;
		}
		g.setColor(0);
		g.drawString(GameState.selectedUnit.profile.name, x, y, 20);
		x += 80;
		g.drawString(new StringBuffer().append(GameState.selectedUnit.level).append("Level").toString(), x, y,
				8 | 0x10);
		x -= 70;
		y += 18;
		int barWidth = 60;
		g.drawRect(x, y, barWidth + 1, 4);
		x++;
		y++;
		g.setColor(12189696);
		g.fillRect(x, y, barWidth, 3);
		g.setColor(16777215);
		g.fillRect(x, y, barWidth * GameState.selectedUnit.hp / GameState.selectedUnit.maxHp, 3);
		// The bar position is kept so the HP text can be drawn just under the bar after the grid
		// rows have been laid out.
		short hpX = (short) x;
		short hpY = (short) (y + 5);
		g.setColor(0);
		y += 24;
		// Two columns: the left one 10 pixels inside the box, the right one at the screen centre,
		// x 88.
		int leftX = 88 - (width >> 1) + 10;
		int rightX = 88;
		g.drawString(new StringBuffer().append("\u041e\u0446\u0435\u043d\u043a\u0430")
				.append(GameState.selectedUnit.experience).append("/").append(50).toString(), rightX, y, 20);
		g.setColor(GameState.selectedUnit.upgradeable ? 16711680 : 0);
		g.drawString(GameState.selectedUnit.upgradeable ? "\u0423\u0440\u043e\u0432\u0435\u043d\u044c"
				: "\u0423\u0440\u043e\u0432\u0435\u043d\u044c", leftX, y, 20);
		g.drawString(new StringBuffer().append("\u0416\u0438\u0437\u043d").append(GameState.selectedUnit.hp)
				.append("/").append(GameState.selectedUnit.maxHp)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.hp).append(")").toString() : "")
				.toString(), hpX, hpY, 20);
		y += 20;
		g.drawString(new StringBuffer().append("\u0421\u0438\u043b\u0430").append(GameState.selectedUnit.strength)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.strength / 100).append(")").toString() : "")
				.toString(), leftX, y, 20);
		g.drawString(new StringBuffer().append("\u041e\u0442\u043f\u043e\u0440").append(GameState.selectedUnit.defense)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.defense / 100).append(")").toString() : "")
				.toString(), rightX, y, 20);
		y += 20;
		g.drawString(new StringBuffer().append("\u0427\u0443\u0439\u043a\u0430").append(GameState.selectedUnit.instinct)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.instinct / 100).append(")").toString() : "")
				.toString(), leftX, y, 20);
		g.drawString(new StringBuffer().append("\u041e\u043f\u044b\u0442").append(GameState.selectedUnit.skill)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.skill / 100).append(")").toString() : "")
				.toString(), rightX, y, 20);
		y += 20;
		g.drawString(new StringBuffer().append("\u0422\u0435\u0445\u043d").append(GameState.selectedUnit.technique)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.technique / 100).append(")").toString() : "")
				.toString(), leftX, y, 20);
		g.setColor(0);
		g.drawString(new StringBuffer().append("\u0428\u0430\u0433").append(GameState.selectedUnit.profile.moveRange)
				.toString(), rightX, y, 20);
		leftX += 10;
		y += 20;
		g.drawString(new StringBuffer().append("\u041e\u0440\u0443\u0436\u0438\u0435")
				.append(GameState.selectedUnit.weapon > -1 ? GameState.items[GameState.selectedUnit.weapon].title
						: "\u041d\u0435\u0442")
				.toString(), leftX, y, 20);
	}

	/**
	 * Pre-battle placement, active only when loadLevel found deployment slots; otherwise it goes
	 * straight to mode 0. GameState.subState: 0 browse, 1 confirm the start, 2 pick an ally for a
	 * slot, 3 info card.
	 */
	public void drawDeployment(Graphics g) {
		if (guard0 != KeyGuard.guards[0])
			return;
		if (super.deployEnabled) {
			// stepCounter delays input; the intro box is drawn on the first frame only, guarded by
			// introDone.
			if (GameState.stepCounter > 0) {
				GameState.stepCounter--;
				if (!super.introDone) {
					drawMap(g, (byte) 0);
					drawUnits(g, true);
					drawUnitPanel(g, null);
					drawBox(g, 38, 50, 100, 40, 16377235);
					g.setColor(0);
					g.drawString(GameState.getLabel(21), 88, 60, 17);
					super.introDone = true;
				}
			} else {
				switch (GameState.subState) {
				case 0:
					if (consumeKey(super.confirmKey)) {
						if (GameState.selectedUnit != null) {
							// Side 3 marks a deployment slot, empty or filled. Confirm there opens
							// the ally list, on any other unit the info card, and on an empty tile
							// the start prompt.
							if (GameState.selectedUnit.side == 3) {
								GameState.subState = 2;
								GameState.scrollOffset = 0;
								GameState.listCursor = 0;
								GameState.fillUnitList(GameState.unitListSize, GameState.selectedUnit.characterId != -1,
										(byte) 1);
							} else {
								GameState.subState = 3;
							}
						} else {
							GameState.subState = 1;
						}
					} else if (consumeKey(super.cancelKey)) {
						// Cancel opens the info card for placed units but not for an empty slot.
						if (GameState.selectedUnit != null) {
							if (GameState.selectedUnit.side != 3) {
								GameState.subState = 3;
							} else if (GameState.selectedUnit.characterId != -1) {
								GameState.subState = 3;
							}
						}
					} else if (moveCursorInput()) {
						if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] != -1) {
							GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]].select();
						} else {
							GameState.clearSelection();
						}
					}
					GameState.cameraSettled = scrollTowardCursor();
					drawMap(g, (byte) 0);
					drawUnits(g, true);
					super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
					if (GameState.selectedUnit != null) {
						drawUnitPanel(g, GameState.selectedUnit.characterId < 0 ? null : GameState.selectedUnit);
						break;
					}
					drawUnitPanel(g, null);
					break;
				case 1:
					drawMap(g, (byte) 0);
					drawUnits(g, true);
					super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
					g.setClip(0, 0, 176, 220);
					g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
					GameState.drawOutlinedText(GameState.getLabel(2), 12, 208, g, 16777215, 0, 4 | 0x20);
					GameState.drawOutlinedText(GameState.getLabel(3), 164, 208, g, 16777215, 0, 8 | 0x20);
					drawBox(g, 38, 50, 100, 40, 16377235);
					g.setColor(0);
					g.drawString("\u041d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443", 88, 60, 17);
					// Keys 17 or 14 start the battle and key 18 backs out; any other frame just
					// waits.
					if (!isKeyPressed((byte) 17) && !isKeyPressed((byte) 14)) {
						if (isKeyPressed((byte) 18)) {
							GameState.subState = 0;
						}
						break;
					}
					// Starting: empty slots (characterId below 0) are erased from unitMap and
					// unitSlots. Filled slots become side 0 with slotIndex set to their own slot,
					// so later lookups by slot number match.
					for (byte u = 0; u < GameState.unitCount; u++) {
						if (GameState.unitSlots[u].side == 3) {
							if (GameState.unitSlots[u].characterId < 0) {
								GameState.unitMap[GameState.unitSlots[u].tileY][GameState.unitSlots[u].tileX] = -1;
								GameState.unitSlots[u] = null;
							} else {
								GameState.unitSlots[u].side = 0;
								GameState.unitSlots[u].slotIndex = u;
							}
						}
					}
					changeMode((byte) 0);
					break;
				case 2: {
					drawMap(g, (byte) 0);
					drawUnits(g, true);
					super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
					if (consumeKey(super.confirmKey)) {
						// targetId is the slot under the cursor, the deployment tile being edited.
						byte targetId = GameState.unitMap[GameState.cursorRow][GameState.cursorCol];
						switch (GameState.unitList[GameState.listCursor]) {
						// -2 is the list entry that empties the slot: the old unit is set to side
						// 0 and defeated, and a fresh Unit takes the slot on the same tile. -1
						// marks no entry and does nothing.
						case -2:
							GameState.unitSlots[targetId].side = 0;
							GameState.unitSlots[targetId].defeated = true;
							GameState.unitSlots[targetId] = new Unit();
							GameState.unitSlots[targetId].setTile(GameState.cursorRow, GameState.cursorCol);
							GameState.unitSlots[targetId].select();
							GameState.subState = 0;
							break;
						case -1:
							break;
						default:
							// Placing an ally: a previous occupant is retired the same way, and
							// the chosen ally moves into the slot as side 3, facing 2, no longer
							// defeated.
							if (GameState.unitSlots[targetId].characterId != -1) {
								GameState.unitSlots[targetId].side = 0;
								GameState.unitSlots[targetId].defeated = true;
							}
							GameState.allyUnits[GameState.unitList[GameState.listCursor]].side = 3;
							GameState.allyUnits[GameState.unitList[GameState.listCursor]].setTile(
									GameState.selectedUnit.tileY, GameState.selectedUnit.tileX);
							GameState.allyUnits[GameState.unitList[GameState.listCursor]].facing = 2;
							GameState.allyUnits[GameState.unitList[GameState.listCursor]].defeated = false;
							GameState.unitSlots[targetId] = GameState.allyUnits[GameState.unitList[GameState.listCursor]];
							GameState.unitSlots[targetId].select();
							GameState.subState = 0;
							break;
						}
					} else if (consumeKey(super.cancelKey)) {
						GameState.subState = 0;
					} else if (scrollList()) {
						GameState.fillUnitList(GameState.unitListSize, GameState.selectedUnit.characterId != -1,
								(byte) 1);
					}
					// The panel previews the highlighted entry: the slot's unit for -2, nothing
					// for -1, otherwise that ally.
					if (GameState.unitList[GameState.listCursor] == -2) {
						drawUnitPanel(g, GameState.selectedUnit);
					} else if (GameState.unitList[GameState.listCursor] == -1) {
						drawUnitPanel(g, null);
					} else {
						drawUnitPanel(g, GameState.allyUnits[GameState.unitList[GameState.listCursor]]);
					}
					int width = 60;
					// The list box is 60 wide at the right edge: 16 pixels of padding plus 20 per
					// row.
					drawUnitList(g, 176 - width, 0, width, 16 + GameState.unitListSize * 20, 20, true);
					break;
				}
				case 3:
					if (consumeKey(super.confirmKey) || consumeKey(super.cancelKey)) {
						GameState.subState = 0;
					}
					drawMap(g, (byte) 0);
					drawUnits(g, true);
					super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
					drawUnitPanel(g, null);
					if (GameState.selectedUnit != null) {
						int boxWidth = 150;
						drawUnitInfo(g, 88 - (boxWidth >> 1), 10, boxWidth, 160);
					}
					break;
				default:
					break;
				}
			}
		} else {
			changeMode((byte) 0);
		}
	}

	/**
	 * Story and dialog on top of the map. dialogState 0 reads the next chunk, 1 glides the cursor
	 * to a speaker on the map, and 2 types the text and then acts on textMode.
	 */
	public void drawStory(Graphics g) {
		if (guard6 != KeyGuard.guards[6])
			return;
		drawMap(g, (byte) 0);
		drawUnits(g, true);
		switch (super.dialogState) {
		case 0:
			// readDialogText returns true only when the chunk starts with a speaker id; then the
			// speaker's unit is searched for among the live slots.
			if (readDialogText()) {
				speakerOnMap = false;
				for (byte u = 0; u < GameState.unitCount; u++) {
					if (GameState.unitSlots[u] != null && GameState.unitSlots[u].characterId == super.speakerId) {
						GameState.unitSlots[u].select();
						setFocus(GameState.unitSlots[u].tileY, GameState.unitSlots[u].tileX);
						speakerOnMap = true;
						break;
					}
				}
				if (speakerOnMap) {
					super.dialogState = 1;
					statusText = GameState.selectedUnit.profile.name;
				} else {
					super.dialogState = 2;
					// A speaker not on the map takes its name from its template and leaves nothing
					// selected.
					statusText = new UnitTemplate(super.speakerId).name;
					GameState.clearSelection();
				}
				drawUnitPanel(g, null);
				break;
			}
			// A chunk without a speaker id keeps the last statusText and portrait and goes
			// straight to typing.
			g.setClip(0, 0, 176, 220);
			g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
			if (super.speakerId < super.portraits.length) {
				g.drawImage(super.portraits[super.speakerId], 0, GameState.panelY, 4 | 0x20);
			}
			g.setColor(0);
			g.drawString(statusText, 3, 185, 20);
			super.dialogState = 2;
			break;
		case 1:
			if (stepCursorToTarget()) {
				super.dialogState = 2;
			}
			drawUnitPanel(g, null);
			break;
		case 2:
			g.setClip(0, 0, 176, 220);
			g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
			if (super.speakerId < super.portraits.length) {
				g.drawImage(super.portraits[super.speakerId], 0, GameState.panelY, 4 | 0x20);
			}
			if (drawTypewriter(g, 52, GameState.panelY + 6, 2)) {
				// After the text: textMode 2 goes to mode 13 (drawWinConditions in
				// drawCurrentMode) with 10 waiting frames, 3 goes to mode 11 (drawVictory) and
				// drops the reader, and anything else reads the next chunk.
				switch (super.textMode) {
				case 2:
					changeMode((byte) 13);
					GameState.subState = 10;
					break;
				case 3:
					changeMode((byte) 11);
					super.textReader = null;
					break;
				default:
					super.dialogState = 0;
					break;
				}
			}
			g.drawString(statusText, 3, 185, 20);
			break;
		default:
			break;
		}
		if (speakerOnMap) {
			super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
		}
	}

	/**
	 * Defeat screen: the box is drawn once, then GameState.subState frames of delay, then confirm
	 * leaves.
	 */
	public void drawDefeat(Graphics g) {
		if (guard3 != KeyGuard.guards[3])
			return;
		if (!super.introDone) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			drawUnitPanel(g, null);
			drawBox(g, -1, 20, 120, 60, 16377235);
			int x = 88;
			int y = 30;
			g.setColor(0);
			g.drawString("\u041d\u0435\u0443\u0434\u0430\u0447\u0430", x, y, 17);
			super.introDone = true;
		}
		if (GameState.subState > 0) {
			GameState.subState--;
		} else {
			g.setColor(0);
			g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \"5\"", 88, 50, 17);
			if (consumeKey(super.confirmKey)) {
				super.continueFlag = false;
				super.textReader = null;
				// Past the first stage, the item counts and unit flags saved by loadLevel are
				// restored and every unit is marked defeated before screen 4. On stage 0 it
				// returns to screen 2 with menuCursor 1.
				if (GameState.mapStage != 0) {
					restoreItemCounts();
					restoreUnitFlags();
					for (byte u = 0; u < GameState.unitCount; u++) {
						if (GameState.unitSlots[u] != null) {
							GameState.unitSlots[u].defeated = true;
						}
					}
					changeScreen((byte) 4, (byte) 0);
					return;
				}
				changeScreen((byte) 2, (byte) 0);
				super.menuCursor = 1;
			}
		}
	}

	/**
	 * System menu over the map. lastSelect -1 shows the list; any other value is the chosen entry:
	 * 0 goes to mode 7, 1 shows the win and loss conditions, 3 a popup of exit choices.
	 */
	public void drawSystemMenu(Graphics g) {
		if (guard2 != KeyGuard.guards[2])
			return;
		drawMap(g, (byte) 0);
		drawUnits(g, true);
		drawUnitPanel(g, null);
		switch (super.lastSelect) {
		case -1: {
			if (isKeyPressed((byte) 11)) {
				// Up and down wrap: up from 0 goes to the last label, down from the last goes to
				// 0.
				if (--super.systemMenuCursor < 0) {
					super.systemMenuCursor = (byte) (GameState.systemMenuLabels.length - 1);
				}
			} else if (isKeyPressed((byte) 13)) {
				if (++super.systemMenuCursor >= GameState.systemMenuLabels.length) {
					super.systemMenuCursor = 0;
				}
			} else if (consumeKey(super.confirmKey)) {
				// Entry 2 toggles sound in place and keeps the menu open; its label gets label 5
				// or 6 appended to show the setting.
				if (super.systemMenuCursor != 2) {
					super.lastSelect = super.systemMenuCursor;
					GameState.stepCounter = 0;
					super.popupOptions = GameState.getMenuOptions((byte) 6);
					return;
				}
				GameState.soundOn = !GameState.soundOn;
			} else if (consumeKey(super.cancelKey)) {
				changeMode((byte) 1);
			}
			int y = 50;
			drawBox(g, -1, y, 90, 100, 16377235);
			int x = 88;
			y += 10;
			for (byte n = 0; n < GameState.systemMenuLabels.length; n++) {
				if (n == super.systemMenuCursor) {
					g.setColor(0);
				} else {
					g.setColor(11184810);
				}
				if (n == 2) {
					g.drawString(new StringBuffer().append(GameState.getLabel(GameState.systemMenuLabels[n]))
							.append(GameState.getLabel(GameState.soundOn ? 5 : 6)).toString(), x, y, 17);
				} else {
					g.drawString(GameState.getLabel(GameState.systemMenuLabels[n]), x, y, 17);
				}
				y += 20;
			}
			break;
		}
		case 0:
			changeMode((byte) 7);
			break;
		case 1: {
			int y = 20;
			drawBox(g, -1, y, 160, 95, 16377235);
			g.setColor(0);
			int x = 58;
			y += 10;
			g.drawString("\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043f\u043e\u0431\u0435\u0434\u044b:", x, y,
					17);
			y += 20;
			g.drawString(GameState.getConditionText(true), 88, y, 17);
			y += 20;
			g.drawString(
					"\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u044f:",
					x, y, 17);
			y += 20;
			g.drawString(GameState.getConditionText(false), 88, y, 17);
			if (!consumeKey(super.cancelKey) && !consumeKey(super.confirmKey)) {
				break;
			}
			changeMode((byte) 1);
			break;
		}
		case 3:
			drawPopupMenu(g, -1, 40, 100, super.popupOptions, GameState.stepCounter, 20, 16377235, 16777215);
			g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
			g.setColor(0);
			// stepCounter is the popup cursor; each choice has a one-line hint in the bottom
			// panel.
			switch (GameState.stepCounter) {
			case 0:
				g.drawString(
						"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438 \u0432\u044b\u0439\u0442\u0438 \u0432 \u0433\u043b.\u043c\u0435\u043d\u044e",
						88, GameState.panelY + 8, 17);
				break;
			case 1:
				g.drawString(
						"\u0412\u044b\u0445\u043e\u0434 \u0432 \u0433\u043b.\u043c\u0435\u043d\u044e \u0431\u0435\u0437 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f",
						88, GameState.panelY + 8, 17);
				break;
			case 2:
				g.drawString("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443",
						88, GameState.panelY + 8, 17);
				break;
			default:
				break;
			}
			if (consumeKey(super.confirmKey)) {
				switch (GameState.stepCounter) {
				case 0:
					// Choice 0 saves before leaving for screen 2, choice 1 leaves without saving,
					// choice 2 resumes the map.
					saveGame();
					changeScreen((byte) 2, (byte) 0);
					break;
				case 1:
					changeScreen((byte) 2, (byte) 0);
					break;
				case 2:
					changeMode((byte) 1);
					break;
				default:
					break;
				}
			} else if (consumeKey(super.cancelKey)) {
				changeMode((byte) 1);
			}
			// Cursor keys are read after confirm and cancel in the same frame and wrap at both
			// ends.
			if (isKeyPressed((byte) 11)) {
				if (--GameState.stepCounter < 0) {
					GameState.stepCounter = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.stepCounter >= super.popupOptions.length) {
				GameState.stepCounter = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Paused screen. Key 15 resumes the mode stored in prevWorldMode and marks the map buffer
	 * stale, so drawMap repaints every tile instead of scrolling from old pixels.
	 */
	public void drawPaused(Graphics g) {
		if (guard5 != KeyGuard.guards[5])
			return;
		if (isKeyPressed((byte) 15)) {
			super.mapBufferValid = false;
			super.introDone = false;
			super.battleMode = super.prevWorldMode;
			return;
		}
		drawMap(g, (byte) 0);
		g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
		drawBox(g, 48, 50, 80, 40, 16377235);
		g.setColor(0);
		// The word blinks: shown for two frames, hidden for two.
		if (GameState.frameCounter / 2 % 2 == 0) {
			g.drawString("\u041f\u0430\u0443\u0437\u0430", 88, 60, 17);
		}
		g.drawString(
				"\u041d\u0430\u0436\u043c\u0438 \"*\" ,\u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
				88, GameState.panelY + 10, 17);
	}

	/**
	 * Battle-screen frame: checks shortcut keys, then calls the handler for super.battleMode;
	 * values 0 to 13 each map to one draw method.
	 */
	public void drawCurrentMode(Graphics g) {
		if (guard2 != KeyGuard.guards[2])
			return;
		// Key 0 jumps to mode 11 (drawVictory) and key 9 to mode 12 (drawDefeat).
		if (isKeyPressed((byte) 0)) {
			changeMode((byte) 11);
		} else if (isKeyPressed((byte) 9)) {
			changeMode((byte) 12);
		} else if (isKeyPressed((byte) 1) && (GameState.selectedUnit != null && GameState.selectedUnit.side == 0)) {
			GameState.selectedUnit.levelUp();
		}
		if (isKeyPressed((byte) 1) && (GameState.selectedUnit != null && GameState.selectedUnit.side == 0)) {
			GameState.selectedUnit.levelUp();
		}
		switch (super.battleMode) {
		case 0:
			drawStory(g);
			break;
		case 1:
			drawMapMode(g);
			break;
		case 2:
			drawSystemMenu(g);
			break;
		case 3:
			drawActionMenu(g);
			break;
		case 4:
			drawUnitStatus(g);
			break;
		case 5:
			drawItemUse(g);
			break;
		case 6:
			drawMoveMode(g);
			break;
		case 7:
			drawRoundIntro(g);
			break;
		case 8:
			drawTargeting(g);
			break;
		case 9:
			drawPaused(g);
			break;
		case 10:
			drawDeployment(g);
			break;
		case 11:
			drawVictory(g);
			break;
		case 12:
			drawDefeat(g);
			break;
		case 13:
			drawWinConditions(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the win and loss conditions once, waits GameState.subState frames, then on confirm or
	 * cancel hands the turn away (playerTurn false) and opens round-intro mode 7.
	 */
	public void drawWinConditions(Graphics g) {
		if (guard6 != KeyGuard.guards[6])
			return;
		if (!super.introDone) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			drawUnitPanel(g, null);
			int y = 20;
			drawBox(g, -1, y, 160, 95, 16377235);
			g.setColor(0);
			int x = 58;
			y += 10;
			g.drawString("\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043f\u043e\u0431\u0435\u0434\u044b:", x, y,
					17);
			y += 20;
			g.drawString(GameState.getConditionText(true), 88, y, 17);
			y += 20;
			g.drawString(
					"\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u044f:",
					x, y, 17);
			y += 20;
			g.drawString(GameState.getConditionText(false), 88, y, 17);
			super.introDone = true;
		}
		if (GameState.subState > 0) {
			GameState.subState--;
		} else if (consumeKey(super.cancelKey) || consumeKey(super.confirmKey)) {
			super.playerTurn = false;
			changeMode((byte) 7);
		}
	}

	/**
	 * Round banner: round turn + 1 and a turn label in blue (255) for the player or red for the
	 * enemy. It stays up for GameState.subState frames before returning to map mode 1.
	 */
	public void drawRoundIntro(Graphics g) {
		if (guard2 != KeyGuard.guards[2])
			return;
		if (!super.introDone) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			drawUnitPanel(g, null);
			drawBox(g, -1, 50, 100, 60, 16377235);
			g.setColor(0);
			GameState.drawOutlinedText(new StringBuffer().append("\u7b2c").append(GameState.turn + 1)
					.append("\u0420\u0430\u0443\u043d\u0434").toString(), 88, 60, g, 16777215, 0, 17);
			GameState.drawOutlinedText(GameState.getLabel(super.playerTurn ? 19 : 20), 88, 80, g,
					super.playerTurn ? 255 : 16711680, 0, 17);
			super.introDone = true;
		}
		if (--GameState.subState <= 0) {
			changeMode((byte) 1);
		}
	}

	/**
	 * Victory: the box with the reward is drawn once, then GameState.subState frames of delay,
	 * then confirm settles the stage.
	 */
	public void drawVictory(Graphics g) {
		if (guard4 != KeyGuard.guards[4])
			return;
		if (!super.introDone) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			drawUnitPanel(g, null);
			drawBox(g, -1, 20, 120, 80, 16377235);
			int x = 88;
			int y = 30;
			GameState.drawOutlinedText("\u041f\u041e\u0411\u0415\u0414\u0410", x, y, g, 16711680, 16776960, 17);
			y += 20;
			g.drawString(new StringBuffer().append("\u041f\u0440\u0438\u0431\u044b\u043b\u044c")
					.append(GameState.getVictoryReward()).append("Gold").toString(), x, y, 17);
			super.introDone = true;
		}
		if (GameState.subState > 0) {
			GameState.subState--;
		} else {
			g.setColor(0);
			g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \"5\"", 88, 70, 17);
			if (consumeKey(super.confirmKey)) {
				super.menuHandler.releaseMap();
				GameState.clearSelection();
				super.continueFlag = false;
				// Some stages take a character off the roster before rewards are handed out.
				switch (GameState.mapStage) {
				case 5:
					GameState.removeAlly(8, true);
					break;
				case 6:
					GameState.removeAlly(2, false);
					break;
				case 9:
					GameState.removeAlly(10, false);
					break;
				default:
					break;
				}
				// stageRewards[stage][0] is the level and each later entry a character id passed
				// to addAlly; {3, 4, 7} adds characters 4 and 7 at level 3.
				for (byte n = 1; n < GameState.stageRewards[GameState.mapStage].length; n++) {
					GameState.addAlly(GameState.stageRewards[GameState.mapStage][n],
							GameState.stageRewards[GameState.mapStage][0]);
				}
				for (byte u = 0; u < GameState.unitCount; u++) {
					if (GameState.unitSlots[u] != null) {
						GameState.unitSlots[u].defeated = true;
					}
				}
				// Every unit is flagged defeated and a fresh 50-slot table replaces unitSlots
				// before the money and the stage advance.
				GameState.unitSlots = new Unit[50];
				GameState.money += GameState.getVictoryReward();
				GameState.mapStage++;
				// Stages 0 to 12 continue to the next mission with the reward shown; after stage 12
				// screen 4 is opened with mode 1 instead.
				if (GameState.mapStage < 13) {
					changeScreen((byte) 4, (byte) 0);
					return;
				}
				changeScreen((byte) 4, (byte) 1);
				return;
			}
		}
	}

	/**
	 * Draws the current item page: a white bar under row listCursor, then rows until itemListSize
	 * or the first -1 entry. priceMode 0 shows name and count. Other modes add a price column: the
	 * listed price for positive modes and twice it for negative ones (15 shows as 30), matching
	 * the doubled buy cost in drawShop.
	 */
	public void drawItemList(Graphics g, int x, int y, int width, int height, int rowHeight, boolean framed,
			int priceMode) {
		if (guard2 != KeyGuard.guards[2])
			return;
		if (framed) {
			drawBox(g, x, y, width, height, 16375618);
		}
		y += 8;
		x += 8;
		g.setColor(16777215);
		g.fillRect(x, y + GameState.listCursor * rowHeight, width - 16, rowHeight);
		g.setColor(0);
		// scrollState 0 means an empty list, and only the fallback text is drawn.
		if (GameState.scrollState != 0) {
			if (priceMode == 0) {
				for (byte n = 0; n < GameState.itemListSize && GameState.itemList[n] != -1; n++) {
					g.drawString(GameState.items[GameState.itemList[n]].title, x, y + n * rowHeight, 20);
					g.drawString(new StringBuffer().append(GameState.items[GameState.itemList[n]].count).append("")
							.toString(), x + width - 16, y + n * rowHeight, 0x10 | 8);
				}
				return;
			}
			for (byte n = 0; n < GameState.itemListSize && GameState.itemList[n] != -1; n++) {
				g.drawString(GameState.items[GameState.itemList[n]].title, x, y + n * rowHeight, 20);
				g.drawString(new StringBuffer().append(GameState.items[GameState.itemList[n]].count).append("")
						.toString(), x + width - 66, y + n * rowHeight, 0x10 | 8);
				g.drawString(new StringBuffer()
						.append(priceMode > 0 ? GameState.items[GameState.itemList[n]].price
								: GameState.items[GameState.itemList[n]].price << 1)
						.append("").toString(), x + width - 16, y + n * rowHeight, 0x10 | 8);
			}
			return;
		}
		g.drawString("\u041d\u0415\u0422 \u043c\u0430\u0433\u0438\u0438?!.", x, y, 20);
	}

	public void drawLoadingBar(Graphics g) {
		if (guard2 != KeyGuard.guards[2])
			return;
		// Once resources are ready, the stored screen state and mode are restored and the loader
		// is stopped.
		if (super.resourcesReady) {
			setScreenState(super.savedStage);
			changeMode(super.savedIndex);
			super.menuHandler.stop();
			return;
		}
		// Progress grows by 5 per frame and is clamped to loadTarget, where it waits until
		// resourcesReady; the sprite slides right with it at x = progress + 30.
		if ((GameState.loadProgress += 5) > GameState.loadTarget) {
			GameState.loadProgress = GameState.loadTarget;
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(14068480);
		g.drawString(GameState.getLabel(0), 176, 200, 0x20 | 8);
		g.drawImage(super.titleImage, 88, 10, 17);
		g.drawString(new StringBuffer().append(GameState.loadProgress).append("%").toString(), 88, 80, 17);
		super.loadingSprite.drawFrameTimed(g, GameState.loadProgress + 30, 140, false, 8);
	}

	// Draws the map into a double buffer, redrawing only the newly exposed edge tiles on scroll.
	public void drawMap(Graphics g, byte overlay) {
		if (guard0 != KeyGuard.guards[0])
			return;
		try {
			// Full repaint into buffer 0 when the buffer is stale: rows from viewY/24 and columns
			// from viewX/24, one tile past each edge, clamped to the map. With viewX 30 it covers
			// columns 1 to 8.
			if (!super.mapBufferValid) {
				drawnCount = 0;
				this.backBufferIndex = 0;
				int mapRight = (GameState.viewX + 176) / 24 + 1;
				if (mapRight > GameState.mapWidth) {
					mapRight = GameState.mapWidth;
				}
				int mapBottom = (GameState.viewY + GameState.panelY) / 24 + 1;
				if (mapBottom > GameState.mapHeight) {
					mapBottom = GameState.mapHeight;
				}
				int mapLeft = GameState.viewX / 24;
				Graphics bufferG = backBuffers[0].getGraphics();
				for (int row = GameState.viewY / 24; row < mapBottom; row++) {
					int scrY = row * 24 - GameState.viewY;
					for (int col = mapLeft; col < mapRight; col++) {
						// Tiles drawn in this path add their units to drawnUnits through drawTile.
						drawTile(bufferG, col * 24 - GameState.viewX, scrY, col, row, overlay, true);
					}
				}
				backBuffers[0].getGraphics().drawImage(backBuffers[0], 0, 0, 20);
				super.mapBufferValid = true;
			} else if (lastOriginX != GameState.viewX || lastOriginY != GameState.viewY) {
				drawnCount = 0;
				byte prevBuffer = this.backBufferIndex;
				this.backBufferIndex = (byte) (this.backBufferIndex == 0 ? 1 : 0);
				Graphics bufferG = backBuffers[this.backBufferIndex].getGraphics();
				int dx = lastOriginX - GameState.viewX;
				int dy = lastOriginY - GameState.viewY;
				bufferG.drawImage(backBuffers[prevBuffer], dx, dy, 20);
				int mapLeft = GameState.viewX / 24;
				int mapTop = GameState.viewY / 24;
				int mapRight = (GameState.viewX + 176) / 24;
				if (mapRight >= GameState.mapWidth) {
					mapRight = GameState.mapWidth - 1;
				}
				int mapBottom = (GameState.viewY + GameState.panelY) / 24;
				if (mapBottom >= GameState.mapHeight) {
					mapBottom = GameState.mapHeight - 1;
				}
				// Scroll steps are 12 pixels, half a tile, so the exposed strip may span one or
				// two columns. For viewX 12 to 24 (dx -12): mapRight = 200/24 = 8 and scrX = 168,
				// and 168 - 176 = -8 > -12, so columns 8 and 7 are drawn at 168 and 144, covering
				// the exposed 164 to 176.
				if (dx < 0) {
					int scrX = mapRight * 24 - GameState.viewX;
					boolean two = false;
					int scrX2 = 0;
					int mapRight2 = 0;
					if (scrX - 176 > dx) {
						two = true;
						scrX2 = scrX - 24;
						mapRight2 = mapRight - 1;
					}
					for (int row = mapTop; row <= mapBottom; row++) {
						int scrY = row * 24 - GameState.viewY;
						drawTile(bufferG, scrX, scrY, mapRight, row, overlay, false);
						if (two) {
							drawTile(bufferG, scrX2, scrY, mapRight2, row, overlay, false);
						}
					}
				} else if (dx > 0) {
					// Leftward case: a second column is drawn when the exposed strip reaches past
					// the first tile.
					int scrX = mapLeft * 24 - GameState.viewX;
					boolean two = false;
					int scrX2 = 0;
					int mapLeft2 = 0;
					if (dx - scrX > 24) {
						two = true;
						scrX2 = scrX + 24;
						mapLeft2 = mapLeft + 1;
					}
					for (int row = mapTop; row <= mapBottom; row++) {
						int scrY = row * 24 - GameState.viewY;
						drawTile(bufferG, scrX, scrY, mapLeft, row, overlay, false);
						if (two) {
							drawTile(bufferG, scrX2, scrY, mapLeft2, row, overlay, false);
						}
					}
				}
				// The same scheme applies to rows, with panelY rather than the full screen as the
				// view height.
				if (dy < 0) {
					int scrY = mapBottom * 24 - GameState.viewY;
					boolean two = false;
					int scrY2 = 0;
					int mapBottom2 = 0;
					if (scrY - GameState.panelY > dy) {
						two = true;
						scrY2 = scrY - 24;
						mapBottom2 = mapBottom - 1;
					}
					for (int col = mapLeft; col <= mapRight; col++) {
						int scrX = col * 24 - GameState.viewX;
						drawTile(bufferG, scrX, scrY, col, mapBottom, overlay, false);
						if (two) {
							drawTile(bufferG, scrX, scrY2, col, mapBottom2, overlay, false);
						}
					}
				} else if (dy > 0) {
					int scrY = mapTop * 24 - GameState.viewY;
					boolean two = false;
					int scrY2 = 0;
					int mapTop2 = 0;
					if (dy - scrY > 24) {
						two = true;
						scrY2 = scrY + 24;
						mapTop2 = mapTop + 1;
					}
					for (int col = mapLeft; col <= mapRight; col++) {
						int scrX = col * 24 - GameState.viewX;
						drawTile(bufferG, scrX, scrY, col, mapTop, overlay, false);
						if (two) {
							drawTile(bufferG, scrX, scrY2, col, mapTop2, overlay, false);
						}
					}
				}
				// Tiles drawn in this path skip the list, so the visible units are collected by
				// scanning the whole visible area instead.
				for (int row = mapTop; row <= mapBottom; row++) {
					for (int col = mapLeft; col <= mapRight; col++) {
						if (GameState.unitMap[row][col] >= 0) {
							drawnUnits[drawnCount++] = GameState.unitMap[row][col];
						}
					}
				}
			}
			// The origin is recorded last so the next call compares against this frame.
			lastOriginX = GameState.viewX;
			lastOriginY = GameState.viewY;
			g.drawImage(backBuffers[this.backBufferIndex], 0, 0, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one map tile: the base image by tile id, then the move tint (overlay 1, reachable) or
	 * attack tint (overlay 2, attackRange), then a mark when showMarks is on. With addToList it
	 * also records the unit standing there.
	 */
	public void drawTile(Graphics g, int scrX, int scrY, int col, int row, byte overlay, boolean addToList) {
		if (guard4 != KeyGuard.guards[4])
			return;
		g.drawImage(super.tileImages[GameState.tileMap[row][col]], scrX, scrY, 20);
		switch (overlay) {
		case 1:
			if (GameState.reachable[row][col]) {
				g.drawImage(super.moveOverlay, scrX, scrY, 20);
			}
			break;
		case 2:
			if (GameState.attackRange[row][col]) {
				g.drawImage(super.attackOverlay, scrX, scrY, 20);
			}
			break;
		default:
			break;
		}
		if (GameState.showMarks && GameState.markMap[row][col]) {
			g.drawImage(super.markOverlay, scrX, scrY, 20);
		}
		if (addToList && GameState.unitMap[row][col] >= 0) {
			drawnUnits[drawnCount++] = GameState.unitMap[row][col];
		}
	}

	/**
	 * Bottom panel at panelY: with a unit, its portrait, name, level and a 60-pixel HP bar; with
	 * null, the round number and money.
	 */
	public void drawUnitPanel(Graphics g, Unit curUnit) {
		if (guard6 != KeyGuard.guards[6])
			return;
		g.setClip(0, 0, 176, 220);
		int x = 0;
		int y = GameState.panelY;
		g.drawImage(super.menuBackImage, x, y, 20);
		if (curUnit != null) {
			x += 30;
			y += 2;
			if (curUnit.characterId < super.portraits.length) {
				g.drawImage(super.portraits[curUnit.characterId], x, y + 6, 20);
			}
			x += 40;
			y += 6;
			g.setColor(0);
			g.drawString(curUnit.profile.name, x, y, 20);
			x += 80;
			g.drawString(new StringBuffer().append(curUnit.level).append("Level").toString(), x, y, 8 | 0x10);
			int barX = 80;
			y += 20;
			int barWidth = 60;
			g.drawRect(barX, y, barWidth + 1, 4);
			barX++;
			y++;
			g.setColor(12189696);
			g.fillRect(barX, y, barWidth, 3);
			g.setColor(16777215);
			g.fillRect(barX, y, barWidth * curUnit.hp / curUnit.maxHp, 3);
		} else {
			y += 12;
			g.setColor(0);
			g.drawString(new StringBuffer().append("\u7b2c").append(GameState.turn + 1)
					.append("\u0420\u0430\u0443\u043d\u0434").toString(), 6, y, 20);
			g.drawString(new StringBuffer().append("\u0414\u0435\u043d\u044c\u0433\u0438").append(GameState.money)
					.toString(), 170, y, 8 | 0x10);
		}
	}

	/**
	 * Equipment screen. The static frames are drawn once into screenBuffer for the current
	 * subState group (guarded by introDone). subState 0 picks a unit, 1 shows its popup, 2 lists
	 * items, 3 shows the item popup. Each return to 0 restores the saved page and cursor and
	 * clears introDone so the frame is redrawn.
	 */
	public void drawEquipMenu(Graphics g) {
		if (guard1 != KeyGuard.guards[1])
			return;
		if (!super.introDone) {
			Graphics bufferG = super.screenBuffer.getGraphics();
			drawBackground(bufferG);
			switch (GameState.subState) {
			case 0:
			case 1:
				bufferG.drawImage(super.titleImage, 88, 0, 17);
				drawBox(bufferG, 0, 70, 60, 118, 16375618);
				drawBox(bufferG, 60, 70, 116, 118, 16375618);
				drawBox(bufferG, 0, 188, 176, 32, 16375618);
				break;
			case 2:
			case 3:
				drawBox(bufferG, 0, 0, 176, 32, 16375618);
				drawBox(bufferG, 28, 32, 120, 106, 16375618);
				drawBox(bufferG, 0, 138, 176, 70, 16375618);
				break;
			default:
				break;
			}
			super.introDone = true;
		}
		switch (GameState.subState) {
		case 0:
			if (consumeKey(super.confirmKey)) {
				super.popupOptions = GameState.getMenuOptions((byte) 0);
				GameState.subState = 1;
				GameState.menuCursor = 0;
			} else if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
			} else {
				if (scrollList()) {
					GameState.fillUnitList(GameState.unitListSize, false, (byte) 0);
				}
				// The highlighted list entry becomes the selected unit every frame, so the panel
				// tracks the cursor.
				GameState.selectedUnit = GameState.allyUnits[GameState.unitList[GameState.listCursor]];
			}
			drawCampPanel(g, (byte) 0);
			break;
		case 1:
			drawCampPanel(g, (byte) 0);
			drawPopupMenu(g, -1, 98, 120, super.popupOptions, GameState.menuCursor, 20, 16580522, 12581974);
			if (consumeKey(super.confirmKey)) {
				switch (GameState.menuCursor) {
				case 0:
					GameState.subState = 2;
					// The unit list position is saved before the item list reuses scrollOffset and
					// listCursor.
					super.savedListPage = GameState.scrollOffset;
					super.savedListCursor = GameState.listCursor;
					GameState.scrollOffset = 0;
					GameState.listCursor = 0;
					GameState.fillItemList(GameState.itemListSize, (byte) 0);
					super.introDone = false;
					break;
				case 1:
					changeMode((byte) 0);
					break;
				case 2: {
					GameState.subState = 0;
					// Unequip puts the weapon back into stock and clears the slot.
					GameState.items[GameState.selectedUnit.weapon].addCount(1);
					GameState.selectedUnit.weapon = -1;
					break;
				}
				default:
					break;
				}
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		case 2:
			drawCampPanel(g, (byte) 1);
			if (consumeKey(super.confirmKey)) {
				super.popupOptions = GameState.getMenuOptions((byte) 1);
				GameState.subState = 3;
				GameState.menuCursor = 0;
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				GameState.scrollOffset = super.savedListPage;
				GameState.listCursor = super.savedListCursor;
				GameState.fillUnitList(GameState.unitListSize, false, (byte) 0);
				super.introDone = false;
				break;
			}
			if (scrollList()) {
				GameState.fillItemList(GameState.itemListSize, (byte) 0);
			}
			break;
		case 3:
			drawCampPanel(g, (byte) 1);
			drawPopupMenu(g, -1, 98, 100, super.popupOptions, GameState.menuCursor, 20, 16580522, 12581974);
			if (consumeKey(super.confirmKey)) {
				switch (super.popupOptions[GameState.menuCursor]) {
				case 25:
					// Equip: a worn weapon goes back to stock first, then one of the chosen item
					// is taken out.
					if (GameState.selectedUnit.weapon != -1) {
						GameState.items[GameState.selectedUnit.weapon].addCount(1);
					}
					GameState.selectedUnit.weapon = GameState.itemList[GameState.listCursor];
					GameState.items[GameState.itemList[GameState.listCursor]].count--;
					GameState.subState = 0;
					GameState.scrollOffset = super.savedListPage;
					GameState.listCursor = super.savedListCursor;
					GameState.fillUnitList(GameState.unitListSize, false, (byte) 0);
					super.introDone = false;
					break;
				case 26:
					GameState.subState = 0;
					GameState.scrollOffset = super.savedListPage;
					GameState.listCursor = super.savedListCursor;
					GameState.fillUnitList(GameState.unitListSize, false, (byte) 0);
					super.introDone = false;
					break;
				default:
					break;
				}
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 2;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Upgrade screen: subState 0 picks a unit, 1 shows the popup, and 2 shows the notice for too
	 * little money.
	 */
	public void drawUpgradeMenu(Graphics g) {
		if (guard1 != KeyGuard.guards[1])
			return;
		if (!super.introDone) {
			Graphics bufferG = super.screenBuffer.getGraphics();
			bufferG.drawImage(super.backgroundImage, 0, 0, 20);
			bufferG.drawImage(super.portraits[11], 0, 0, 20);
			bufferG.setFont(super.smallFont);
			bufferG.drawImage(super.frameImage, 88, 34, 20);
			drawBox(bufferG, 0, 70, 60, 118, 16375618);
			drawBox(bufferG, 60, 70, 116, 118, 16375618);
			drawBox(bufferG, 32, 0, 144, 32, 16777215);
			super.introDone = true;
		}
		drawCampPanel(g, (byte) 5);
		switch (GameState.subState) {
		case 0:
			if (consumeKey(super.confirmKey)) {
				super.popupOptions = GameState.getMenuOptions((byte) 2);
				GameState.subState = 1;
				GameState.menuCursor = 0;
				break;
			}
			if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
				break;
			}
			if (scrollList()) {
				GameState.fillUnitList(GameState.unitListSize, false, (byte) 2);
			}
			// An empty list (scrollState 0) clears the selection so that upgrade acts on no unit.
			if (GameState.scrollState != 0) {
				GameState.selectedUnit = GameState.allyUnits[GameState.unitList[GameState.listCursor]];
				break;
			}
			GameState.selectedUnit = null;
			break;
		case 1:
			drawPopupMenu(g, -1, 100, 100, super.popupOptions, GameState.menuCursor, 20, 16377235, 16777215);
			if (consumeKey(super.confirmKey)) {
				switch (super.popupOptions[GameState.menuCursor]) {
				case 23:
					changeMode((byte) 0);
					return;
				case 30:
					// The cost is checked and paid before upgrade. Afterwards the list is refilled
					// and the cursor clamped: a cursor on row 3 of a list now ending at row 2
					// moves to 2, and an emptied list puts it at 0.
					if (GameState.money >= GameState.getUpgradeCost()) {
						GameState.money -= GameState.getUpgradeCost();
						GameState.selectedUnit.upgrade();
						GameState.fillUnitList(GameState.unitListSize, false, (byte) 2);
						GameState.subState = 0;
						if (GameState.listCursor > GameState.listLastRow) {
							GameState.listCursor = GameState.listLastRow;
						}
						if (GameState.scrollState == 0) {
							GameState.listCursor = 0;
						}
						return;
					}
					// Not enough money shows a notice until a key is pressed.
					GameState.subState = 2;
					return;
				default:
					return;
				}
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		case 2:
			drawBox(g, 28, 100, 120, 40, 16377235);
			g.setColor(0);
			g.drawString(
					"\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433",
					88, 110, 17);
			// Any key closes the notice, and the keys are cleared.
			if (super.heldKeys != 0) {
				GameState.subState = 0;
				clearKeys();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one camp panel over the prepared screenBuffer: 0 the equipment unit view, 1 the item
	 * choice for the selected unit, 2 and 3 the shop buy and sell lists, 4 recruits, 5 upgrades.
	 */
	public void drawCampPanel(Graphics g, byte panel) {
		if (guard5 != KeyGuard.guards[5])
			return;
		switch (panel) {
		case 0:
			g.drawImage(super.screenBuffer, 0, 0, 20);
			drawUnitList(g, 0, 75, 60, 106, 18, false);
			drawStatLines(g, 65, 78, statLayout);
			// Weapon line: the unit's name plus a not-equipped text, or the weapon's title, power,
			// tier and bonus.
			g.drawString(GameState.selectedUnit.weapon == -1
					? new StringBuffer().append(GameState.selectedUnit.profile.name)
							.append("\u041d\u0435 \u043e\u0441\u043d\u0430\u0449\u0435\u043d").toString()
					: new StringBuffer().append(GameState.items[GameState.selectedUnit.weapon].title)
							.append("\u0410\u0442\u0430\u043a")
							.append(GameState.items[GameState.selectedUnit.weapon].power).append("\u0416\u0438\u0437")
							.append(GameState.items[GameState.selectedUnit.weapon].tier).append("\u0422\u043e\u0447")
							.append(GameState.items[GameState.selectedUnit.weapon].bonus).toString(),
					8, 195, 20);
			break;
		case 1: {
			g.drawImage(super.screenBuffer, 0, 0, 20);
			g.setColor(0);
			drawItemList(g, 28, 32, 120, 106, 18, false, 0);
			g.drawString(GameState.getItemInfo(GameState.itemList[GameState.listCursor]), 88, 8, 17);
			int y = 146;
			g.drawString(new StringBuffer()
					.append("\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0441\u0442\u0430\u0442\u0443\u0441:")
					.append(GameState.selectedUnit.profile.name).toString(), 8, y, 20);
			g.drawString(new StringBuffer().append(GameState.selectedUnit.level).append("Level").toString(), 140, y,
					20);
			y += 18;
			g.drawString(GameState.selectedUnit.upgradeable ? "\u0423\u0440\u043e\u0432\u0435\u043d\u044c"
					: "\u0423\u0440\u043e\u0432\u0435\u043d\u044c", 8, y, 20);
			g.drawString(new StringBuffer().append("\u041e\u0440\u0443\u0436\u0438\u0435:")
					.append(GameState.selectedUnit.weapon > -1 ? GameState.items[GameState.selectedUnit.weapon].title
							: "\u041d\u0435\u0442")
					.toString(), 58, y, 20);
			// Items with an index above 4 get a line telling whether the selected unit can equip
			// them, in green (2468683) or red.
			if (GameState.scrollState != 0 && GameState.itemList[GameState.listCursor] > 4) {
				y += 18;
				String text;
				if (GameState.selectedUnit.canEquip(GameState.itemList[GameState.listCursor])) {
					text = new StringBuffer().append("\u0421\u043d\u044f\u043b:")
							.append(GameState.items[GameState.itemList[GameState.listCursor]].title).toString();
					g.setColor(2468683);
				} else {
					text = new StringBuffer()
							.append("\u041d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442:")
							.append(GameState.items[GameState.itemList[GameState.listCursor]].title).toString();
					g.setColor(16711680);
				}
				g.drawString(text, 8, y, 20);
			}
			break;
		}
		case 2: {
			g.drawImage(super.screenBuffer, 0, 0, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e \u0434\u0435\u043d\u0435\u0433", 38, 2, g,
					16777215, 0, 17);
			GameState.drawOutlinedText("\u041a\u0443\u043f", 91, 18, g, 16777215, 0, 20);
			GameState.drawOutlinedText("\u041f\u0440\u043e\u0434", 116, 18, g, 16777215, 0, 20);
			GameState.drawOutlinedText("\u0418\u043c\u044f", 40, 49, g, 16711680, 16776960, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e", 100, 49, g, 16711680, 16776960, 17);
			GameState.drawOutlinedText("\u0426\u0435\u043d\u0430", 160, 49, g, 16711680, 16776960, 0x10 | 8);
			// frameCounter % 4 gives 0, 1, 2, 3 and the offset 0, 1, 2, 1, a small bounce for the
			// marker above the first tab label (the second one in panel 3).
			int bounce = GameState.frameCounter % 4;
			super.statusSprite.drawCorner(g, 89 + (bounce > 2 ? 1 : bounce), 21, true);
			GameState.drawOutlinedText(new StringBuffer().append(GameState.money).append("").toString(), 38, 22, g,
					16776960, 65280, 17);
			// Buy prices use priceMode -1, which doubles them, and sell prices priceMode 1, as
			// listed.
			drawItemList(g, 28, 60, 145, 116, 20, false, -1);
			g.drawString(GameState.getItemInfo(GameState.itemList[GameState.listCursor]), 88, 183, 17);
			break;
		}
		case 3: {
			g.drawImage(super.screenBuffer, 0, 0, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e \u0434\u0435\u043d\u0435\u0433", 38, 2, g,
					16777215, 0, 17);
			GameState.drawOutlinedText("\u041a\u0443\u043f", 91, 18, g, 16777215, 0, 20);
			GameState.drawOutlinedText("\u041f\u0440\u043e\u0434", 116, 18, g, 16777215, 0, 20);
			GameState.drawOutlinedText("\u0418\u043c\u044f", 40, 49, g, 16711680, 16776960, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e", 100, 49, g, 16711680, 16776960, 17);
			GameState.drawOutlinedText("\u0426\u0435\u043d\u0430", 160, 49, g, 16711680, 16776960, 0x10 | 8);
			int bounce = GameState.frameCounter % 4;
			super.statusSprite.drawCorner(g, 114 + (bounce > 2 ? 1 : bounce), 21, true);
			GameState.drawOutlinedText(new StringBuffer().append(GameState.money).append("").toString(), 38, 22, g,
					16776960, 65280, 17);
			drawItemList(g, 28, 60, 145, 116, 20, false, 1);
			g.drawString(GameState.getItemInfo(GameState.itemList[GameState.listCursor]), 88, 183, 17);
			break;
		}
		case 4: {
			g.drawImage(super.screenBuffer, 0, 0, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e \u0434\u0435\u043d\u0435\u0433", 88, 2, g,
					16777215, 0, 17);
			GameState.drawOutlinedText(new StringBuffer().append(GameState.money).append("").toString(), 88, 22, g,
					16776960, 65280, 17);
			g.setColor(16777215);
			g.fillRect(36, 50 + GameState.stepCounter * 20, 45, 20);
			g.setColor(0);
			// No recruit types left: a fixed message replaces the list.
			if (GameState.recruitTypes == null) {
				g.drawString(
						"\u0411\u043e\u043b\u044c\u0448\u0435     \u0431\u0440\u0430\u0442\u044c \u043d\u0435\u043a\u043e\u0433\u043e",
						36, 50, 20);
				g.drawString("\u043f\u0440\u0438\u0437\u044b\u0432 \u043e\u043a\u043e\u043d\u0447\u0435\u043d", 127, 80,
						17);
				g.drawString(
						"\u041e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u043a\u043e\u0441\u044f\u0442",
						127, 110, 17);
				break;
			}
			for (byte n = 0; n < GameState.recruitUnits.length; n++) {
				g.drawString(GameState.recruitUnits[n].profile.name, 36, 50 + n * 20, 20);
			}
			int x = 95;
			int y = 50;
			// stepCounter is the highlighted recruit; its card shows type, level, move, stats and
			// price.
			Unit recruit = GameState.recruitUnits[GameState.stepCounter];
			g.drawString(GameState.typeNames[recruit.profile.kind], x, y, 20);
			y += 20;
			g.drawString(new StringBuffer().append(recruit.level).append("Level").toString(), x, y, 20);
			g.drawString(new StringBuffer().append("\u0428\u0430\u0433").append(recruit.profile.moveRange).toString(),
					x + 36, y, 20);
			y += 20;
			g.drawString(new StringBuffer().append("\u0416\u0438\u0437\u043d").append(recruit.maxHp).toString(), x, y,
					20);
			g.drawString(new StringBuffer().append("\u0421\u0438\u043b\u0430").append(recruit.strength).toString(),
					x + 36, y, 20);
			y += 20;
			g.drawString(new StringBuffer().append("\u041e\u0442\u043f\u043e\u0440").append(recruit.defense)
					.toString(), x, y, 20);
			g.drawString(new StringBuffer().append("\u0427\u0443\u0439\u043a\u0430").append(recruit.instinct)
					.toString(), x + 36, y, 20);
			y += 20;
			g.drawString(new StringBuffer().append("\u041e\u043f\u044b\u0442").append(recruit.skill).toString(), x,
					y, 20);
			g.drawString(new StringBuffer().append("\u0422\u0435\u0445\u043d").append(recruit.technique).toString(),
					x + 36, y, 20);
			y += 20;
			g.drawString(new StringBuffer().append("\u0426\u0435\u043d\u0430").append(GameState.getRecruitPrice())
					.toString(), x, y, 20);
			break;
		}
		case 5:
			g.drawImage(super.screenBuffer, 0, 0, 20);
			GameState.drawOutlinedText("\u041a\u043e\u043b-\u0432\u043e \u0434\u0435\u043d\u0435\u0433", 45, 36, g,
					16777215, 0, 17);
			GameState.drawOutlinedText(new StringBuffer().append(GameState.money).append("").toString(), 45, 52, g,
					16776960, 65280, 17);
			drawUnitList(g, 0, 75, 60, 106, 18, false);
			// An empty unit list shows a notice instead of the stats.
			if (GameState.scrollState == 0) {
				g.drawString(
						"\u0443\u043b\u0443\u0447\u0448\u0430\u0442\u044c \u043d\u0435\u043a\u043e\u0433\u043e",
						118, 110, 17);
				g.drawString("\u041a\u0443\u0434\u0430 \u0443\u0436 \u043a\u0440\u0443\u0447\u0435...", 38, 8, 20);
				break;
			}
			drawStatLines(g, 65, 78, statLayout);
			g.drawString(new StringBuffer().append(GameState.selectedUnit.profile.name)
					.append("\u0426\u0435\u043d\u0430 \u0443\u043b\u0443\u0447\u0448")
					.append(GameState.getUpgradeCost()).toString(), 38, 8, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Camp hub: plays the scroll-frame opening until drawScrollFrame reports it is done, then
	 * shows six icons. Left and right wrap the cursor over 0 to 5, and confirm starts a selection
	 * animation.
	 */
	public void drawCampMenu(Graphics g) {
		if (guard6 != KeyGuard.guards[6])
			return;
		if (!super.introDone) {
			drawBackground(g);
			g.drawImage(super.titleImage, 88, 0, 17);
			super.introDone = drawScrollFrame(g, 50, 4, 2);
			if (super.introDone) {
				g.setClip(0, 0, 176, 220);
				GameState.drawOutlinedText(new StringBuffer().append("\u7b2c   ").append(GameState.mapStage + 1)
						.append("\u041c\u0438\u0441\u0441\u0438\u044f").toString(), 88, 68, g, 16773632, 8072704, 17);
			}
		}
		if (super.introDone) {
			int x = 28;
			int y = 90;
			int width = 120;
			int height = 80;
			g.setColor(16377235);
			g.fillRect(x, y, width, height);
			x += 10;
			for (byte n = 0; n < 6; n++) {
				super.campIcons.drawFrame(n, g, x + n * 20, 120, false);
			}
			if (super.iconAnim < 0) {
				if (isKeyPressed((byte) 10)) {
					if (--super.campCursor < 0) {
						super.campCursor = 5;
					}
				} else if (isKeyPressed((byte) 12)) {
					if (++super.campCursor >= 6) {
						super.campCursor = 0;
					}
				} else if (consumeKey(super.confirmKey) && super.iconAnim == -1) {
					super.iconAnim++;
				}
				super.iconSprite.drawAt(g, x + super.campCursor * 20, 95, false);
				return;
			}
			super.effectSprite.drawFrame(super.iconAnim < 3 ? (int) super.iconAnim : 2, g,
					x + super.campCursor * 20, 100, false);
			if (++super.iconAnim >= 8) {
				super.iconAnim = -1;
				// Icons 0 to 4 call changeMode with 4, 6, 5, 3 and 2; icon 5 opens screen 4 with
				// mode 1.
				switch (super.campCursor) {
				case 0:
					changeMode((byte) 4);
					return;
				case 1:
					changeMode((byte) 6);
					return;
				case 2:
					changeMode((byte) 5);
					return;
				case 3:
					changeMode((byte) 3);
					return;
				case 4:
					changeMode((byte) 2);
					return;
				case 5:
					changeScreen((byte) 4, (byte) 1);
					return;
				default:
					return;
				}
			}
		}
	}

	/**
	 * Recruit screen: subState 0 browses recruit types with stepCounter, 1 shows the popup, and 2
	 * shows the too-little-money notice.
	 */
	public void drawRecruitMenu(Graphics g) {
		if (guard5 != KeyGuard.guards[5])
			return;
		if (!super.introDone) {
			Graphics bufferG = super.screenBuffer.getGraphics();
			bufferG.drawImage(super.backgroundImage, 0, 0, 20);
			bufferG.drawImage(super.panelImage, 2, 42, 20);
			drawBox(bufferG, 28, 42, 60, 134, 16375618);
			drawBox(bufferG, 88, 42, 85, 134, 16375618);
			super.introDone = true;
		}
		switch (GameState.subState) {
		case 0:
			drawCampPanel(g, (byte) 4);
			if (consumeKey(super.confirmKey)) {
				GameState.subState = 1;
				GameState.menuCursor = 0;
				super.popupOptions = GameState.getMenuOptions((byte) 5);
				break;
			}
			if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (GameState.stepCounter > 0) {
					GameState.stepCounter--;
				}
				break;
			}
			// Down stops at the last recruit type and does nothing when there are none.
			if (isKeyPressed((byte) 13)
					&& (GameState.recruitTypes != null && GameState.stepCounter < GameState.recruitTypes.length - 1)) {
				GameState.stepCounter++;
			}
			break;
		case 1:
			drawCampPanel(g, (byte) 4);
			drawPopupMenu(g, -1, 100, 100, super.popupOptions, GameState.menuCursor, 20, 16377235, 16777215);
			if (consumeKey(super.confirmKey)) {
				switch (super.popupOptions[GameState.menuCursor]) {
				case 23:
					changeMode((byte) 0);
					return;
				case 29:
					// The price is paid first. hireRecruit's result decides the cursor: true keeps
					// it, stepping back one if it is now past the end; false resets it to 0.
					if (GameState.money >= GameState.getRecruitPrice()) {
						GameState.money -= GameState.getRecruitPrice();
						if (GameState.hireRecruit(GameState.recruitTypes[GameState.stepCounter])) {
							if (GameState.stepCounter >= GameState.recruitTypes.length) {
								GameState.stepCounter--;
							}
						} else {
							GameState.stepCounter = 0;
						}
						GameState.subState = 0;
						return;
					}
					GameState.subState = 2;
					return;
				default:
					return;
				}
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		case 2:
			drawCampPanel(g, (byte) 4);
			drawBox(g, 28, 100, 120, 40, 16377235);
			g.setColor(0);
			g.drawString(
					"\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433",
					88, 110, 17);
			// Closing the notice also resets the recruit cursor.
			if (super.heldKeys != 0) {
				GameState.subState = 0;
				GameState.stepCounter = 0;
				clearKeys();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Two save slots. A used slot asks before overwriting, and subState 2 confirms the save.
	 */
	public void drawSaveMenu(Graphics g) {
		if (guard5 != KeyGuard.guards[5])
			return;
		if (!super.introDone) {
			Graphics bufferG = super.screenBuffer.getGraphics();
			drawBackground(bufferG);
			bufferG.drawImage(super.titleImage, 88, 0, 17);
			drawBox(bufferG, -1, 70, 100, 60, 16375618);
			super.introDone = true;
		}
		g.drawImage(super.screenBuffer, 0, 0, 20);
		switch (GameState.subState) {
		case 0:
			g.setColor(16777215);
			g.fillRect(48, 80 + GameState.menuCursor * 20, 80, 20);
			g.setColor(0);
			g.drawString("\u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 1", 88, 80, 17);
			g.drawString("\u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 2", 88, 100, 17);
			if (consumeKey(super.confirmKey)) {
				if (super.saveSlotsUsed[GameState.menuCursor]) {
					GameState.subState = 1;
					GameState.stepCounter = 0;
					break;
				}
				saveToSlot(GameState.menuCursor);
				GameState.subState = 2;
				break;
			}
			if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
				break;
			}
			if (isKeyPressed((byte) 11)) {
				GameState.menuCursor = 0;
				break;
			}
			if (isKeyPressed((byte) 13)) {
				GameState.menuCursor = 1;
			}
			break;
		case 1:
			g.setColor(0);
			g.drawString(
					"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043c\u0438\u0441\u0441\u0438\u044e", 88,
					80, 17);
			g.drawString("\u0441 \u0441\u0430\u043c\u043e\u0433\u043e \u043d\u0430\u0447\u0430\u043b\u0430", 88, 100,
					17);
			GameState.drawOutlinedText("\u0414\u0430", 58, 150, g, 16777215, 0, 17);
			GameState.drawOutlinedText("\u041d\u0435\u0442", 118, 150, g, 16777215, 0, 17);
			// The pointer sits over the right label for stepCounter 0 and over the left one for 1.
			// Key 12 picks 0 and key 10 picks 1, and only 1 writes the save.
			super.spriteCursorA.drawAt(g, 88 + (GameState.stepCounter == 0 ? 30 : -30), 140, false);
			if (consumeKey(super.confirmKey)) {
				if (GameState.stepCounter == 0) {
					GameState.subState = 0;
					break;
				}
				saveToSlot(GameState.menuCursor);
				GameState.subState = 2;
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				break;
			}
			if (isKeyPressed((byte) 12)) {
				GameState.stepCounter = 0;
				break;
			}
			if (isKeyPressed((byte) 10)) {
				GameState.stepCounter = 1;
			}
			break;
		case 2:
			g.setColor(0);
			g.drawString("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e", 88, 90, 17);
			if (!consumeKey(super.confirmKey) && !consumeKey(super.cancelKey)) {
				break;
			}
			changeMode((byte) 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Shop: subState 0 and 1 are the buy list and its popup, 3 and 4 the sell list and its popup,
	 * and 2 a notice.
	 */
	public void drawShop(Graphics g) {
		if (guard7 != KeyGuard.guards[7])
			return;
		if (!super.introDone) {
			Graphics bufferG = super.screenBuffer.getGraphics();
			bufferG.drawImage(super.backgroundImage, 0, 0, 20);
			bufferG.drawImage(super.iconImage, 2, 42, 20);
			int y = 10;
			drawBox(bufferG, 78, y, 60, 32, 8830260);
			bufferG.drawImage(super.portraits[11], 138, y, 20);
			y += 32;
			drawBox(bufferG, 28, y, 145, 134, 8830260);
			drawBox(bufferG, 0, 176, 176, 32, 8830260);
			super.introDone = true;
		}
		switch (GameState.subState) {
		case 0:
			drawCampPanel(g, (byte) 2);
			if (consumeKey(super.confirmKey)) {
				GameState.subState = 1;
				GameState.menuCursor = 0;
				super.popupOptions = GameState.getMenuOptions((byte) 3);
				break;
			}
			if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
				break;
			}
			// Key 12 switches to the sell list and key 10 back, both starting at the top of a
			// refilled list.
			if (isKeyPressed((byte) 12)) {
				GameState.subState = 3;
				GameState.scrollOffset = 0;
				GameState.listCursor = 0;
				GameState.fillItemList(GameState.itemListSize, (byte) 0);
				break;
			}
			if (scrollList()) {
				GameState.fillItemList(GameState.itemListSize, (byte) 2);
			}
			break;
		case 1:
			drawCampPanel(g, (byte) 2);
			drawPopupMenu(g, -1, 100, 100, super.popupOptions, GameState.menuCursor, 20, 16377235, 16777215);
			if (consumeKey(super.confirmKey)) {
				switch (GameState.menuCursor) {
				case 0: {
					ItemData item = GameState.items[GameState.itemList[GameState.listCursor]];
					// Buying costs twice the item price: price 15 costs 30. If addCount returns
					// false the money is kept and stock notice -1 is shown; too little money shows
					// notice -2.
					if (GameState.money >= item.price << 1) {
						if (item.addCount(1)) {
							GameState.money -= item.price << 1;
							GameState.subState = 0;
							break;
						}
						GameState.subState = 2;
						GameState.stepCounter = -1;
						break;
					}
					GameState.subState = 2;
					GameState.stepCounter = -2;
					break;
				}
				case 1:
					changeMode((byte) 0);
					break;
				default:
					break;
				}
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 0;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		case 2:
			drawCampPanel(g, (byte) 2);
			drawBox(g, 28, 100, 120, 40, 16377235);
			g.setColor(0);
			if (GameState.stepCounter == -1) {
				g.drawString("\u041c\u0430\u043a\u0441\u0438\u043c\u0443\u043c", 88, 110, 17);
			} else if (GameState.stepCounter == -2) {
				g.drawString(
						"\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433",
						88, 110, 17);
			}
			if (super.heldKeys != 0) {
				GameState.subState = 0;
				clearKeys();
			}
			break;
		case 3:
			drawCampPanel(g, (byte) 3);
			if (consumeKey(super.confirmKey)) {
				GameState.subState = 4;
				GameState.menuCursor = 0;
				super.popupOptions = GameState.getMenuOptions((byte) 4);
				break;
			}
			if (consumeKey(super.cancelKey)) {
				changeMode((byte) 0);
				break;
			}
			if (isKeyPressed((byte) 10)) {
				GameState.subState = 0;
				GameState.scrollOffset = 0;
				GameState.listCursor = 0;
				GameState.fillItemList(GameState.itemListSize, (byte) 2);
				break;
			}
			if (scrollList()) {
				GameState.fillItemList(GameState.itemListSize, (byte) 0);
			}
			break;
		case 4:
			drawCampPanel(g, (byte) 3);
			drawPopupMenu(g, -1, 100, 100, super.popupOptions, GameState.menuCursor, 20, 16377235, 16777215);
			g.setColor(0);
			if (consumeKey(super.confirmKey)) {
				switch (super.popupOptions[GameState.menuCursor]) {
				case 23:
					changeMode((byte) 0);
					break;
				case 28: {
					ItemData item = GameState.items[GameState.itemList[GameState.listCursor]];
					// Selling one returns the listed price. When the last one goes, the list is
					// refilled and the cursor clamped, to 0 if the list is now empty.
					if (--item.count == 0) {
						GameState.fillItemList(GameState.itemListSize, (byte) 0);
						if (GameState.listCursor > GameState.listLastRow) {
							GameState.listCursor = GameState.listLastRow;
						}
						if (GameState.scrollState == 0) {
							GameState.listCursor = 0;
						}
					}
					GameState.money += item.price;
					GameState.subState = 3;
					break;
				}
				default:
					break;
				}
				break;
			}
			if (consumeKey(super.cancelKey)) {
				GameState.subState = 3;
				break;
			}
			if (isKeyPressed((byte) 11)) {
				if (--GameState.menuCursor < 0) {
					GameState.menuCursor = super.popupOptions.length - 1;
				}
				break;
			}
			if (isKeyPressed((byte) 13) && ++GameState.menuCursor >= super.popupOptions.length) {
				GameState.menuCursor = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Camp screens, chosen by campScreen 0 to 6.
	 */
	protected void drawScreen(Graphics g) {
		if (guard1 != KeyGuard.guards[1])
			return;
		switch (super.campScreen) {
		case 0:
			drawCampMenu(g);
			break;
		case 1:
			drawBriefing(g);
			break;
		case 2:
			drawSaveMenu(g);
			break;
		case 3:
			drawEquipMenu(g);
			break;
		case 4:
			drawShop(g);
			break;
		case 5:
			drawUpgradeMenu(g);
			break;
		case 6:
			drawRecruitMenu(g);
			break;
		default:
			break;
		}
	}

	public void drawBriefing(Graphics g) {
		if (guard2 != KeyGuard.guards[2])
			return;
		switch (GameState.subState) {
		case 0: {
			drawBackground(g);
			g.setClip(0, 20, 176, 168);
			// menuCursor is the y of the story's first line and falls 2 per frame (6 while confirm
			// is held). line is the first line still on screen: at -45 it is 2, drawn at y -5.
			int line = -GameState.menuCursor / 20;
			if (line < 0) {
				line = 0;
			}
			int middle = 100;
			int y = GameState.menuCursor + line * 20;
			// Lines fade toward the top and bottom of the scroll area.
			for (; line < super.storyLines.length && y < 188; line++, y += 20) {
				// Brightness peaks at y 100: y 100 gives 375, clamped to 255; y 20 or 180 gives
				// 135.
				int shade = (middle - Math.abs(Math.abs(y) - middle)) * 3 + 75;
				g.setColor(shade > 255 ? 255 : shade, shade > 255 ? 255 : shade, 0);
				g.drawString(super.storyLines[line], 18, y, 20);
			}
			GameState.menuCursor -= 2;
			if (isAnyHeld(super.confirmKey)) {
				GameState.menuCursor -= 4;
			} else if (consumeKey(super.cancelKey) && GameState.mapStage < 13) {
				clearKeys();
				GameState.subState = 1;
			}
			// The scroll ends when the last line reaches y 0: with 10 lines, at menuCursor -180.
			// Stages below 13 then show the mission card; later ones go to screen 2.
			if (GameState.menuCursor <= 20 - super.storyLines.length * 20) {
				clearKeys();
				if (GameState.mapStage < 13) {
					GameState.subState = 1;
					break;
				}
				changeScreen((byte) 2, (byte) 0);
			}
			break;
		}
		case 1:
			// Mission card: the frame animates until drawScrollFrame is done, then the mission
			// number and the title for mapStage are drawn. Confirm opens screen 3 with mode 10 and
			// the cursor at the map origin.
			if (!super.introDone) {
				drawBackground(g);
				super.introDone = drawScrollFrame(g, 40, 4, 2);
				if (super.introDone) {
					g.setClip(super.layoutRects[0], super.layoutRects[1], super.layoutRects[2], super.layoutRects[3]);
					g.setColor(0);
					g.setFont(super.uiFont);
					GameState.drawOutlinedText(new StringBuffer().append("\u7b2c").append(GameState.mapStage + 1)
							.append("\u041c\u0438\u0441\u0441\u0438\u044f").toString(), 88, 100, g, 16777215, 0, 17);
					String title = null;
					switch (GameState.mapStage) {
					case 0:
						title = "\u0411\u0438\u0442\u0432\u0430 \u0437\u0430 \u041b\u043e\u044f\u043d";
						break;
					case 1:
						title = "\u0416\u0443\u043d\u044a\u044f\u043d";
						break;
					case 2:
						title = "\u0416\u0435\u043b\u0442\u043e\u0435 \u0437\u043b\u043e";
						break;
					case 3:
						title = "\u0410\u043c\u0431\u0438\u0446\u0438\u0438 \u041b\u044e\u0439 \u0411\u0443";
						break;
					case 4:
						title = "\u0411\u0438\u0442\u0432\u0430 \u043f\u0440\u0438 \u041f\u0443\u044f\u043d\u0435";
						break;
					case 5:
						title = "\u0421\u043f\u0430\u0441\u0435\u043d\u0438\u0435 \u0418\u043c\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430";
						break;
					case 6:
						title = "\u0413\u0443\u0430\u043d\u044c \u042e\u0439";
						break;
					case 7:
						title = "\u041c\u0430\u0448\u0438\u043d\u044b \u0421\u0443\u043d\u044c \u0426\u044d";
						break;
					case 8:
						title = "\u0421\u043e\u0431\u044b\u0442\u0438\u044f \u0432 \u0425\u043e\u0443\u0447\u0443\u043d\u044c";
						break;
					case 9:
						title = "\u041f\u0440\u0435\u0434\u0430\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u043e";
						break;
					case 10:
						title = "\u0418 \u0441\u043d\u043e\u0432\u0430 \u0416\u0443\u043d\u044a\u044f\u043d";
						break;
					case 11:
						title = "\u0421\u044e\u0439\u0447\u0436\u043e\u0443";
						break;
					case 12:
						title = "\u0411\u0438\u0442\u0432\u0430 \u043f\u0440\u0438 \u0413\u0443\u0430\u043d\u044c\u0434\u0443";
						break;
					default:
						break;
					}
					GameState.drawOutlinedText(title, 88, 130, g, 16776960, 16711680, 17);
				}
				break;
			}
			if (consumeKey(super.confirmKey)) {
				changeScreen((byte) 3, (byte) 10);
				GameState.cursorCol = 0;
				GameState.cursorRow = 0;
				GameState.cursorX = 0;
				GameState.cursorY = 0;
				super.continueFlag = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Target choice and the exchange itself. On the player's turn the cursor picks a target inside
	 * attackRange until attacking is set; after that, and on every enemy turn, drawTurnResult runs
	 * until it reports done.
	 */
	public void drawTargeting(Graphics g) {
		if (guard7 != KeyGuard.guards[7])
			return;
		if (super.playerTurn) {
			if (!super.attacking) {
				if (consumeKey(super.confirmKey)) {
					if (GameState.cameraSettled && (GameState.attackRange[GameState.cursorRow][GameState.cursorCol]
							&& GameState.unitMap[GameState.cursorRow][GameState.cursorCol] >= 0)) {
						Unit target = GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]];
						switch (GameState.selectedUnit.profile.kind) {
						case 6:
							// A kind 6 unit may only pick an injured side-0 unit, any other kind
							// only a side-1 unit; other picks are ignored.
							if (target.side == 0 && target.hp < target.maxHp) {
								super.attacking = true;
							}
							break;
						default:
							if (target.side == 1) {
								super.attacking = true;
							}
							break;
						}
					}
				} else {
					if (consumeKey(super.cancelKey)) {
						// Cancel returns to the action menu and sets waitingMove, so the cursor
						// glides back to the acting unit first.
						setFocus(GameState.selectedUnit.tileY, GameState.selectedUnit.tileX);
						changeMode((byte) 3);
						waitingMove = true;
						return;
					}
					moveCursorInput();
				}
				Unit hovered = null;
				if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] != -1) {
					hovered = GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]];
				}
				GameState.cameraSettled = scrollTowardCursor();
				drawMap(g, (byte) 2);
				drawUnits(g, true);
				super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
				drawUnitPanel(g, hovered);
			} else {
				drawMap(g, (byte) 2);
				drawUnits(g, false);
				super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
				// The target slot is read from the cursor tile every frame, so the exchange
				// depends on the cursor staying on the target.
				if (drawTurnResult(g, GameState.unitMap[GameState.cursorRow][GameState.cursorCol])) {
					// finishTurn's result tells endAction whether the round is over.
					endAction(GameState.selectedUnit.finishTurn());
					GameState.selectAtCursor();
				}
			}
		} else {
			drawMap(g, (byte) 2);
			drawUnits(g, false);
			super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
			if (drawTurnResult(g, GameState.aiTargetSlot)) {
				endAction(GameState.selectedUnit.finishTurn());
			}
		}
	}

	/**
	 * Item use from the action menu. Before use, an item list sits at the top right with the
	 * highlighted item's text in the bottom panel; after use, the effect plays and the unit's turn
	 * ends.
	 */
	public void drawItemUse(Graphics g) {
		if (guard5 != KeyGuard.guards[5])
			return;
		drawMap(g, (byte) 0);
		drawUnits(g, true);
		// After an item is used: subState 2 plays the effect sprite chosen by the item's tier and
		// then steps to 1, which floats a number or label for bounceOffsets.length frames and ends
		// the unit's turn.
		if (super.itemUsed) {
			drawUnitPanel(g, GameState.selectedUnit);
			switch (GameState.subState) {
			case 1:
				switch (GameState.items[GameState.itemList[GameState.listCursor]].id) {
				case 0:
				case 1:
				case 2:
					GameState.drawOutlinedText(new StringBuffer()
							.append(GameState.items[GameState.itemList[GameState.listCursor]].power).append("")
							.toString(), GameState.cursorX + 12 + bounceOffsets[GameState.stepCounter],
							GameState.cursorY + 12 - GameState.stepCounter, g, 65280, 16777215, 17);
					break;
				case 3:
					GameState.drawOutlinedText("\u041b\u0435\u0447\u0435\u043d\u0438\u0435",
							GameState.cursorX + 12 + bounceOffsets[GameState.stepCounter],
							GameState.cursorY + 12 - GameState.stepCounter, g, 65280, 16777215, 17);
					break;
				case 4:
					GameState.drawOutlinedText("\u041c\u0430\u0433\u0438\u044f",
							GameState.cursorX + 12 + bounceOffsets[GameState.stepCounter],
							GameState.cursorY + 12 - GameState.stepCounter, g, 65280, 16777215, 17);
					break;
				default:
					break;
				}
				if (++GameState.stepCounter >= bounceOffsets.length) {
					GameState.stepCounter = 0;
					GameState.subState = 0;
					endAction(GameState.selectedUnit.finishTurn());
				}
				break;
			case 2:
				super.spriteList[GameState.items[GameState.itemList[GameState.listCursor]].tier].drawFrame(
						GameState.stepCounter++, g, GameState.cursorX, GameState.cursorY, false);
				if (GameState.stepCounter >= super.spriteList[GameState.items[GameState.itemList[GameState.listCursor]].tier].frameCount) {
					GameState.stepCounter = 0;
					GameState.subState--;
				}
				break;
			default:
				break;
			}
		} else {
			int width = 80;
			int height = 16 + GameState.itemListSize * 20;
			int x = 176 - width;
			int y = 0;
			g.setClip(x, y, width, height);
			drawItemList(g, x, y, width, height, 20, true, 0);
			if (consumeKey(super.confirmKey)) {
				if (GameState.scrollState != 0) {
					switch (GameState.items[GameState.itemList[GameState.listCursor]].id) {
					case 0:
					case 1:
					case 2:
						// Healing items (ids 0 to 2) work only on an injured unit and restore
						// power HP; id 3 upgrades an upgradeable unit; id 4 hits all enemies. A
						// refused item is not used up.
						if (GameState.selectedUnit.hp < GameState.selectedUnit.maxHp) {
							GameState.selectedUnit.heal(GameState.items[GameState.itemList[GameState.listCursor]].power);
							GameState.items[GameState.itemList[GameState.listCursor]].count--;
							super.itemUsed = true;
							playSound(super.healSound);
						}
						break;
					case 3:
						if (GameState.selectedUnit.upgradeable) {
							GameState.selectedUnit.upgrade();
							GameState.items[GameState.itemList[GameState.listCursor]].count--;
							super.itemUsed = true;
							playSound(super.healSound);
						}
						break;
					case 4:
						// Cuts every enemy's HP to four fifths, never below 1.
						for (byte u = 0; u < GameState.unitCount; u++) {
							if (GameState.unitSlots[u] != null && GameState.unitSlots[u].side == 1) {
								// Integer arithmetic: 23 HP becomes 18, and 1 HP becomes 0, which
								// is raised back to 1.
								GameState.unitSlots[u].hp = (short) (GameState.unitSlots[u].hp * 4 / 5);
								if (GameState.unitSlots[u].hp <= 0) {
									GameState.unitSlots[u].hp = 1;
								}
							}
						}
						GameState.items[GameState.itemList[GameState.listCursor]].count--;
						super.itemUsed = true;
						playSound(super.magicSound);
						break;
					default:
						break;
					}
					if (super.itemUsed) {
						playMusic(false);
					}
				}
			} else if (consumeKey(super.cancelKey)) {
				// Cancel returns to the action menu with the item counters reset.
				changeMode((byte) 3);
				GameState.stepCounter = 0;
				GameState.subState = 0;
			} else if (scrollList()) {
				GameState.fillItemList(GameState.itemListSize, (byte) 1);
			}
			g.setClip(0, 0, 176, 220);
			g.drawImage(super.menuBackImage, 0, GameState.panelY, 20);
			// The bottom panel describes the highlighted item, or shows a fixed text when the list
			// is empty.
			if (GameState.scrollState != 0) {
				g.drawString(GameState.items[GameState.itemList[GameState.listCursor]].bonusText, 88,
						GameState.panelY + 10, 17);
			} else {
				g.drawString(
						"\u0425\u0430!..\u041f\u0418\u041f\u0415\u0426 \u0442\u0435\u0431\u0435, \u041b\u0443\u0437\u0435\u0440",
						88, GameState.panelY + 10, 17);
			}
		}
	}

	/**
	 * Draws the current unit page: a white bar at listCursor, then each entry. -2 is a fixed
	 * replace label, -1 ends the page, and other values index allyUnits and are drawn red when
	 * upgradeable. scrollState 0 shows a single fallback word.
	 */
	public void drawUnitList(Graphics g, int x, int y, int width, int height, int rowHeight, boolean framed) {
		if (guard1 != KeyGuard.guards[1])
			return;
		if (framed) {
			drawBox(g, x, y, width, height, 16375618);
		}
		y += 8;
		x += 8;
		g.setColor(16777215);
		g.fillRect(x, y + GameState.listCursor * rowHeight, width - 16, rowHeight);
		if (GameState.scrollState != 0) {
			for (byte n = 0; n < GameState.unitListSize; n++) {
				switch (GameState.unitList[n]) {
				case -2:
					g.setColor(0);
					g.drawString("\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c", x, y + n * rowHeight, 20);
					break;
				case -1:
					return;
				default:
					g.setColor(GameState.allyUnits[GameState.unitList[n]].upgradeable ? 16711680 : 0);
					g.drawString(GameState.allyUnits[GameState.unitList[n]].profile.name, x, y + n * rowHeight, 20);
					break;
				}
			}
			return;
		}
		g.setColor(0);
		g.drawString("\u041d\u0435\u0442", x, y, 20);
	}

	/**
	 * Action menu for the selected unit at the top right, 60 wide and 16 + 20 per option high,
	 * with the highlight at actionCursor. One input is handled per frame, checked in the order up,
	 * down, confirm, cancel.
	 */
	public void drawActionMenu(Graphics g) {
		if (guard3 != KeyGuard.guards[3])
			return;
		if (!waitingMove) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
			drawUnitPanel(g, GameState.selectedUnit);
			int w = 60;
			int h = 16 + menuCount * 20;
			int ap = 176 - w;
			int p = 0;
			g.setClip(ap, p, w, h);
			drawBox(g, ap, p, w, h, 16375618);
			ap += 8;
			p += 8;
			g.setColor(16774607);
			g.fillRect(ap, p + super.actionCursor * 20, w - 16, 20);
			ap += 22;
			g.setColor(0);
			for (byte u = 0; u < menuCount; u++) {
				g.drawString(GameState.getLabel(menuOptions[u]), ap, p, 17);
				p += 20;
			}
			if (isKeyPressed((byte) 11)) {
				if (--super.actionCursor < 0) {
					super.actionCursor = (byte) (menuCount - 1);
				}
				return;
			}
			if (isKeyPressed((byte) 13)) {
				if (++super.actionCursor >= menuCount) {
					super.actionCursor = 0;
				}
				return;
			}
			if (consumeKey(super.confirmKey)) {
				// Option ids: 12 move (mode 6, with initialized cleared), 13 items (mode 5), 14
				// status (mode 4), 15, 17 and 18 targeting (mode 8), 16 end the unit's turn.
				switch (menuOptions[super.actionCursor]) {
				case 12:
					initialized = false;
					changeMode((byte) 6);
					return;
				case 13:
					changeMode((byte) 5);
					return;
				case 14:
					changeMode((byte) 4);
					return;
				case 15:
				case 17:
				case 18:
					changeMode((byte) 8);
					return;
				case 16:
					endAction(GameState.selectedUnit.finishTurn());
					return;
				default:
					return;
				}
			}
			if (consumeKey(super.cancelKey)) {
				// After a move, cancel puts the unit back where it was and reopens move mode
				// instead of leaving.
				if (hasMoved) {
					GameState.selectedUnit.restorePosition();
					changeMode((byte) 6);
					hasMoved = false;
					return;
				}
				changeMode((byte) 1);
			}
			return;
		}
		// With waitingMove set, the cursor first glides back to the unit, and the menu reappears
		// once it arrives.
		if (stepCursorToTarget()) {
			waitingMove = false;
		}
		drawMap(g, (byte) 0);
		drawUnits(g, true);
		super.cursorSprite.drawFrame(0, g, GameState.cursorX, GameState.cursorY, false);
		drawUnitPanel(g, GameState.selectedUnit);
	}

	/**
	 * Move mode. The player steers the cursor over reachable tiles and drops the unit; an enemy
	 * follows the aiState left by planAiMove.
	 */
	public void drawMoveMode(Graphics g) {
		if (guard4 != KeyGuard.guards[4])
			return;
		if (super.playerTurn) {
			// The first frame of the mode activates the menu handler; nothing is drawn until
			// resourcesReady.
			if (!initialized) {
				super.menuHandler.setActive(true);
				initialized = true;
			}
			if (super.resourcesReady) {
				if (GameState.cameraSettled) {
					if (consumeKey(super.confirmKey)) {
						// Confirm on an empty tile moves the unit; on its own tile the unit stays
						// but its position is saved; a tile with another unit is ignored. Both
						// accepted cases open the action menu with hasMoved set.
						if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] == -1) {
							GameState.selectedUnit.moveTo(GameState.cursorRow, GameState.cursorCol);
							hasMoved = true;
							buildMenu();
							changeMode((byte) 3);
							return;
						}
						if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] == GameState.selectedUnit.slotIndex) {
							GameState.selectedUnit.savePosition();
							hasMoved = true;
							buildMenu();
							changeMode((byte) 3);
							return;
						}
					} else {
						if (consumeKey(super.cancelKey)) {
							if (GameState.unitMap[GameState.cursorRow][GameState.cursorCol] != -1) {
								if (GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]] != GameState.selectedUnit) {
									GameState.unitSlots[GameState.unitMap[GameState.cursorRow][GameState.cursorCol]]
											.select();
								}
							} else {
								GameState.clearSelection();
							}
							changeMode((byte) 1);
							return;
						}
						// Direction keys set facing (0 up, 1 down, 2 left, 3 right) even when
						// blocked, and move the cursor only onto tiles marked reachable.
						if (isKeyDown((byte) 11)) {
							GameState.selectedUnit.facing = 0;
							if (GameState.cursorRow > 0 && GameState.reachable[GameState.cursorRow - 1][GameState.cursorCol]) {
								GameState.cursorRow--;
							}
						} else if (isKeyDown((byte) 13)) {
							GameState.selectedUnit.facing = 1;
							if (GameState.cursorRow < GameState.mapHeight - 1
									&& GameState.reachable[GameState.cursorRow + 1][GameState.cursorCol]) {
								GameState.cursorRow++;
							}
						} else if (isKeyDown((byte) 10)) {
							GameState.selectedUnit.facing = 2;
							if (GameState.cursorCol > 0 && GameState.reachable[GameState.cursorRow][GameState.cursorCol - 1]) {
								GameState.cursorCol--;
							}
						} else if (isKeyDown((byte) 12)) {
							GameState.selectedUnit.facing = 3;
							if (GameState.cursorCol < GameState.mapWidth - 1
									&& GameState.reachable[GameState.cursorRow][GameState.cursorCol + 1]) {
								GameState.cursorCol++;
							}
						}
					}
				}
				GameState.cameraSettled = scrollTowardCursor();
				drawMap(g, (byte) 1);
				drawUnits(g, false);
				// The unit sprite is drawn at the cursor, so it appears to move with it; drawUnits
				// is told to skip the selected unit so no second copy shows.
				drawUnitSprite(g, GameState.cursorX, GameState.cursorY, -1);
				drawUnitPanel(g, GameState.selectedUnit);
			}
		} else {
			if (!initialized) {
				super.menuHandler.setActive(false);
				initialized = true;
			}
			if (super.resourcesReady) {
				switch (aiState) {
				case 1:
					endAction(GameState.selectedUnit.finishTurn());
					break;
				case 6:
					// Path walking: path[0] is the destination and pathStep starts at the unit's
					// own tile. Each time the camera settles, one step is taken toward index 0 and
					// the facing is recomputed for that step.
					if (GameState.cameraSettled && GameState.pathStep > 0) {
						GameState.pathStep--;
						setFocus(GameState.path[GameState.pathStep][0], GameState.path[GameState.pathStep][1]);
						GameState.selectedUnit.facing = getFacing(0);
					}
					// On arrival the unit is placed. With no target the turn ends; otherwise
					// attackRange is rebuilt and mode 8 runs the exchange.
					if (stepCursorToTarget() && GameState.pathStep == 0) {
						GameState.selectedUnit.moveTo(GameState.cursorRow, GameState.cursorCol);
						if (GameState.aiTargetSlot == -1) {
							endAction(GameState.selectedUnit.finishTurn());
						} else {
							canAttackFromHere(false);
							changeMode((byte) 8);
						}
						return;
					}
					drawMap(g, (byte) 1);
					drawUnits(g, false);
					drawUnitSprite(g, GameState.cursorX, GameState.cursorY, -1);
					drawUnitPanel(g, GameState.selectedUnit);
					break;
				case 8: {
					canAttackFromHere(false);
					changeMode(aiState);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Prints the selected unit's stat sheet, one line per statLayout entry offset from (startX,
	 * startY).
	 */
	public void drawStatLines(Graphics g, int startX, int startY, short[][] lines) {
		if (guard4 != KeyGuard.guards[4])
			return;
		short i = 0;
		g.setColor(0);
		g.drawString(new StringBuffer().append(GameState.selectedUnit.level).append("Level")
				.append(GameState.typeNames[GameState.selectedUnit.profile.kind]).toString(), startX + lines[i][0],
				startY + lines[i][1], 20);
		// i walks through the eleven statLayout entries in order, one per line.
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u0428\u0430\u0433").append(GameState.selectedUnit.profile.moveRange)
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(GameState.selectedUnit.upgradeable ? "\u0423\u0440\u043e\u0432\u0435\u043d\u044c"
				: "\u0423\u0440\u043e\u0432\u0435\u043d\u044c", startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.setColor(GameState.selectedUnit.upgradeable ? 16711680 : 0);
		g.drawString(new StringBuffer().append("\u0416\u0438\u0437\u043d").append(GameState.selectedUnit.maxHp)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.hp).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u0421\u0438\u043b\u0430").append(GameState.selectedUnit.strength)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.strength / 100).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u041e\u0442\u043f\u043e\u0440").append(GameState.selectedUnit.defense)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.defense / 100).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u0427\u0443\u0439\u043a\u0430").append(GameState.selectedUnit.instinct)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.instinct / 100).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u041e\u043f\u044b\u0442").append(GameState.selectedUnit.skill)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.skill / 100).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u0422\u0435\u0445\u043d").append(GameState.selectedUnit.technique)
				.append(GameState.selectedUnit.upgradeable ? new StringBuffer().append("(")
						.append(GameState.selectedUnit.profile.technique / 100).append(")").toString() : "")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.setColor(0);
		g.drawString(new StringBuffer().append("\u0420\u043e\u0441\u0442").append(GameState.selectedUnit.experience)
				.append("/").append(50).toString(), startX + lines[i][0], startY + lines[i][1], 20);
		i = (byte) (i + 1);
		g.drawString(new StringBuffer().append("\u041e\u0440\u0443\u0436\u0438\u0435")
				.append(GameState.selectedUnit.weapon > -1 ? GameState.items[GameState.selectedUnit.weapon].title
						: "\u041d\u0435\u0442")
				.toString(), startX + lines[i][0], startY + lines[i][1], 20);
	}

	/**
	 * Draws the units listed by drawMap. showSelected false leaves out the selected unit, which
	 * the caller draws itself.
	 */
	public void drawUnits(Graphics g, boolean showSelected) {
		if (guard5 != KeyGuard.guards[5])
			return;
		for (byte u = 0; u < drawnCount; u++) {
			Unit unit = GameState.unitSlots[drawnUnits[u]];
			if (unit != null && (showSelected || !unit.selected)) {
				switch (unit.side) {
				// Side 3 deployment slots blink: even frames show a cyan 24x24 square, odd frames
				// the assigned ally, if any.
				case 3:
					if (GameState.frameCounter % 2 == 0) {
						g.setClip(unit.screenX(), unit.screenY(), 24, 24);
						g.setColor(65535);
						g.fillRect(unit.screenX(), unit.screenY(), 24, 24);
						break;
					}
					if (unit.characterId != -1) {
						unit.draw(g, super.spriteGrid[0][unit.profile.kind],
								unit.selected ? GameState.frameCounter / 2 % 2 : 0);
					}
					break;
				default:
					// Units that have acted use the single-row sprite chosen by facing; defeated
					// ones still present are drawn only on even frames; selected ones animate
					// while others hold frame 0.
					if (unit.acted) {
						super.spriteRow[unit.profile.kind].drawFrame(unit.facing, g, unit.screenX(), unit.screenY(),
								false);
						break;
					}
					if (unit.defeated) {
						if (GameState.frameCounter % 2 == 0) {
							unit.draw(g, super.spriteGrid[unit.side][unit.profile.kind],
									unit.selected ? GameState.frameCounter / 2 % 2 : 0);
						}
						break;
					}
					unit.draw(g, super.spriteGrid[unit.side][unit.profile.kind],
							unit.selected ? GameState.frameCounter / 2 % 2 : 0);
					break;
				}
			}
		}
	}

	/**
	 * Status card for the selected unit, drawn once; confirm or cancel returns to map mode 1.
	 */
	public void drawUnitStatus(Graphics g) {
		if (guard4 != KeyGuard.guards[4])
			return;
		if (consumeKey(super.confirmKey) || consumeKey(super.cancelKey)) {
			changeMode((byte) 1);
		}
		if (!super.introDone) {
			drawMap(g, (byte) 0);
			drawUnits(g, true);
			drawUnitPanel(g, null);
			int boxWidth = 150;
			drawUnitInfo(g, 88 - (boxWidth >> 1), 10, boxWidth, 160);
			super.introDone = true;
		}
	}

	/**
	 * Relaxes one neighbour in the movement flood fill. Terrain cost is tile id / 20 + 1, so ids 0
	 * to 19 cost 1, 20 to 39 cost 2, 40 to 59 cost 3, and 60 upward are impassable. Tiles marked
	 * -99 hold another side's unit and block. A tile keeps the largest remaining move; with moves
	 * left it is queued, and with exactly 0 it is reachable but not expanded.
	 */
	public void markReachable(int y, int x, int moveLeft, Vector pending) {
		if (guard0 != KeyGuard.guards[0])
			return;
		int terrainCost = GameState.tileMap[y][x] / 20 + 1;
		if (terrainCost < 4 && GameState.moveCostMap[y][x] != -99) {
			int remaining = moveLeft - terrainCost;
			// Only an improvement is stored, so a tile is queued again when a cheaper route
			// appears; a negative remainder never beats the initial -1.
			if (GameState.moveCostMap[y][x] < remaining) {
				GameState.moveCostMap[y][x] = (byte) remaining;
				if (GameState.moveCostMap[y][x] > 0) {
					pending.addElement(new byte[] { (byte) y, (byte) x, (byte) remaining });
				} else if (GameState.moveCostMap[y][x] == 0) {
					GameState.reachable[y][x] = true;
				}
			}
		}
	}

	/**
	 * Chooses the selected enemy's action. It floods its movement range, lists candidates in
	 * targetList, then picks by aiMode, setting GameState.aiTargetSlot, aiState and, when moving,
	 * the path. Any exception is printed and leaves the fields as far as they got.
	 */
	public void planAiMove() {
		if (guard4 != KeyGuard.guards[4])
			return;
		try {
			computeReachable();
			int targetSide = 0;
			int maxRange;
			int minRange;
			// Attack range by kind, in Manhattan distance: kinds 2 and 4 reach 2 to 3, kind 5 1 to
			// 3, kind 7 4 to 5, all others 1.
			switch (GameState.selectedUnit.profile.kind) {
			case 2:
			case 4:
				maxRange = 3;
				minRange = 2;
				break;
			case 5:
				maxRange = 3;
				minRange = 1;
				break;
			// Kind 6 looks for side 1 instead of side 0, as heal targets.
			case 6:
				maxRange = 1;
				minRange = 1;
				targetSide = 1;
				break;
			case 7:
				maxRange = 5;
				minRange = 4;
				break;
			default:
				maxRange = 1;
				minRange = 1;
				break;
			}
			GameState.attackRange = new boolean[GameState.mapHeight][GameState.mapWidth];
			this.targetCount = 0;
			if (GameState.selectedUnit.aiMode == 2) {
				// Stationary: only targets already within range of the current tile.
				for (int range = minRange; range <= maxRange; range++) {
					// Tiles at one Manhattan distance form a diamond: for each dx, |dx| == range
					// gives one tile on the same row, otherwise two at dy = range - |dx| above and
					// below. range 2 yields 8 tiles.
					for (int dx = -range; dx <= range; dx++) {
						if (range == Math.abs(dx)) {
							int col = GameState.selectedUnit.tileX + dx;
							byte row = GameState.selectedUnit.tileY;
							if (col >= 0 && col < GameState.mapWidth && (GameState.unitMap[row][col] >= 0
									&& GameState.unitSlots[GameState.unitMap[row][col]].side == targetSide)) {
								addTarget(row, col, GameState.unitMap[row][col]);
							}
						} else {
							int dy = range - Math.abs(dx);
							int col = GameState.selectedUnit.tileX + dx;
							if (col >= 0 && col < GameState.mapWidth) {
								int below = GameState.selectedUnit.tileY + dy;
								if (below < GameState.mapHeight) {
									GameState.attackRange[below][col] = true;
									if (GameState.unitMap[below][col] >= 0
											&& GameState.unitSlots[GameState.unitMap[below][col]].side == targetSide) {
										addTarget(below, col, GameState.unitMap[below][col]);
									}
								}
								int above = GameState.selectedUnit.tileY - dy;
								if (above >= 0) {
									GameState.attackRange[above][col] = true;
									if (GameState.unitMap[above][col] >= 0
											&& GameState.unitSlots[GameState.unitMap[above][col]].side == targetSide) {
										addTarget(above, col, GameState.unitMap[above][col]);
									}
								}
							}
						}
					}
				}
			} else {
				// A wounded kind 6 unit lists itself first as a heal candidate.
				if (GameState.selectedUnit.profile.kind == 6 && GameState.selectedUnit.hp < GameState.selectedUnit.maxHp) {
					addTarget(GameState.selectedUnit.tileY, GameState.selectedUnit.tileX, GameState.selectedUnit.slotIndex);
				}
				// Collects reachable free tiles from which each candidate can be hit.
				for (int slot = 0; slot < GameState.unitCount; slot++) {
					if (GameState.unitSlots[slot] != null && GameState.unitSlots[slot].side == targetSide) {
						for (int range = minRange; range <= maxRange; range++) {
							for (int dx = -range; dx <= range; dx++) {
								if (Math.abs(dx) == range) {
									int col = GameState.unitSlots[slot].tileX + dx;
									byte row = GameState.unitSlots[slot].tileY;
									// The same diamond is walked around each candidate unit, but
									// the tiles kept are stand points: reachable and either empty
									// or the acting unit's own tile.
									if (col >= 0 && col < GameState.mapWidth
											&& (GameState.reachable[row][col] && (GameState.unitMap[row][col] < 0
													|| GameState.unitMap[row][col] == GameState.selectedUnit.slotIndex))) {
										addTarget(row, col, slot);
									}
								} else {
									int dy = range - Math.abs(dx);
									int col = GameState.unitSlots[slot].tileX + dx;
									if (col >= 0 && col < GameState.mapWidth) {
										int below = GameState.unitSlots[slot].tileY + dy;
										if (below < GameState.mapHeight
												&& (GameState.reachable[below][col] && (GameState.unitMap[below][col] < 0
														|| GameState.unitMap[below][col] == GameState.selectedUnit.slotIndex))) {
											addTarget(below, col, slot);
										}
										int above = GameState.unitSlots[slot].tileY - dy;
										if (above >= 0
												&& (GameState.reachable[above][col] && (GameState.unitMap[above][col] < 0
														|| GameState.unitMap[above][col] == GameState.selectedUnit.slotIndex))) {
											addTarget(above, col, slot);
										}
									}
								}
							}
						}
					}
				}
			}
			byte targetRow = 0;
			byte targetCol = 0;
			GameState.aiTargetSlot = -1;
			// Each aiMode picks from targetList. aiTargetSlot ends as the chosen slot or -1, and
			// aiState as 8 (attack here), 6 (walk) or 1 (end turn).
			switch (GameState.selectedUnit.aiMode) {
			// Mode 0: the nearest stand point by Manhattan distance, a tie going to the later row
			// because of <=. Without candidates it walks to the free reachable tile nearest the
			// leader slot.
			case 0: {
				if (this.targetCount > 0) {
					byte best = 0;
					int minDistance = 10000;
					for (byte t = 0; t < this.targetCount; t++) {
						int distance = Math.abs(GameState.selectedUnit.tileY - targetList[t][0])
								+ Math.abs(GameState.selectedUnit.tileX - targetList[t][1]);
						if (distance <= minDistance) {
							minDistance = distance;
							best = t;
						}
					}
					byte row = targetList[best][0];
					byte col = targetList[best][1];
					GameState.aiTargetSlot = targetList[best][2];
					if (GameState.selectedUnit.tileY == row && GameState.selectedUnit.tileX == col) {
						this.aiState = 8;
						break;
					}
					planPath(row, col);
					this.aiState = 6;
					break;
				}
				int minDistance = 10000;
				for (int row = 0; row < GameState.mapHeight; row++) {
					for (byte col = 0; col < GameState.mapWidth; col++) {
						if (GameState.reachable[row][col] && GameState.unitMap[row][col] < 0) {
							int distance = Math.abs(row - GameState.unitSlots[GameState.leaderSlot].tileY)
									+ Math.abs(col - GameState.unitSlots[GameState.leaderSlot].tileX);
							if (distance <= minDistance) {
								minDistance = distance;
								targetRow = (byte) row;
								targetCol = col;
							}
						}
					}
				}
				GameState.aiTargetSlot = -1;
				if (GameState.selectedUnit.tileY == targetRow && GameState.selectedUnit.tileX == targetCol) {
					this.aiState = 1;
					break;
				}
				planPath(targetRow, targetCol);
				this.aiState = 6;
				break;
			}
			// Mode 1: a healer takes the candidate with the most missing HP, and only if some HP
			// is missing; others take the nearest stand point. Otherwise the unit ends its turn in
			// place.
			case 1:
				if (this.targetCount > 0) {
					byte best = 0;
					boolean found = false;
					if (GameState.selectedUnit.profile.kind == 6) {
						int maxMissing = 0;
						for (byte t = 0; t < this.targetCount; t++) {
							int missing = GameState.unitSlots[targetList[t][2]].maxHp
									- GameState.unitSlots[targetList[t][2]].hp;
							if (missing > maxMissing) {
								maxMissing = missing;
								best = t;
								found = true;
							}
						}
					} else {
						int minDistance = 10000;
						for (byte t = 0; t < this.targetCount; t++) {
							int distance = Math.abs(GameState.selectedUnit.tileY - targetList[t][0])
									+ Math.abs(GameState.selectedUnit.tileX - targetList[t][1]);
							if (distance <= minDistance) {
								minDistance = distance;
								best = t;
							}
						}
						found = true;
					}
					if (found) {
						byte row = targetList[best][0];
						byte col = targetList[best][1];
						GameState.aiTargetSlot = targetList[best][2];
						if (GameState.selectedUnit.tileY == row && GameState.selectedUnit.tileX == col) {
							this.aiState = 8;
							break;
						}
						planPath(row, col);
						this.aiState = 6;
						break;
					}
					this.aiState = 1;
					break;
				}
				this.aiState = 1;
				break;
			// Mode 2 never moves: it attacks a random listed target, or ends its turn.
			case 2:
				if (this.targetCount > 0) {
					GameState.aiTargetSlot = targetList[GameState.nextRandomBits() % this.targetCount][2];
					this.aiState = 8;
					break;
				}
				GameState.aiTargetSlot = -1;
				this.aiState = 1;
				break;
			// Mode 3 seeks a target with characterId 0, the unit loadLevel records as leaderSlot.
			// If none is listed it approaches the leader and attacks only when the chosen tile is
			// also a stand point.
			case 3: {
				boolean found = false;
				if (this.targetCount > 0) {
					for (byte t = 0; t < this.targetCount; t++) {
						if (GameState.unitSlots[targetList[t][2]].characterId == 0) {
							found = true;
							targetRow = targetList[t][0];
							targetCol = targetList[t][1];
							GameState.aiTargetSlot = targetList[t][2];
							break;
						}
					}
				}
				if (found) {
					if (GameState.selectedUnit.tileY == targetRow && GameState.selectedUnit.tileX == targetCol) {
						this.aiState = 8;
						break;
					}
					planPath(targetRow, targetCol);
					this.aiState = 6;
					break;
				}
				int minDistance = 10000;
				for (int row = 0; row < GameState.mapHeight; row++) {
					for (byte col = 0; col < GameState.mapWidth; col++) {
						if (GameState.reachable[row][col] && GameState.unitMap[row][col] < 0) {
							int distance = Math.abs(row - GameState.unitSlots[GameState.leaderSlot].tileY)
									+ Math.abs(col - GameState.unitSlots[GameState.leaderSlot].tileX);
							if (distance <= minDistance) {
								minDistance = distance;
								targetRow = (byte) row;
								targetCol = col;
							}
						}
					}
				}
				for (byte t = 0; t < this.targetCount; t++) {
					if (targetRow == targetList[t][0] && targetCol == targetList[t][1]) {
						GameState.aiTargetSlot = targetList[t][2];
						found = true;
						break;
					}
				}
				if (found) {
					if (GameState.selectedUnit.tileY == targetRow && GameState.selectedUnit.tileX == targetCol) {
						this.aiState = 8;
						break;
					}
					planPath(targetRow, targetCol);
					this.aiState = 6;
					break;
				}
				planPath(targetRow, targetCol);
				this.aiState = 6;
				break;
			}
			// Mode 4 heads for the free reachable tile nearest the marker position, attacking only
			// when that tile is also a stand point.
			case 4: {
				int minDistance = 10000;
				boolean found = false;
				for (int row = 0; row < GameState.mapHeight; row++) {
					for (byte col = 0; col < GameState.mapWidth; col++) {
						if (GameState.reachable[row][col] && GameState.unitMap[row][col] < 0) {
							int distance = Math.abs(row - GameState.markerTileX) + Math.abs(col - GameState.markerTileY);
							if (distance <= minDistance) {
								minDistance = distance;
								targetRow = (byte) row;
								targetCol = col;
							}
						}
					}
				}
				for (byte t = 0; t < this.targetCount; t++) {
					if (targetRow == targetList[t][0] && targetCol == targetList[t][1]) {
						GameState.aiTargetSlot = targetList[t][2];
						found = true;
						break;
					}
				}
				if (found) {
					if (GameState.selectedUnit.tileY == targetRow && GameState.selectedUnit.tileX == targetCol) {
						this.aiState = 8;
						break;
					}
					planPath(targetRow, targetCol);
					this.aiState = 6;
					break;
				}
				planPath(targetRow, targetCol);
				this.aiState = 6;
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Walks back from the destination along the highest remaining move cost to build the path.
	public void planPath(byte destY, byte destX) {
		if (guard3 != KeyGuard.guards[3])
			return;
		// best is not reset between steps, so each step must reach a strictly higher
		// remaining-move value. That climbs the flood-fill values back to the start tile, which
		// holds the full moveRange. With range 3 and a destination of value 0, path[0..3] is
		// filled and pathStep is 3.
		byte best = -1;
		GameState.path[0][0] = destY;
		GameState.path[0][1] = destX;
		byte curY = destY;
		byte curX = destX;
		for (byte u = 1; u < GameState.path.length; u++) {
			if (destY > 0 && GameState.moveCostMap[destY - 1][destX] > best) {
				best = GameState.moveCostMap[destY - 1][destX];
				curY = (byte) (destY - 1);
				curX = destX;
			}
			if (destY < GameState.mapHeight - 1 && GameState.moveCostMap[destY + 1][destX] > best) {
				best = GameState.moveCostMap[destY + 1][destX];
				curY = (byte) (destY + 1);
				curX = destX;
			}
			if (destX > 0 && GameState.moveCostMap[destY][destX - 1] > best) {
				best = GameState.moveCostMap[destY][destX - 1];
				curY = destY;
				curX = (byte) (destX - 1);
			}
			if (destX < GameState.mapWidth - 1 && GameState.moveCostMap[destY][destX + 1] > best) {
				best = GameState.moveCostMap[destY][destX + 1];
				curY = destY;
				curX = (byte) (destX + 1);
			}
			// A value equal to moveRange marks the start tile; pathStep records its index for
			// drawMoveMode to walk back from.
			if (best == GameState.selectedUnit.profile.moveRange) {
				GameState.pathStep = u;
				GameState.path[u][0] = curY;
				GameState.path[u][1] = curX;
				break;
			}
			GameState.path[u][0] = curY;
			GameState.path[u][1] = curX;
			destY = curY;
			destX = curX;
		}
	}

	/**
	 * Rebuilds attackRange around the selected unit's tile for its kind's range and reports
	 * whether a valid target stands in it. attackersTurn true looks for side 1 and false for side
	 * 0; kind 6 swaps the two, counts only injured units, and includes its own tile.
	 */
	public boolean canAttackFromHere(boolean attackersTurn) {
		if (guard2 != KeyGuard.guards[2])
			return false;
		boolean canAttack = false;
		int targetSide = attackersTurn ? 1 : 0;
		GameState.attackRange = new boolean[GameState.mapHeight][GameState.mapWidth];
		int maxRange;
		int minRange;
		switch (GameState.selectedUnit.profile.kind) {
		case 2:
		case 4:
			maxRange = 3;
			minRange = 2;
			break;
		case 5:
			maxRange = 3;
			minRange = 1;
			break;
		case 6:
			maxRange = 1;
			minRange = 1;
			targetSide = attackersTurn ? 0 : 1;
			break;
		case 7:
			maxRange = 5;
			minRange = 4;
			break;
		default:
			maxRange = 1;
			minRange = 1;
			break;
		}
		if (GameState.selectedUnit.profile.kind == 6) {
			GameState.attackRange[GameState.selectedUnit.tileY][GameState.selectedUnit.tileX] = true;
			if (GameState.selectedUnit.hp < GameState.selectedUnit.maxHp) {
				canAttack = true;
			}
		}
		for (int range = minRange; range <= maxRange; range++) {
			for (int dx = -range; dx <= range; dx++) {
				if (range == Math.abs(dx)) {
					int col = GameState.selectedUnit.tileX + dx;
					byte row = GameState.selectedUnit.tileY;
					if (col >= 0 && col < GameState.mapWidth) {
						GameState.attackRange[row][col] = true;
						if (GameState.unitMap[row][col] >= 0
								&& GameState.unitSlots[GameState.unitMap[row][col]].side == targetSide) {
							if (GameState.selectedUnit.profile.kind == 6) {
								if (GameState.unitSlots[GameState.unitMap[row][col]].hp < GameState.unitSlots[GameState.unitMap[row][col]].maxHp) {
									canAttack = true;
								}
							} else {
								canAttack = true;
							}
						}
					}
				} else {
					int dy = range - Math.abs(dx);
					int col = GameState.selectedUnit.tileX + dx;
					if (col >= 0 && col < GameState.mapWidth) {
						int below = GameState.selectedUnit.tileY + dy;
						if (below < GameState.mapHeight) {
							GameState.attackRange[below][col] = true;
							if (GameState.unitMap[below][col] >= 0
									&& GameState.unitSlots[GameState.unitMap[below][col]].side == targetSide) {
								if (GameState.selectedUnit.profile.kind == 6) {
									if (GameState.unitSlots[GameState.unitMap[below][col]].hp < GameState.unitSlots[GameState.unitMap[below][col]].maxHp) {
										canAttack = true;
									}
								} else {
									canAttack = true;
								}
							}
						}
						int above = GameState.selectedUnit.tileY - dy;
						if (above >= 0) {
							GameState.attackRange[above][col] = true;
							if (GameState.unitMap[above][col] >= 0
									&& GameState.unitSlots[GameState.unitMap[above][col]].side == targetSide) {
								if (GameState.selectedUnit.profile.kind == 6) {
									if (GameState.unitSlots[GameState.unitMap[above][col]].hp < GameState.unitSlots[GameState.unitMap[above][col]].maxHp) {
										canAttack = true;
									}
								} else {
									canAttack = true;
								}
							}
						}
					}
				}
			}
		}
		return canAttack;
	}

	/**
	 * Direction code 0 up, 1 down, 2 left, 3 right, default 1. In mode 6 it compares the current
	 * path step with the one just left (path[step + 1]); in mode 8 it points at the unit in
	 * targetSlot, the vertical axis winning only when strictly larger.
	 */
	public byte getFacing(int targetSlot) {
		if (guard6 != KeyGuard.guards[6])
			return 0;
		int facing = 1;
		switch (super.battleMode) {
		case 6: {
			byte step = GameState.pathStep;
			if (GameState.path[step][0] > GameState.path[step + 1][0]) {
				facing = 1;
				break;
			}
			if (GameState.path[step][0] < GameState.path[step + 1][0]) {
				facing = 0;
				break;
			}
			if (GameState.path[step][1] > GameState.path[step + 1][1]) {
				facing = 3;
				break;
			}
			if (GameState.path[step][1] < GameState.path[step + 1][1]) {
				facing = 2;
			}
			break;
		}
		case 8: {
			byte row = GameState.selectedUnit.tileY;
			byte col = GameState.selectedUnit.tileX;
			byte targetRow = GameState.unitSlots[targetSlot].tileY;
			byte targetCol = GameState.unitSlots[targetSlot].tileX;
			byte dRow = (byte) (targetRow - row);
			byte dCol = (byte) (targetCol - col);
			// Unit at row 5, col 5 and target at row 3, col 6: dRow -2, dCol 1, so up (0). Target
			// at row 5, col 3: dRow 0 and |dCol| 2 is not below 0, so left (2).
			if (dRow < 0) {
				if (Math.abs(dCol) < Math.abs(dRow)) {
					facing = 0;
					break;
				}
				if (dCol > 0) {
					facing = 3;
					break;
				}
				facing = 2;
				break;
			}
			if (Math.abs(dCol) < Math.abs(dRow)) {
				facing = 1;
				break;
			}
			if (dCol > 0) {
				facing = 3;
				break;
			}
			facing = 2;
			break;
		}
		default:
			break;
		}
		return (byte) facing;
	}

	/**
	 * Option order: move (12, unmoved only), one attack label if canAttackFromHere finds a target
	 * (17 for kind 5, 18 for kind 6, else 15), items (13), status (14, unmoved only), end (16). A
	 * moved melee unit next to an enemy gets {15, 13, 16}.
	 */
	public void buildMenu() {
		if (guard6 != KeyGuard.guards[6])
			return;
		menuOptions = new byte[10];
		menuCount = 0;
		if (!hasMoved) {
			menuOptions[menuCount++] = 12;
		}
		// canAttackFromHere also leaves attackRange ready for the targeting mode.
		if (canAttackFromHere(super.playerTurn)) {
			switch (GameState.selectedUnit.profile.kind) {
			case 5:
				menuOptions[menuCount++] = 17;
				break;
			case 6:
				menuOptions[menuCount++] = 18;
				break;
			default:
				menuOptions[menuCount++] = 15;
				break;
			}
		}
		menuOptions[menuCount++] = 13;
		if (!hasMoved) {
			menuOptions[menuCount++] = 14;
		}
		menuOptions[menuCount++] = 16;
	}

	// Flood fill of the selected unit's movement range over the terrain cost map.
	public void computeReachable() {
		if (guard5 != KeyGuard.guards[5])
			return;
		// Empty tiles and tiles of the same side start at -1 and may be crossed; other sides'
		// tiles are set to -99 and block. The start tile holds moveRange and is queued, and the
		// queue is processed first in, first out, each popped tile becoming reachable and relaxing
		// its four neighbours.
		Vector pending = new Vector();
		for (int y = 0; y < GameState.mapHeight; y++) {
			for (int x = 0; x < GameState.mapWidth; x++) {
				if (GameState.unitMap[y][x] == -1) {
					GameState.moveCostMap[y][x] = -1;
				} else if (GameState.unitSlots[GameState.unitMap[y][x]].side == GameState.selectedUnit.side) {
					GameState.moveCostMap[y][x] = -1;
				} else {
					GameState.moveCostMap[y][x] = -99;
				}
				GameState.reachable[y][x] = false;
			}
		}
		GameState.moveCostMap[GameState.selectedUnit.tileY][GameState.selectedUnit.tileX] = GameState.selectedUnit.profile.moveRange;
		pending.addElement(new byte[] { GameState.selectedUnit.tileY, GameState.selectedUnit.tileX,
				GameState.selectedUnit.profile.moveRange });
		while (pending.size() > 0) {
			byte[] mark = (byte[]) pending.elementAt(0);
			GameState.reachable[mark[0]][mark[1]] = true;
			if (mark[0] > 0) {
				markReachable(mark[0] - 1, mark[1], mark[2], pending);
			}
			if (mark[0] < GameState.mapHeight - 1) {
				markReachable(mark[0] + 1, mark[1], mark[2], pending);
			}
			if (mark[1] > 0) {
				markReachable(mark[0], mark[1] - 1, mark[2], pending);
			}
			if (mark[1] < GameState.mapWidth - 1) {
				markReachable(mark[0], mark[1] + 1, mark[2], pending);
			}
			pending.removeElementAt(0);
		}
	}

	/**
	 * battleResult 0 keeps fighting: round intro (mode 7) when the round is over, else map mode 1.
	 * 1 goes to mode 0, the story, and 2 to defeat mode 12.
	 */
	public void endAction(boolean roundOver) {
		if (guard5 != KeyGuard.guards[5])
			return;
		switch (GameState.battleResult) {
		case 0:
			if (roundOver) {
				changeMode((byte) 7);
				break;
			}
			changeMode((byte) 1);
			break;
		case 1:
			changeMode((byte) 0);
			break;
		case 2:
			changeMode((byte) 12);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads /unitdata<stage>.dat: a unit count, then per entry a type, row and column, followed by
	 * type-specific bytes. Each entry claims its tile in unitMap.
	 */
	public void loadLevel() {
		if (guard0 != KeyGuard.guards[0])
			return;
		resetMap();
		GameState.enemyCount = 0;
		GameState.battleResult = 0;
		DataInputStream dis = GameState.openDataStream(new StringBuffer().append("/unitdata")
				.append(GameState.mapStage).append(".dat").toString());
		try {
			GameState.unitCount = dis.readByte();
			for (byte u = 0; u < GameState.unitCount; u++) {
				byte kind = dis.readByte();
				byte y = dis.readByte();
				byte x = dis.readByte();
				GameState.unitMap[y][x] = u;
				switch (kind) {
				// Type 0, a roster character: character id and level. Character 0 becomes
				// leaderSlot. A roster member with that id is reused, placed, revived, set to
				// facing 2, levelled up to the file's level with experience reset, and healed to
				// full; otherwise addAlly creates it.
				case 0: {
					byte characterId = dis.readByte();
					if (characterId == 0) {
						GameState.leaderSlot = u;
					}
					byte level = dis.readByte();
					byte checked = 0;
					boolean loaded = false;
					for (byte a = 0; a < GameState.allyCount; a++) {
						if (GameState.allyUnits[a] != null) {
							if (characterId == GameState.allyUnits[a].characterId) {
								GameState.unitSlots[u] = GameState.allyUnits[a];
								GameState.unitSlots[u].setTile(y, x);
								GameState.unitSlots[u].slotIndex = u;
								GameState.unitSlots[u].defeated = false;
								GameState.unitSlots[u].acted = false;
								GameState.unitSlots[u].facing = 2;
								while (level > GameState.unitSlots[u].level) {
									GameState.unitSlots[u].levelUp();
									GameState.unitSlots[u].experience = 0;
								}
								GameState.unitSlots[u].hp = GameState.unitSlots[u].maxHp;
								loaded = true;
								break;
							}
							// checked counts non-null roster entries, and the search stops after
							// allyCount of them.
							checked++;
							if (checked >= GameState.allyCount) {
								break;
							}
						}
					}
					if (!loaded) {
						GameState.unitSlots[u] = GameState.allyUnits[GameState.addAlly(characterId, level)];
						GameState.unitSlots[u].setTile(y, x);
						GameState.unitSlots[u].slotIndex = u;
						GameState.unitSlots[u].defeated = false;
					}
					break;
				}
				// Type 1 reads five more bytes and type 2 three, passing -1 for the last two; both
				// go to spawnUnit. Type 3 is a deployment slot and enables the deployment screen.
				case 1:
					GameState.spawnUnit(y, x, kind, dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(),
							dis.readByte());
					break;
				case 2:
					GameState.spawnUnit(y, x, kind, dis.readByte(), dis.readByte(), dis.readByte(), -1, -1);
					break;
				case 3:
					super.deployEnabled = true;
					GameState.addDeploySlot(y, x);
					break;
				default:
					break;
				}
			}
			dis.close();
			for (int u = 0; u < GameState.allyCount; u++) {
				if (GameState.allyUnits[u] != null) {
					GameState.allyUnits[u].acted = false;
				}
			}
			// Flags and item counts are saved after loading, so drawDefeat can restore them when
			// the stage is lost.
			saveUnitFlags();
			saveItemCounts();
			GameState.setupBattleState();
			super.playerTurn = true;
			return;
		} catch (Exception ex) {
			GameState.log(new StringBuffer().append("unitdata").append(GameState.mapStage)
					.append(".dat load failed").toString());
		}
	}

	/**
	 * Reads the next chunk of dialog into textBuffer. After textMode 1 or 2 the chunk starts with
	 * a two-digit speaker id ('0' is 48, so "07" gives 7); otherwise its first character is the
	 * pendingChar kept from the last call. Characters are read until the buffer is full or one of
	 * '\r', '#', '@' appears.
	 */
	public boolean readDialogText() {
		if (guard4 != KeyGuard.guards[4])
			return false;
		boolean hasSpeaker = false;
		try {
			if (super.textMode != 1 && super.textMode != 2) {
				super.textBuffer[0] = super.pendingChar;
			} else {
				super.speakerId = (byte) ((super.textReader.readChar() - 48) * 10 + (super.textReader.readChar() - 48));
				hasSpeaker = true;
				super.textBuffer[0] = super.textReader.readChar();
			}
			boolean control = false;
			super.textEnd = 1;
			while (super.textEnd < super.textBuffer.length) {
				super.textBuffer[super.textEnd] = super.textReader.readChar();
				switch (super.textBuffer[super.textEnd]) {
				case '\r':
				case '#':
				case '@':
					control = true;
					break;
				default:
					break;
				}
				if (control) {
					break;
				}
				super.textEnd++;
			}
			// pendingChar is the control character that ended the chunk or, for a full buffer, the
			// next character read, which starts the next chunk. '\r' sets textMode 1 and skips one
			// more character, '#' sets 3, '@' sets 2 and skips two, anything else sets 0.
			super.pendingChar = control ? super.textBuffer[super.textEnd] : super.textReader.readChar();
			switch (super.pendingChar) {
			case '\r': {
				super.textReader.readChar();
				super.textMode = 1;
				break;
			}
			case '#':
				super.textMode = 3;
				break;
			case '@': {
				super.textMode = 2;
				super.textReader.readChar();
				super.textReader.readChar();
				break;
			}
			default:
				super.textMode = 0;
				break;
			}
			// textLength 1 restarts the typewriter from the first character.
			super.textLength = 1;
			super.tickCounter = 0;
			return hasSpeaker;
		} catch (Exception ex) {
		}
		// A read error returns whatever speaker flag had already been set.
		return hasSpeaker;
	}

	// Scrolls the view or moves the cursor sprite 12 pixels toward the cursor tile; true once there.
	public boolean scrollTowardCursor() {
		if (guard2 != KeyGuard.guards[2])
			return false;
		boolean arrived = true;
		// goalX is the cursor tile's screen x. Past scrollRightEdge or scrollLeftEdge, with room
		// to scroll, the view moves 12 pixels and the goal shifts with it; otherwise the cursor
		// sprite moves 12.
		int goalX = GameState.cursorCol * 24 - GameState.viewX;
		int goalY = GameState.cursorRow * 24 - GameState.viewY;
		if (goalX != GameState.cursorX) {
			if (goalX > GameState.cursorX) {
				if (GameState.cursorX >= GameState.scrollRightEdge && GameState.viewX < GameState.maxViewX) {
					GameState.viewX += 12;
					// Clamp at maxViewX: from viewX 96 with maxViewX 100, the view moves only 4
					// (overshoot = 12 - 108 + 100 = 4), the goal shifts by 4 and the cursor takes
					// the other 8 (rest).
					if (GameState.viewX > GameState.maxViewX) {
						int overshoot = 12 - GameState.viewX + GameState.maxViewX;
						int rest = 12 - overshoot;
						GameState.viewX = GameState.maxViewX;
						goalX -= overshoot;
						GameState.cursorX += rest;
					} else {
						goalX -= 12;
					}
				} else {
					GameState.cursorX += 12;
				}
			} else if (GameState.cursorX <= GameState.scrollLeftEdge && GameState.viewX > 0) {
				GameState.viewX -= 12;
				// Clamp at 0: from viewX 4 the view moves 4, with overshoot 8 and rest 4; the goal
				// shifts by 4 and the cursor moves 8.
				if (GameState.viewX < 0) {
					int overshoot = -GameState.viewX;
					int rest = 12 + GameState.viewX;
					GameState.viewX = 0;
					goalX += rest;
					GameState.cursorX -= overshoot;
				} else {
					goalX += 12;
				}
			} else {
				GameState.cursorX -= 12;
			}
			if (GameState.cursorX != goalX) {
				arrived = false;
			}
		}
		if (goalY != GameState.cursorY) {
			if (goalY > GameState.cursorY) {
				// The vertical axis follows the same rules with scrollBottomEdge, scrollTopEdge
				// and maxViewY.
				if (GameState.cursorY >= GameState.scrollBottomEdge && GameState.viewY < GameState.maxViewY) {
					GameState.viewY += 12;
					if (GameState.viewY > GameState.maxViewY) {
						int overshoot = 12 - GameState.viewY + GameState.maxViewY;
						int rest = 12 - overshoot;
						GameState.viewY = GameState.maxViewY;
						goalY -= overshoot;
						GameState.cursorY += rest;
					} else {
						goalY -= 12;
					}
				} else {
					GameState.cursorY += 12;
				}
			} else if (GameState.cursorY <= GameState.scrollTopEdge && GameState.viewY > 0) {
				GameState.viewY -= 12;
				if (GameState.viewY < 0) {
					int overshoot = -GameState.viewY;
					int rest = 12 + GameState.viewY;
					GameState.viewY = 0;
					goalY += rest;
					GameState.cursorY -= overshoot;
				} else {
					goalY += 12;
				}
			} else {
				GameState.cursorY -= 12;
			}
			if (GameState.cursorY != goalY) {
				arrived = false;
			}
		}
		return arrived;
	}

	/**
	 * Glides the cursor toward targetRow and targetCol. Whenever the camera has settled, it steps
	 * one tile on each axis that differs, so diagonal steps occur, then scrolls. Returns true only
	 * on a frame that starts settled on the target.
	 */
	public boolean stepCursorToTarget() {
		if (guard7 != KeyGuard.guards[7])
			return false;
		boolean arrived = false;
		if (GameState.cameraSettled) {
			arrived = true;
			if (GameState.cursorCol != GameState.targetCol) {
				arrived = false;
				if (GameState.cursorCol < GameState.targetCol) {
					GameState.cursorCol++;
				} else {
					GameState.cursorCol--;
				}
			}
			if (GameState.cursorRow != GameState.targetRow) {
				arrived = false;
				if (GameState.cursorRow < GameState.targetRow) {
					GameState.cursorRow++;
				} else {
					GameState.cursorRow--;
				}
			}
		}
		if (!arrived) {
			GameState.cameraSettled = scrollTowardCursor();
		}
		return arrived;
	}

	/**
	 * Moves the cursor tile one step per axis from held keys (11 up, 13 down, 10 left, 12 right)
	 * within the map, and only once the camera has settled, so the next step waits for
	 * scrollTowardCursor to finish.
	 */
	public boolean moveCursorInput() {
		if (guard2 != KeyGuard.guards[2])
			return false;
		boolean moved = false;
		if (GameState.cameraSettled) {
			if (isKeyDown((byte) 11)) {
				if (GameState.cursorRow > 0) {
					GameState.cursorRow--;
					moved = true;
				}
			} else if (isKeyDown((byte) 13) && GameState.cursorRow < GameState.mapHeight - 1) {
				GameState.cursorRow++;
				moved = true;
			}
			if (isKeyDown((byte) 10)) {
				if (GameState.cursorCol > 0) {
					GameState.cursorCol--;
					moved = true;
				}
			} else if (isKeyDown((byte) 12) && GameState.cursorCol < GameState.mapWidth - 1) {
				GameState.cursorCol++;
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * Per-frame entry point: sets smallFont and the full 176x220 clip, then dispatches on the
	 * screen state (0 loading, 1 logo, 2 menu, 3 battle, 4 camp, 5 title). heldKeys is cleared
	 * after every frame, even one that throws, so a press stored there lasts one frame.
	 */
	public void paint(Graphics g) {
		if (guard6 != KeyGuard.guards[6])
			return;
		try {
			g.setFont(super.smallFont);
			g.setClip(0, 0, 176, 220);
			switch (getScreenState()) {
			case 0:
				drawLoadingBar(g);
				break;
			case 1:
				paintLogo(g);
				break;
			case 2:
				paintMenu(g);
				break;
			case 3:
				drawCurrentMode(g);
				break;
			case 4:
				drawScreen(g);
				break;
			case 5:
				paintTitle(g);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		} finally {
			super.heldKeys = 0;
		}
	}
}
