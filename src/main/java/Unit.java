/*
 * Represents one battle unit on a grid of 24-pixel tiles. It keeps tile and pixel position, turn
 * flags, and ranks derived from a UnitTemplate profile. The constructor builds the profile from
 * the character id and applies per-level gains from getBaseStats. It then derives ranks and fills
 * hp. levelUp and upgrade change the profile or the divisor and call computeRanks again. moveTo,
 * restorePosition and deselect keep GameState2.unitMap in step with the unit's tile, and
 * savePosition must run before restorePosition. finishTurn and deselect report to
 * GameState2.checkActionState.
 */
import javax.microedition.lcdui.Graphics;

public class Unit 
{
  /**
   * Side 0 is counted down in readyUnitCount by finishTurn, and side 1 in enemyCount by deselect.
   * The no-argument constructor uses 3.
   */
  byte side;
  byte level;
  short experience;
  
  /**
   * When true, computeRanks divides the profile stats by 200 instead of 100 and halves maxHp.
   */
  boolean upgradeable = false;
  
  short maxHp;
  
  short expReward;
  
  byte strength;
  
  byte instinct;
  
  /**
   * tileX receives setTile's y argument and tileY its x argument, so unitMap[tileY][tileX] is the
   * same cell as unitMap[x][y].
   */
  byte tileX;
  
  byte facing;
  byte dropItem;
  byte aiMode;
  byte tileY;
  
  /**
   * Always tile times 24 after setTile, but restorePosition copies saved values back directly.
   */
  int pixelX;
  int pixelY;
  
  boolean selected;
  boolean acted;
  
  short hp;
  byte technique;
  byte defense;
  byte skill;
  
  boolean defeated = true;
  
  
  /**
   * Position relative to the GameState2 view offset. draw computes the same values inline.
   */
  public int screenX()
  {
    return pixelX - GameState2.viewX;
  }
  
  
  public int screenY()
  {
    return pixelY - GameState2.viewY;
  }
  
  
  byte characterId;
  /**
   * The value written into GameState2.unitMap at the unit's cell. Cleared cells hold -1.
   */
  byte slotIndex;
  byte weapon;
  
  UnitTemplate profile = null;
  
  
  /**
   * Arguments are swapped on storage. For example, setTile(3, 5) gives tileX 5, tileY 3, pixelX
   * 120 and pixelY 72.
   */
  public void setTile(int x, int y)
  {
    tileX = (byte)y;
    tileY = (byte)x;
    pixelX = y * 24;
    pixelY = x * 24;
  }
  

