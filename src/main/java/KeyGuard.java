/**
 * The integrity table. Entries 0..7 match BattleCanvas guard0..7, 8..13 GameScreen KEY_SEED_8..13,
 * 14..17 GameState2 CHECK_A..D and 18..19 MapLoader guardA and guardB; a guarded method returns at
 * once when its entry differs.
 */
public class KeyGuard {
	static final int[] guards = { 16315, 46298, 14632, 21537, 38218, 24430, 7817, 48159, 37524, 39097,
			28436, 8849, 55526, 19436, 0xDA14, 0x2956, 0x4BEC, 0x5F6E, 63671, 14632 };

	/**
	 * The same array under a second name; an edit through one shows in both.
	 */
	static final int[] guardCodes = guards;
}
