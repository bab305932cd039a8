/**
 * Holds the fixed stats for one of 22 item kinds, chosen by number in the constructor, together
 * with a stack count capped at 99. The constructor's switch fills title, price, power and tier for
 * ids 0 to 21, adds level and bonus for ids 5 to 21, and sets bonusText for some of them. Any
 * other id leaves every stat at its default of zero or null. addCount, getRemaining and isMaxed
 * all work on the shared count field and keep it within 0..99 as long as the amounts are not
 * negative.
 */
public class ItemData {
    /**
     * price is an int because its values reach 10000, which is past the byte range that the other
     * stats stay within.
     */
    int price;
    byte power;
    byte tier;
    String title;

    /**
     * Holds the constructor argument narrowed to byte, so an id above 127 wraps; for example, 128
     * is stored as -128.
     */
    byte id;
    /**
     * level and bonus are set only for ids 5 to 21, so ids 0 to 4 keep zero in both.
     */
    byte level;
    byte bonus;

    /**
     * Cleared in the constructor and not changed anywhere else in this class.
     */
    byte flags;

    // progress towards the cap of 99
    byte count = 0;


    /**
     * Stays null unless the chosen case sets it, which happens for ids 0 to 4, 20 and 21.
     */
    String bonusText;

    public ItemData(int idv) {
        flags = 0;
        id = (byte) idv;
        bonusText = null;

        // The switch has no default branch, so an id outside 0..21 gives an item with a null title
        // and zero price, power and tier.
        switch (idv) {
            case 0:
                title = "Чудо-трава";
                price = 100;
                power = 20;
                tier = 4;
                bonusText = "жизнь +20%";
                break;
            case 1:
                title = "Пилюля";
                price = 350;
                power = 40;
                tier = 4;
                bonusText = "жизнь +40%";
                break;
            case 2:
                title = "Лекарство";
                price = 1000;
                power = 100;
                tier = 4;
                bonusText = "жизнь +100%";
                break;
            case 3:
                title = "Очищение";
                price = 2500;
                power = 0;
                tier = 4;
                bonusText = "снятие порчи";
                break;
            case 4:
                title = "Порча";
                price = 5000;
                power = 20;
                tier = 2;
                bonusText = "вред врагу -20%";
                break;
            case 5:
                title = "СтальМеч";
                price = 50;
                power = 7;
                tier = 20;
                level = 7;
                bonus = 20;
                break;
            case 6:
                title = "Веер";
                price = 2000;
                power = 14;
                tier = 45;
                level = 7;
                bonus = 30;
                break;
            case 7:
                title = "СилаБронз";
                price = 50;
                power = 5;
                tier = 15;
                level = 5;
                bonus = 20;
                break;
            case 8:
                title = "ВкусСтали";
                price = 2000;
                power = 12;
                tier = 35;
                level = 5;
                bonus = 30;
                break;
            case 9:
                title = "ЗалпОгонь";
                price = 50;
                power = 8;
                tier = 20;
                level = 3;
                bonus = 20;
                break;
            case 10:
                title = "Самопал";
                price = 2000;
                power = 16;
                tier = 30;
                level = 3;
                bonus = 30;
                break;
            case 11:
                title = "КнутУдар";
                price = 50;
                power = 8;
                tier = 30;
                level = 8;
                bonus = 30;
                break;
            case 12:
                title = "УдарКожи";
                price = 2000;
                power = 16;
                tier = 50;
                level = 8;
                bonus = 40;
                break;
            case 13:
                title = "СилаКамня";
                price = 50;
                power = 15;
                tier = 5;
                level = 1;
                bonus = 20;
                break;
            case 14:
                title = "Магия Камня";
                price = 2000;
                power = 30;
                tier = 15;
                level = 1;
                bonus = 30;
                break;
            case 15:
                title = "ОстрКлык";
                price = 10000;
                power = 18;
                tier = 100;
                level = 8;
                bonus = 50;
                break;
            case 16:
                title = "ВолшебМеч";
                price = 10000;
                power = 17;
                tier = 50;
                level = 8;
                bonus = 80;
                break;
            case 17:
                title = "Сабля";
                price = 5000;
                power = 18;
                tier = 20;
                level = 1;
                bonus = 30;
                break;
            case 18:
                title = "ЛучОгня";
                price = 100;
                power = 10;
                tier = 20;
                level = 7;
                bonus = 20;
                break;
            case 19:
                title = "КнигаМага";
                price = 2000;
                power = 25;
                tier = 30;
                level = 7;
                bonus = 30;
                break;
            case 20:
                title = "Панацея";
                price = 50;
                power = 10;
                tier = 60;
                level = 7;
                bonus = 20;
                bonusText = "от всех бед";
                break;
            case 21:
                title = "Наговор";
                price = 2000;
                power = 20;
                tier = 60;
                level = 7;
                bonus = 30;
                bonusText = "СилаБога";
                break;
        }

    }

    /**
     * Returns false only when the addition went past the cap, and reaching exactly 99 still
     * returns true. The amount has no lower bound, so a negative amount lowers count.
     */
    public boolean addCount(int amount) {
        boolean ret = true;
        // Math.min clamps the sum at 100 before the byte cast, so a large amount cannot wrap the
        // byte, and 100 is one past the cap so the check below can catch it. For example, count 95
        // plus 10 gives 100, which is set to 99 and returns false, while 95 plus 4 gives 99 and
        // returns true.
        count = (byte) Math.min(count + amount, 100);
        if (count > 99) {
            count = 99;
            ret = false;
        }
        return ret;
    }

    /**
     * For example, a count of 40 leaves 59.
     */
    public byte getRemaining() {
        return (byte) (99 - count);
    }

    /**
     * Because addCount never stores more than 99, this is true exactly when count is 99.
     */
    public boolean isMaxed() {
        return count >= 99;
    }

}
