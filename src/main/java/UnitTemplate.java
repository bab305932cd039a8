/**
 * Builds a character's base profile from a numeric id. Each known id maps to a fixed row passed to
 * initialize, which stores a name, a kind, five stats scaled by 100, moveRange and hp. Unit
 * creates one per character, switches on kind for base gains and weapons, and calls getGrowthRates
 * once for the starting level. levelUp later adds to the stat fields directly. Ids with no case
 * leave name null and every number zero.
 */
public class UnitTemplate
{
  /**
   * Set from initialize's eighth argument.
   */
  byte moveRange;
  String name;
  /**
   * The five stat fields hold whole ranks times 100, so Unit can add gains such as 70 that move a
   * rank by less than one.
   */
  short instinct;
  short defense;
  short strength;
  short skill;
  short technique;
  /**
   * Unscaled, taken from initialize's ninth argument; Unit.computeRanks uses it as maxHp.
   */
  short hp;
  /**
   * Set from initialize's second argument. Unit.getBaseStats and prepare handle values 0 to 10,
   * and every row here uses one of them.
   */
  byte kind;
  
  public UnitTemplate(int type)
  {
    // Any id below -1 or above 81 matches no case and returns with default field values.
    switch (type)
    {
    case -1: 
      initialize(null, 0, 0, 0, 0, 0, 0, 0, 0);
      // falls through to case 0
    case 0: 
      // Traced through initialize: kind 8, strength 700, defense 700, instinct 600, skill 1200,
      // technique 800, moveRange 5 and hp 25.
      initialize("ЦаоЦао", 8, 7, 7, 6, 12, 8, 5, 25);
      break;
    case 1: 
      initialize("ЦаоПэй", 4, 8, 6, 7, 5, 6, 5, 22);
      break;
    case 2: 
      initialize("ГуаньЮй", 9, 11, 6, 6, 5, 9, 7, 25);
      break;
    case 3: 
      initialize("ЛюБэй", 8, 4, 4, 5, 7, 5, 5, 60);
      break;
    case 4: 
      initialize("СуньЦэ", 3, 10, 6, 7, 4, 5, 5, 24);
      break;
    case 5: 
      initialize("ЛюйБу", 10, 15, 10, 10, 2, 12, 9, 50);
      break;
    case 6: 
      initialize("СунЦзянь", 4, 8, 5, 9, 7, 8, 5, 18);
      break;
    case 7: 
      initialize("Сянь-Ди", 5, 2, 3, 9, 15, 8, 3, 15);
      break;
    case 8: 
      initialize("СилачВэй", 1, 11, 8, 9, 4, 10, 4, 30);
      break;
      
    case 9: 
      initialize("ЧжанМо", 3, 8, 7, 8, 8, 9, 6, 22);
      break;
    case 10: 
      initialize("Гунсунь", 5, 4, 5, 5, 17, 8, 3, 15);
      break;
    
    case 11: 
      // Every number in this row is zero, so the kind is 0 and a Unit built from it starts with
      // zero ranks and maxHp before growth.
      initialize("Торговец", 0, 0, 0, 0, 0, 0, 0, 0);
      break;
    
    case 12: 
      initialize("Рейдер", 0, 5, 5, 5, 5, 5, 4, 12);
      break;
    case 13: 
      initialize("Бандит", 4, 4, 5, 4, 8, 5, 5, 15);
      break;
    case 14: 
      initialize("Рейдер", 0, 7, 9, 8, 6, 8, 4, 27);
      break;
    case 15: 
      initialize("Ратник", 0, 8, 8, 7, 7, 9, 4, 28);
      break;
    case 16: 
      initialize("Паладин", 0, 5, 6, 6, 6, 7, 4, 25);
      break;
    case 17: 
      initialize("Рейдер", 0, 4, 4, 5, 5, 4, 3, 18);
      break;
    
    case 18: 
      initialize("Рейдер", 0, 3, 5, 6, 6, 6, 3, 20);
      break;
    case 19: 
      initialize("Рейдер", 0, 5, 5, 6, 4, 6, 3, 20);
      break;
    case 20: 
      initialize("Страж", 0, 6, 6, 5, 6, 6, 4, 22);
      break;
    case 21: 
      initialize("Рейдер", 0, 6, 7, 6, 6, 7, 4, 21);
      break;
    case 22: 
      initialize("Рейдер", 0, 9, 8, 9, 5, 9, 6, 30);
      break;
    case 23: 
      initialize("Старший", 0, 7, 7, 8, 8, 14, 5, 20);
      break;
    case 24: 
      initialize("Рейдер", 0, 6, 6, 5, 6, 7, 5, 28);
      break;
    case 25: 
      initialize("Наемник", 3, 7, 7, 5, 8, 8, 5, 22);
      break;
    
    case 26: 
      initialize("Гао Лэн", 3, 7, 8, 5, 5, 7, 5, 23);
      break;
    case 27: 
      initialize("Воин", 3, 8, 9, 9, 4, 8, 5, 25);
      break;
    case 28: 
      initialize("Воин", 3, 10, 6, 8, 3, 9, 6, 26);
      break;
    case 29: 
      initialize("Воин", 3, 5, 4, 6, 4, 5, 5, 20);
      break;
    case 30: 
      initialize("Страж", 3, 4, 5, 5, 5, 6, 4, 20);
      break;
    case 31: 
      initialize("Герой", 3, 9, 8, 6, 5, 8, 5, 23);
      break;
    case 32: 
      initialize("Рейдер", 0, 1, 1, 1, 1, 1, 1, 5);
      break;
    
    case 33: 
      initialize("Воин", 3, 6, 7, 4, 6, 6, 4, 20);
      break;
    case 34: 
      initialize("Воин", 3, 7, 10, 10, 6, 10, 6, 24);
      break;
    case 35: 
      initialize("Рыцарь", 3, 5, 14, 3, 7, 5, 5, 22);
      break;
    case 36: 
      initialize("Рейдер", 3, 6, 7, 6, 7, 7, 5, 25);
      break;
    case 37: 
      initialize("Воин", 3, 5, 6, 6, 5, 5, 5, 25);
      break;
    case 38: 
      initialize("Воин", 3, 8, 7, 8, 6, 8, 8, 40);
      break;
    case 39: 
      initialize("Доктор", 6, 2, 3, 3, 6, 6, 3, 10);
      break;
    case 40: 
      initialize("Врач", 6, 3, 2, 3, 4, 4, 3, 12);
      break;
    case 41: 
      initialize("Лекарь", 6, 4, 3, 3, 6, 5, 4, 10);
      break;
    case 42: 
      initialize("Лучник", 2, 5, 5, 7, 4, 7, 4, 13);
      break;
    case 43: 
      initialize("Лучник", 2, 5, 5, 7, 4, 7, 3, 14);
      break;
    case 44: 
      initialize("Стрелок", 2, 5, 6, 9, 6, 8, 4, 15);
      break;
    case 45: 
      initialize("Лучник", 2, 5, 5, 7, 4, 7, 4, 20);
      break;
    
    case 46: 
      initialize("Лучник", 2, 8, 3, 8, 4, 8, 4, 17);
      break;
    case 47: 
      initialize("Лучник", 2, 6, 6, 8, 5, 9, 4, 14);
      break;
    case 48: 
      initialize("Лучник", 2, 5, 5, 7, 4, 7, 3, 12);
      break;
    case 49: 
      initialize("Лучник", 2, 5, 5, 7, 4, 7, 3, 13);
      break;
    case 50: 
      initialize("Лучник", 2, 5, 5, 6, 5, 8, 3, 10);
      break;
    case 51: 
      initialize("Рыцарь", 3, 6, 6, 6, 6, 6, 5, 20);
      break;
    case 52: 
      // Rows with kind 7 get hp-heavy gains in Unit.getBaseStats (150 strength per level).
      initialize("Пушка", 7, 13, 5, 5, 5, 6, 3, 12);
      break;
    case 53: 
      initialize("Пушка", 7, 11, 6, 6, 6, 6, 3, 11);
      break;
    case 54: 
      initialize("Пушка", 7, 7, 7, 5, 5, 7, 4, 13);
      break;
    case 55: 
      initialize("Орудие", 7, 18, 3, 3, 3, 3, 3, 5);
      break;
    case 56: 
      initialize("Офицер", 8, 5, 6, 5, 5, 6, 5, 25);
      break;
    case 57: 
      initialize("Офицер", 8, 10, 10, 3, 6, 7, 5, 30);
      break;
    case 58: 
      initialize("Ветеран", 4, 5, 5, 8, 5, 8, 6, 21);
      break;
    case 59: 
      initialize("Бандит", 4, 5, 5, 7, 4, 7, 5, 17);
      break;
    case 60: 
      initialize("Бандит", 4, 5, 5, 7, 4, 7, 5, 16);
      break;
    case 61: 
      initialize("Опытный", 4, 7, 4, 7, 7, 4, 4, 25);
      break;
    
    case 62: 
      initialize("Бандит", 4, 5, 5, 7, 4, 7, 4, 18);
      break;
    case 63: 
      initialize("Маг", 5, 3, 3, 9, 13, 8, 4, 10);
      break;
    case 64: 
      initialize("Маг", 5, 3, 3, 7, 7, 8, 3, 10);
      break;
    case 65: 
      initialize("Колдун", 5, 3, 4, 5, 14, 7, 3, 10);
      break;
    case 66: 
      initialize("Советник", 5, 3, 3, 6, 14, 6, 3, 11);
      break;
    case 67: 
      initialize("Маг", 5, 8, 6, 9, 16, 8, 6, 20);
      break;
    case 68: 
      initialize("Маг", 5, 3, 2, 12, 12, 9, 4, 10);
      break;
    case 69: 
      initialize("Чтец", 5, 1, 1, 2, 15, 8, 6, 10);
      break;
    case 70: 
      initialize("Дун Чжо", 5, 3, 5, 9, 12, 8, 3, 10);
      break;
    case 71: 
      initialize("Дун Чжо", 5, 1, 7, 6, 9, 8, 2, 13);
      break;
    case 72: 
      initialize("Маг", 5, 2, 4, 9, 11, 6, 3, 11);
      break;
    case 73: 
      initialize("Маг", 5, 2, 2, 11, 11, 10, 3, 10);
      break;
    case 74: 
      initialize("Жрец", 5, 5, 5, 9, 12, 7, 3, 15);
      break;
    
    case 75: 
      initialize("Маг", 5, 4, 5, 9, 7, 8, 4, 15);
      break;
    
    case 76: 
      initialize("Маг", 5, 3, 3, 9, 13, 6, 4, 12);
      break;
    case 77: 
      initialize("Маг", 5, 5, 2, 11, 13, 5, 3, 10);
      break;
    case 78: 
      initialize("Силач", 1, 11, 5, 10, 5, 11, 4, 30);
      break;
    case 79: 
      initialize("ЮаньШао", 1, 12, 8, 9, 4, 10, 4, 35);
      break;
    case 80: 
      initialize("Бывалый", 1, 18, 1, 3, 6, 12, 4, 40);
      break;
    case 81: 
      initialize("Юань Шу", 1, 9, 8, 9, 4, 5, 4, 28);
    }
  }
  
  
  /**
   * Arguments are assigned by position, not by parameter name. Arguments three to seven become
   * strength, defense, instinct, skill and technique, each times 100. The eighth becomes moveRange
   * and the ninth hp. The largest argument used, 18, gives 1800, well within short range.
   */
  private void initialize(String name, int tier, int health, int attackPower, int defense, int accuracy, int evasion, int cost, int initiative)
  {
    this.name = name;
    this.kind = ((byte)tier);
    this.strength = ((short)(health * 100));
    this.defense = ((short)(attackPower * 100));
    this.instinct = ((short)(defense * 100));
    this.skill = ((short)(accuracy * 100));
    this.technique = ((short)(evasion * 100));
    this.moveRange = ((byte)cost);
    this.hp = ((short)initiative);
  }
  
  
  /**
   * Mutates the fields in place by rates times lvl. Sums past 32767 wrap on the short cast, and
   * lvl 0 changes nothing.
   */
  public void getGrowthRates(int lvl, short[] rates)
  {
    strength = ((short)(strength + rates[0] * lvl));
    defense = ((short)(defense + rates[1] * lvl));
    instinct = ((short)(instinct + rates[2] * lvl));
    skill = ((short)(skill + rates[3] * lvl));
    technique = ((short)(technique + rates[4] * lvl));
    // Addition binds tighter than the shift, so hp gains the truncated average of rates[5] and
    // rates[6] per level. For rates 2 and 7 that is 4, so level 3 adds 12.
    hp = ((short)(hp + (rates[5] + rates[6] >> 1) * lvl));
  }
}
