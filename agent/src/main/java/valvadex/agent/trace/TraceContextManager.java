package valvadex.agent.trace;

import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.instrumentation.virtualthread.VirtualThreadAdvice;

/**
 * The running transactions, and the one each thread works for.
 */
public class TraceContextManager {
	private static final ConcurrentHashMap<Long, TraceContext> entries = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static Enumeration<TraceContext> getContextEnumeration() {
		// A view of the live map: transactions started or ended meanwhile may or may not show, and
		// it does not throw ConcurrentModificationException.
		return Collections.enumeration(entries.values());
	}

	public static TraceContext getContext(long txid) {
		return entries.get(txid);
	}

	/**
	 * The thread's transaction; null on a carrier thread while a virtual thread is unmounted.
	 */
	public static TraceContext getLocalContext() {
		if (VirtualThreadAdvice.isPropagationDisabled())
			return null;
		return local.get();
	}

	/**
	 * Reads the ThreadLocal even while propagation is disabled.
	 */
	public static TraceContext peekLocalContext() {
		return local.get();
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	/**
	 * Registers a transaction as running and makes it the thread's own.
	 */
	public static void start(TraceContext ctx) {
		entries.put(ctx.txid, ctx);
		local.set(ctx);
	}

	/**
	 * Starts a transaction that was created earlier on another thread: from now on it runs here.
	 */
	public static void startDeferred(TraceContext ctx) {
		// Set before the baseline, which reads CPU and allocation of ctx.thread.
		ctx.thread = Thread.currentThread();
		ctx.startResourceBaseline();
		start(ctx);
	}

	static void end(TraceContext ctx) {
		entries.remove(ctx.txid);
		// Clears the ThreadLocal only when it still holds ctx, so ending from another thread, or
		// after another context was attached, leaves that one in place.
		if (local.get() == ctx)
			local.remove();
	}

	public static void register(TraceContext ctx) {
		// Running, but not made the thread's own; the ThreadLocal is left as it is.
		entries.put(ctx.txid, ctx);
	}
}
