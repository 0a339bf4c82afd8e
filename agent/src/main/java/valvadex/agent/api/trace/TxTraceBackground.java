package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;

/**
 * Child transactions of work that an executor runs in the background.
 */
public class TxTraceBackground {
	/**
	 * A child of parent, left for TraceContextManager.startDeferred on the thread that runs it.
	 * Null when the parent is closed.
	 */
	public static TraceContext startTxForExecutor(TraceContext parent, String name, boolean deferred) {
		if (TraceContext.isNullOrClosed(parent))
			return null;
		// Not registered with TraceContextManager here, unlike TxChild.startChild.
		return parent.createChild(name);
	}

	public static void endTx(TraceContext ctx, Throwable thrown, String message) {
		// Ends the same way as TxChild.endChild.
		TraceMain.endTx(ctx, thrown);
	}
}
