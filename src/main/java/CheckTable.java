/** GameScreen's name for the integrity table in KeyGuard. */
public class CheckTable {
	/**
	 * The same array as KeyGuard.guards, not a copy, so entries always agree.
	 */
	static final int[] values = KeyGuard.guards;
}
