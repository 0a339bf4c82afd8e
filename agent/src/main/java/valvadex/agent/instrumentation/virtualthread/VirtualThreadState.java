package valvadex.agent.instrumentation.virtualthread;

import valvadex.agent.trace.TraceContext;

/**
 * What a virtual thread takes from the transaction that created it; childContext is its own
 * transaction once it has run.
 */
public class VirtualThreadState {
	public final long parentTxid;
	public final long mtid;
	public final int mdepth;
	public final String serviceName;
	/**
	 * The only mutable field. It is volatile so a write on one thread is seen by readers on
	 * others; the final fields are fixed at construction.
	 */
	public volatile TraceContext childContext;

	public VirtualThreadState(long parentTxid, long mtid, int mdepth, String serviceName) {
		this.parentTxid = parentTxid;
		this.mtid = mtid;
		this.mdepth = mdepth;
		this.serviceName = serviceName;
	}
}
