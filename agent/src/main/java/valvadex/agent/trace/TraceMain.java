package valvadex.agent.trace;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TransactionPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.SysJMX;

/**
 * Ends transactions: their figures go to the app context statistics and, with the profile, to
 * the collector as a TransactionPack.
 */
public class TraceMain {
	private static final AtomicInteger ended = new AtomicInteger();

	/**
	 * Ends ctx once; the thrown error, or a status of 500 or more, marks it as an error.
	 */
	public static TxRecord endTx(TraceContext ctx, Throwable thrown) {
		// Closed under ctx's lock, so of two callers only one passes; the other gets null.
		synchronized (ctx) {
			if (ctx.closed)
				return null;
			ctx.closed = true;
		}
		if (thrown != null)
			ctx.handleEndTxErrorStack(thrown);
		TraceContextManager.end(ctx);
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.parent_txid = ctx.parent_txid;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller_txid = ctx.mcaller_txid;
		tx.mcaller_stepId = ctx.mcaller_stepId;
		tx.custid = ctx.custid;
		tx.service = ctx.service_name;
		tx.service_hash = ctx.service_hash;
		tx.thread_name = ctx.thread.getName();
		tx.elapsed = ctx.getElapsedTime();
		// Start plus elapsed rather than a second clock read, so end_time minus start time always
		// equals elapsed.
		tx.end_time = ctx.start_time + tx.elapsed;
		tx.status = ctx.status;
		// A recorded throwable wins; otherwise a status of 500 or more is itself the error code,
		// e.g. 503.
		tx.error = ctx.error != 0 ? ctx.error : ctx.status >= 500 ? ctx.status : 0;
		tx.error_message = ctx.error_message;
		tx.apdex = apdex(tx.elapsed);
		if (ctx.cpu_sampled)
			tx.cpu = (int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu);
		if (ctx.malloc_sampled)
			tx.malloc = SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc;
		tx.req_body = text(ctx.req_body);
		tx.resp_body = text(ctx.resp_body);
		ended.incrementAndGet();

		String path = AppCtxStatCollector.getContextPath(ctx.service_hash, ctx.service_name, ctx);
		AppCtxStatCollector.getInstance().endTx(path, tx);

		TransactionPack pk = new TransactionPack();
		pk.time = tx.end_time;
		pk.tx = tx;
		pk.profile = ctx.profile.toBytes();
		DataPackSender.send(pk);
		return tx;
	}

	/**
	 * 2 satisfied (up to apdex_time), 1 tolerated (up to four times it), 0 frustrated.
	 */
	public static int apdex(int elapsed) {
		if (elapsed <= ConfTrace.apdex_time)
			return 2;
		// E.g. with apdex_time 500: 500 ms gives 2, 2000 gives 1, 2001 gives 0.
		return elapsed <= 4 * ConfTrace.apdex_time ? 1 : 0;
	}

	/**
	 * Transactions ended since the last call.
	 */
	public static int takeEndedCount() {
		// Reads and resets in one step, so no end is counted twice or lost.
		return ended.getAndSet(0);
	}

	private static String text(ByteArrayOutputStream body) {
		if (body == null)
			return null;
		// ByteArrayOutputStream synchronizes its writes on itself, so this never reads half a
		// write.
		synchronized (body) {
			try {
				return body.toString("UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				return body.toString();
			}
		}
	}
}
