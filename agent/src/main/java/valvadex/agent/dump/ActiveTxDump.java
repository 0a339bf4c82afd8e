/*
 * Writes a text dump of the running transactions to dump/active_tx_<time>.txt under the agent
 * home. The dump holds the reason and lastPack, then, for each trace context, its txid, service,
 * elapsed time, thread name and that thread's current stack. trigger is synchronized and writes at
 * most one dump per active_tx_dump_interval seconds.
 */
package valvadex.agent.dump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;

/**
 * Writes the running transactions and their stacks to a text file in the agent's dump folder.
 */
public class ActiveTxDump {
	public static CounterPack1 lastPack;
	private static long lastDump;

	public static synchronized void trigger(String reason, long time) {
		long now = DateUtil.currentTime();
		// A lastDump of 0 means no dump has been written yet. With an interval of 60, a trigger 30
		// s after the last dump returns without writing.
		if (lastDump != 0 && now - lastDump < ConfActiveTxDump.active_tx_dump_interval * 1000L)
			return;
		// Set before the file is written, so a failed write still starts a new interval.
		lastDump = now;
		File dir = new File(Configure.agentHome(), "dump");
		dir.mkdirs();
		File file = new File(dir, "active_tx_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time)) + ".txt");
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			out.println("reason: " + reason);
			out.println("counter: " + lastPack);
			Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				out.println();
				out.println("txid=" + ctx.txid + " service=" + ctx.service_name + " elapsed=" + ctx.getElapsedTime() + "ms thread="
						+ ctx.thread.getName());
				// The stack is read while the thread keeps running, so it shows where the thread
				// is now, not where it was when the dump was triggered.
				for (StackTraceElement e : ctx.thread.getStackTrace())
					out.println("\tat " + e);
			}
			Logger.println("ActiveTxDump", "active transactions dumped to " + file.getAbsolutePath());
		} catch (Exception e) {
			Logger.println("ActiveTxDump", e);
		} finally {
			if (out != null)
				out.close();
		}
	}
}
