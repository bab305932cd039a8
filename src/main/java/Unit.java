import javax.microedition.lcdui.Graphics;

public class Unit 
{
  byte phase;
  byte level;
  
  boolean elite = false;
  
  short maxMoves;
  
  short sightRange;
  
  byte healthRank;
  
  byte defenseRank;
  
  byte tileX;
  
  byte spriteIndex;
  byte targetIndex;
  byte facing;
  byte tileY;
  
  int pixelX;
  int pixelY;
  
  boolean selected;
  boolean acted;
  
  short movesLeft;
  byte evasionRank;
  byte attackRank;
  byte accuracyRank;
  
  boolean active = true;
  
  
  public int screenX()
  {
    return pixelX - GameState2.viewX;
  }
  
  
  public int screenY()
  {
    return pixelY - GameState2.viewY;
  }
  
  
  byte templateID;
  byte unitId;
  byte attackDelay;
  
  UnitTemplate template = null;
  
  
  /**
   * Parameters are swapped: x goes to tileY and pixelY, y to tileX and pixelX. For example,
   * setTile(2, 5) gives tileX 5, tileY 2, pixelX 120 and pixelY 48. Tiles are 24 pixels square.
   */
  public void setTile(int x, int y)
  {
    tileX = (byte)y;
    tileY = (byte)x;
    pixelX = y * 24;
    pixelY = x * 24;
  }
  

