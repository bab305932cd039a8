/** GameState2's name for the integrity table in KeyGuard. */
public class IntegrityTable {
	/**
	 * The same array as KeyGuard.guards, so both names always see the same entries.
	 */
	static final int[] KEYS = KeyGuard.guards;
}
