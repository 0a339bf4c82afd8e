package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;

/**
 * Child transactions of work that an executor runs in the background.
 */
public class TxTraceBackground {
	/**
	 * A child of parent; deferred leaves it for TraceContextManager.startDeferred on the thread
	 * that runs it, else it starts on the current thread at once. Null when the parent is closed.
	 */
	public static TraceContext startTxForExecutor(TraceContext parent, String name, boolean deferred) {
		if (TraceContext.isNullOrClosed(parent))
			return null;
		TraceContext child = parent.createChild(name);
		if (!deferred)
			TraceContextManager.startDeferred(child);
		return child;
	}

	/**
	 * Ends the child; message, when given, is its error message.
	 */
	public static void endTx(TraceContext ctx, Throwable thrown, String message) {
		if (message != null && ctx.error_message == null)
			ctx.error_message = message;
		TraceMain.endTx(ctx, thrown);
	}
}