  public Unit(int cfg, int type)
  {
    tileX = 0;
    
    tileY = 0;
    
    phase = 0;
    
    spriteIndex = 2;
    
    templateID = (byte)cfg;
    
    template = new UnitTemplate(templateID);
    
    facing = 0;
    
    level = (byte)type;
    
    elite = true;
    
    // getBaseStats reads template.tier, so the template must be built first. Growth is applied
    // once, scaled by the starting level.
    template.getGrowthRates(type, getBaseStats());
    
    // computeRanks runs with elite already true, so ranks are halved and maxMoves is initiative >>
    // 1.
    computeRanks();
    
    movesLeft = maxMoves;
    
    attackDelay = -1;
    
    // The sight value is stored as 49, that is seven squared.
    sightRange = (short)(7 * 7);
    
    targetIndex = -1;
    
    selected = false;
    acted = false;
    
    active = true;
  }
  
  
  public Unit()
  {
    phase = 3;
    
    templateID = -1;
    
    active = false;
  }
  
  
  /**
   * This marks the unit as acted even when it returns false. It returns true only when a phase-0
   * unit brings retreatCount to exactly 0 while battleResult is 0.
   */
  public boolean isTurnOver()
  {
    acted = true;
    
    if (GameState2.battleResult == 0)
    {
      GameState2.checkActionState((byte)0, this);
    }
    
    if ((phase == 0) && (GameState2.battleResult == 0))
    {
      GameState2.retreatCount--;
      if (GameState2.retreatCount == 0) {
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * The moves are capped at maxMoves. A negative amount is not floored at zero.
   */
  public void restoreMoves(int amount)
  {
    movesLeft = ((short)(movesLeft + amount));
    if (movesLeft >= maxMoves) {
      movesLeft = maxMoves;
    }
  }
  
  
  /**
   * This clears elite, so the full ranks apply and the moves are refilled.
   */
  public void refresh()
  {
    elite = false;
    computeRanks();
    movesLeft = maxMoves;
  }
  
  
  public boolean canUse(int skillID)
  {
    byte[] skills = GameState2.getSkillIds(template.tier);
    // The byte counter limits the search to 127 entries.
    for (byte i = 0; i < skills.length; i = (byte)(i + 1)) {
      if (skillID == skills[i]) {
        return true;
      }
    }
    return false;
  }
  
  
  
  public void moveTo(byte x, byte y)
  {
    // The position must be saved before setTile overwrites it, so that restorePosition can undo
    // the move.
    savePosition();
    
    // The map is indexed [x][y] here, but [tileY][tileX] when clearing, which matches setTile's
    // swap. The old cell is cleared after the new one is written, so a move onto the same cell
    // leaves it at -1.
    GameState2.enemyAiMap[x][y] = unitId;
    
    GameState2.enemyAiMap[tileY][tileX] = -1;
    
    setTile(x, y);
  }
  

  public void draw(Graphics g, SpriteSheet[] sprites, int frameIndex)
  {
    int x = pixelX - GameState2.viewX;
    int y = pixelY - GameState2.viewY;
    switch (spriteIndex)
    {
    // sprite 3 is sprite 2 drawn mirrored, shifted one tile right
    case 3: 
      sprites[2].drawFrameByIndex(frameIndex, g, x + 24, y, true);
      break;
    default: 
      sprites[spriteIndex].drawFrameByIndex(frameIndex, g, x, y, false);
    }
  }
  

  public void computeRanks()
  {
    // Stats are stored times 100. Elite divides by 200, so health 700 gives rank 7 normally and 3
    // as elite, since integer division truncates.
    healthRank = ((byte)(template.health / (elite ? 200 : 100)));
    
    attackRank = ((byte)(template.attackPower / (elite ? 200 : 100)));
    
    defenseRank = ((byte)(template.defense / (elite ? 200 : 100)));
    
    accuracyRank = ((byte)(template.accuracy / (elite ? 200 : 100)));
    
    evasionRank = ((byte)(template.evasion / (elite ? 200 : 100)));
    
    // Elite halves the move count by shifting, so 25 becomes 12.
    maxMoves = ((short)(elite ? template.initiative >> 1 : template.initiative));
  }
  

  /**
   * The seven entries are the per-level increases for health, attack, defense, accuracy and
   * evasion, then the low and high initiative gains. Any tier outside 0 to 10 gets all zeros.
   */
  public short[] getBaseStats()
  {
    short[] stats = new short[7];
    switch (template.tier)
    {
    case 0: 
      stats[0] = 70;
      stats[1] = 80;
      stats[2] = 50;
      stats[3] = 30;
      stats[4] = 45;
      stats[5] = 2;
      stats[6] = 7;
      break;
    case 1: 
      stats[0] = 130;
      stats[1] = 50;
      stats[2] = 60;
      stats[3] = 10;
      stats[4] = 75;
      stats[5] = 5;
      stats[6] = 10;
      break;
    case 2: 
      stats[0] = 50;
      stats[1] = 35;
      stats[2] = 80;
      stats[3] = 40;
      stats[4] = 70;
      stats[5] = 2;
      stats[6] = 5;
      break;
    case 3: 
      stats[0] = 75;
      stats[1] = 70;
      stats[2] = 60;
      stats[3] = 55;
      stats[4] = 45;
      stats[5] = 3;
      stats[6] = 6;
      break;
    case 4: 
      stats[0] = 55;
      stats[1] = 50;
      stats[2] = 110;
      stats[3] = 45;
      stats[4] = 70;
      stats[5] = 2;
      stats[6] = 5;
      break;
    case 5: 
      stats[0] = 30;
      stats[1] = 40;
      stats[2] = 90;
      stats[3] = 130;
      stats[4] = 90;
      stats[5] = 2;
      stats[6] = 5;
      break;
    case 6: 
      stats[0] = 40;
      stats[1] = 50;
      stats[2] = 70;
      stats[3] = 90;
      stats[4] = 65;
      stats[5] = 3;
      stats[6] = 8;
      break;
    case 7: 
      stats[0] = 150;
      stats[1] = 30;
      stats[2] = 30;
      stats[3] = 40;
      stats[4] = 40;
      stats[5] = 2;
      stats[6] = 5;
      break;
    case 8: 
      stats[0] = 90;
      stats[1] = 110;
      stats[2] = 75;
      stats[3] = 75;
      stats[4] = 75;
      stats[5] = 4;
      stats[6] = 8;
      break;
    case 9: 
      stats[0] = 75;
      stats[1] = 70;
      stats[2] = 60;
      stats[3] = 70;
      stats[4] = 60;
      stats[5] = 4;
      stats[6] = 8;
      break;
    case 10: 
      stats[0] = 110;
      stats[1] = 100;
      stats[2] = 75;
      stats[3] = 40;
      stats[4] = 80;
      stats[5] = 4;
      stats[6] = 9;
    }
    return stats;
  }
  
  
  public void levelUp()
  {
    level = ((byte)(level + 1));
    
    short[] stats = getBaseStats();
    // Each stat gains its base rate plus a random spread from -20 to 20. Stats are in hundredths,
    // so this is at most a fifth of a point. The result is cast to short and may wrap.
    template.health = ((short)(template.health + (stats[0] + GameState2.randomRange(-20, 20))));
    template.attackPower = ((short)(template.attackPower + (stats[1] + GameState2.randomRange(-20, 20))));
    template.defense = ((short)(template.defense + (stats[2] + GameState2.randomRange(-20, 20))));
    template.accuracy = ((short)(template.accuracy + (stats[3] + GameState2.randomRange(-20, 20))));
    template.evasion = ((short)(template.evasion + (stats[4] + GameState2.randomRange(-20, 20))));
    // Initiative gains a random amount between stats[5] and stats[6], for example 2 to 7 for tier
    // 0.
    template.initiative = ((short)(template.initiative + GameState2.randomRange(stats[5], stats[6])));
    computeRanks();
    movesLeft = maxMoves;
  }
  
  
  /**
   * Tiers outside 0 to 10 leave attackDelay unchanged, which is -1 straight after construction.
   */
  public void setAttackDelay()
  {
    switch (template.tier)
    {
    case 1: 
      attackDelay = 11;
      break;
    case 8: 
    case 0: 
      attackDelay = 5;
      break;
    case 2: 
    case 4: 
      attackDelay = 7;
      break;
    case 3: 
      attackDelay = 9;
      break;
    case 5: 
      attackDelay = 18;
      break;
    case 6: 
      attackDelay = 20;
      break;
    case 7: 
      attackDelay = 13;
      break;
    case 9: 
      attackDelay = 17;
      break;
    case 10: 
      attackDelay = 15;
    }
  }
  
  
  public void savePosition()
  {
    GameState2.aiMode = tileX;
    GameState2.aiStep = tileY;
    GameState2.goldA = pixelX;
    GameState2.goldB = pixelY;
  }
  
  
  // Returns the unit to the position stored by savePosition
  public void restorePosition()
  {
    // Clear the current cell before restoring, or the map keeps a stale unit id at the abandoned
    // tile.
    GameState2.enemyAiMap[tileY][tileX] = -1;
    tileX = GameState2.aiMode;
    tileY = GameState2.aiStep;
    GameState2.enemyAiMap[tileY][tileX] = unitId;
    pixelX = GameState2.goldA;
    pixelY = GameState2.goldB;
  }
  
  
  public void deselect()
  {
    // Phase 0 turns elite again, and phase 1 lowers killCount. Either way the unit's map cell is
    // cleared.
    switch (phase)
    {
    case 0: 
      elite = true;
      computeRanks();
      GameState2.checkActionState((byte)1, this);
      break;
    case 1: 
      GameState2.killCount = ((byte)(GameState2.killCount - 1));
      GameState2.checkActionState((byte)1, this);
    }
    GameState2.enemyAiMap[tileY][tileX] = -1;
  }
  
  
  /**
   * Only one unit stays selected, since the previous selection is cleared first.
   */
  public void select()
  {
    if (GameState2.selectedUnit != null) {
      GameState2.selectedUnit.selected = false;
    }
    GameState2.selectedUnit = this;
    
    selected = true;
  }
}
