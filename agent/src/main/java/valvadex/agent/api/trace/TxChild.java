package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;

/**
 * Child transactions opened where a task is handed on and ended where it has run.
 */
public class TxChild {
	/**
	 * A running child of parent; null when the parent is closed.
	 */
	public static TraceContext startChild(TraceContext parent, String name) {
		if (TraceContext.isNullOrClosed(parent))
			return null;
		TraceContext child = parent.createChild(name);
		// Registered here, on the thread that hands the task on, unlike the children made by
		// TxTraceBackground.
		TraceContextManager.register(child);
		return child;
	}

	public static void endChild(TraceContext child, Throwable thrown) {
		TraceMain.endTx(child, thrown);
	}
}
