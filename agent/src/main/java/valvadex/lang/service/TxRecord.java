package valvadex.lang.service;

/**
 * The figures of a finished transaction.
 */
public class TxRecord {
	public long txid;
	public long parent_txid;
	public long mtid;
	public int mdepth;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String custid;
	public String service;
	public int service_hash;
	/**
	 * Start time plus elapsed, in epoch milliseconds.
	 */
	public long end_time;
	public int elapsed;
	/** 0 without an error */
	public int error;
	public String error_message;
	/** 2 satisfied, 1 tolerated, 0 frustrated */
	public int apdex;
	public int status;
	/**
	 * Thread CPU and allocated bytes since the baseline; 0 when no baseline was taken.
	 */
	public int cpu;
	public long malloc;
	public String thread_name;
	public String req_body;
	public String resp_body;
}