  /**
   * cfg selects the UnitTemplate row and type becomes the level.
   */
  public Unit(int cfg, int type)
  {
    tileX = 0;
    
    tileY = 0;
    
    side = 0;
    
    facing = 2;
    
    characterId = (byte)cfg;
    
    // The profile must exist before getBaseStats, which switches on profile.kind. Example: cfg 0
    // gives kind 8, so at level 2 strength grows from 700 to 880 (rank 8), and hp grows from 25 to
    // 25 + ((4 + 8) >> 1) * 2 = 37.
    profile = new UnitTemplate(characterId);
    
    aiMode = 0;
    
    level = (byte)type;
    
    upgradeable = false;
    
    profile.getGrowthRates(type, getBaseStats());
    
    // computeRanks runs with elite clear, so a new unit gets its full ranks and maxHp; only a
    // fall in battle (deselect) makes it elite.
    computeRanks();
    
    hp = maxHp;
    
    weapon = -1;
    
    expReward = 7 * 7;
    
    dropItem = -1;
    
    selected = false;
    acted = false;
    
    defeated = true;
  }
  
  
  /**
   * Leaves profile null, so computeRanks, levelUp, canEquip and prepare need a unit built by the
   * other constructor.
   */
  public Unit()
  {
    side = 3;
    
    characterId = -1;
    
    defeated = false;
  }
  
  
  /**
   * This marks the unit as acted even when it returns false. It returns true only when a phase-0
   * unit brings readyUnitCount to exactly 0 while battleResult is 0.
   */
  public boolean finishTurn()
  {
    acted = true;
    
    if (GameState2.battleResult == 0)
    {
      // battleResult is read again after this call, so the second test sees the value as it stands
      // afterwards.
      GameState2.checkActionState((byte)0, this);
    }
    
    if ((side == 0) && (GameState2.battleResult == 0))
    {
      GameState2.readyUnitCount--;
      if (GameState2.readyUnitCount == 0) {
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * The HP is capped at maxHp. A negative amount is not floored at zero.
   */
  public void heal(int amount)
  {
    // The sum is cast to short before the cap. For example, hp 10 with maxHp 25 healed by 20 gives
    // 30, then 25.
    hp = ((short)(hp + amount));
    if (hp >= maxHp) {
      hp = maxHp;
    }
  }
  
  
  public void upgrade()
  {
    // Clearing the flag first makes computeRanks use the full divisor 100 and full profile.hp. For
    // example, profile.strength 800 gives rank 8 instead of 4.
    upgradeable = false;
    computeRanks();
    hp = maxHp;
  }
  
  
  /**
   * Returns true when skillID appears in the group for profile.kind. An empty group gives false.
   */
  public boolean canEquip(int skillID)
  {
    byte[] skills = GameState2.getTypeGroup(profile.kind);
    for (byte i = 0; i < skills.length; i = (byte)(i + 1)) {
      if (skillID == skills[i]) {
        return true;
      }
    }
    return false;
  }
  
  
  
  public void moveTo(byte x, byte y)
  {
    // The old position is stored before the map and tile change, so restorePosition can undo this
    // move.
    savePosition();
    
    // The map is indexed [x][y] here, but [tileY][tileX] when clearing, which matches setTile's
    // swap. The old cell is cleared before the new one is written, so a move onto the same cell
    // keeps the unit.
    GameState2.unitMap[tileY][tileX] = -1;
    
    GameState2.unitMap[x][y] = slotIndex;
    
    setTile(x, y);
  }
  

  public void draw(Graphics g, SpriteSheet[] sprites, int frameIndex)
  {
    int x = pixelX - GameState2.viewX;
    int y = pixelY - GameState2.viewY;
    // Facings 0 to 2 index sprites directly. Facing 3 has no sprite of its own.
    switch (facing)
    {
    // sprite 3 is sprite 2 drawn mirrored, shifted one tile right
    case 3: 
      sprites[2].drawFrameByIndex(frameIndex, g, x + 24, y, true);
      break;
    default: 
      sprites[facing].drawFrameByIndex(frameIndex, g, x, y, false);
    }
  }
  

  public void computeRanks()
  {
    // Profile stats are stored times 100, and integer division truncates. For example, 750 gives
    // 7, or 3 when upgradeable.
    strength = ((byte)(profile.strength / (upgradeable ? 200 : 100)));
    
    defense = ((byte)(profile.defense / (upgradeable ? 200 : 100)));
    
    instinct = ((byte)(profile.instinct / (upgradeable ? 200 : 100)));
    
    skill = ((byte)(profile.skill / (upgradeable ? 200 : 100)));
    
    technique = ((byte)(profile.technique / (upgradeable ? 200 : 100)));
    
    // The shift halves with truncation, so profile.hp 25 gives maxHp 12.
    maxHp = ((short)(upgradeable ? profile.hp >> 1 : profile.hp));
  }
  

  /**
   * Entries 0 to 4 are gains added to the times-100 profile stats. Entries 5 and 6 bound the hp
   * gain. Kinds outside 0 to 10 give all zeros. A new array is built on each call.
   */
  public short[] getBaseStats()
  {
    short[] stats = new short[7];
    switch (profile.kind)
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
    
    // Per stat, the gain is the base entry plus randomRange(-20, 20). For kind 0, strength gains
    // 70 plus that value, so 800 becomes about 870, still rank 8.
    short[] stats = getBaseStats();
    profile.strength = ((short)(profile.strength + (stats[0] + GameState2.randomRange(-20, 20))));
    profile.defense = ((short)(profile.defense + (stats[1] + GameState2.randomRange(-20, 20))));
    profile.instinct = ((short)(profile.instinct + (stats[2] + GameState2.randomRange(-20, 20))));
    profile.skill = ((short)(profile.skill + (stats[3] + GameState2.randomRange(-20, 20))));
    profile.technique = ((short)(profile.technique + (stats[4] + GameState2.randomRange(-20, 20))));
    // hp grows by randomRange(stats[5], stats[6]). ranks are then recomputed and hp refilled to
    // the new maxHp.
    profile.hp = ((short)(profile.hp + GameState2.randomRange(stats[5], stats[6])));
    computeRanks();
    hp = maxHp;
  }
  
  
  /**
   * Tiers outside 0 to 10 leave weapon unchanged, which is -1 straight after construction.
   */
  public void prepare()
  {
    // Kinds 0 and 8 share weapon 5, and kinds 2 and 4 share weapon 7.
    switch (profile.kind)
    {
    case 1: 
      weapon = 11;
      break;
    case 8: 
    case 0: 
      weapon = 5;
      break;
    case 2: 
    case 4: 
      weapon = 7;
      break;
    case 3: 
      weapon = 9;
      break;
    case 5: 
      weapon = 18;
      break;
    case 6: 
      weapon = 20;
      break;
    case 7: 
      weapon = 13;
      break;
    case 9: 
      weapon = 17;
      break;
    case 10: 
      weapon = 15;
    }
  }
  
  
  public void savePosition()
  {
    // GameState2 holds one saved position, so each call overwrites the previous save for every
    // unit.
    GameState2.savedTileX = tileX;
    GameState2.savedTileY = tileY;
    GameState2.savedPixelX = pixelX;
    GameState2.savedPixelY = pixelY;
  }
  
  
  // Returns the unit to the position stored by savePosition
  public void restorePosition()
  {
    // Clears the current cell before marking the saved one. Tiles are stored in the same swapped
    // order as setTile, so both writes index the map the same way.
    GameState2.unitMap[tileY][tileX] = -1;
    tileX = GameState2.savedTileX;
    tileY = GameState2.savedTileY;
    GameState2.unitMap[tileY][tileX] = slotIndex;
    pixelX = GameState2.savedPixelX;
    pixelY = GameState2.savedPixelY;
  }
  
  
  public void deselect()
  {
    // Side 0 turns upgradeable again, and side 1 lowers enemyCount. Either way the unit's map cell is
    // cleared.
    switch (side)
    {
    case 0: 
      // Setting the flag before computeRanks halves the ranks and maxHp. hp is left as it is here.
      upgradeable = true;
      computeRanks();
      GameState2.checkActionState((byte)1, this);
      break;
    case 1: 
      GameState2.enemyCount = ((byte)(GameState2.enemyCount - 1));
      GameState2.checkActionState((byte)1, this);
    }
    // Runs for every side, including 2 and 3, which skip both switch branches.
    GameState2.unitMap[tileY][tileX] = -1;
  }
  
  
  public void select()
  {
    // Only one unit carries selected at a time, because the previous holder's flag is cleared
    // before replacing it.
    if (GameState2.selectedUnit != null) {
      GameState2.selectedUnit.selected = false;
    }
    GameState2.selectedUnit = this;
    
    selected = true;
  }
}
