package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;

/**
 * Counts the running transactions, by context path and elapsed time (under 3 s, 3 to 8 s, over
 * 8 s), and the transactions per second ended since the last run.
 */
public class ActiveTxTask implements ICounterTask {
	/**
	 * Starts at construction, so the first tps covers the time since this task was created.
	 */
	private long last = DateUtil.nanoToMillis();

	public void process(CounterPack1 p) {
		AppCtxStatCollector stat = AppCtxStatCollector.getInstance();
		int count = 0;
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			count++;
			int elapsed = ctx.getElapsedTime();
			stat.activeTx(AppCtxStatCollector.getContextPath(ctx.service_hash, ctx.service_name, ctx),
					elapsed < 3000 ? 0 : elapsed < 8000 ? 1 : 2);
		}
		p.active_tx_count = count;
		long now = DateUtil.nanoToMillis();
		// Ended transactions per second since the last run, e.g. 50 ended in 5,000 ms gives 10.0.
		// The max(1, ...) keeps a zero interval from dividing by zero.
		p.tps = TraceMain.takeEndedCount() * 1000f / Math.max(1, now - last);
		last = now;
		MTraceHelper.updateMtraceAutoRate(p.tps);
	}
}
