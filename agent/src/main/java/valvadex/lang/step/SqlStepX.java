package valvadex.lang.step;

/**
 * A SQL call: dbc is the hash of the connection's name, hash the hash of the SQL text.
 */
public class SqlStepX extends Step {
	public int dbc;
	public int hash;

	/**
	 * Only hashes go into the profile line, never the SQL text.
	 */
	protected String detail() {
		return "dbc=" + dbc + " hash=" + hash;
	}
}
