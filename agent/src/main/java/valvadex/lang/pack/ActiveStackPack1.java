/*
 * One stack sample of a running transaction, sent as a JSON line of its set fields; its
 * activeStackId is the one an ActiveStackStep in that transaction's profile carries.
 */
package valvadex.lang.pack;

public class ActiveStackPack1 extends AbstractPack {
	public long activeStackId;
	public long txid;
	public int service;
	public int elapsed;
	public String thread_name;
	/** hashes of the frames; their texts are sent once by DataTextAgent.STACK */
	public int[] callstack;
	public int callstack_hash;
	public boolean perfx_included;
	public int cputime;
	public long malloc;
	public int sql_count;
	public int sql_time;
	public int active_sql_dbc;
	public int active_sql_hash;
	public int rs_count;
	public int rs_time;
	public int httpc_count;
	public int httpc_time;
	public int active_httpc_hash;
}
