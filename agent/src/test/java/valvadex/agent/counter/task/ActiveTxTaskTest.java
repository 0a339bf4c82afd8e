/*
 * Starts one transaction on the test thread. It then checks that ActiveTxTask counts it into the
 * counter pack and that ActiveTxDumpTask, with dumping on and a threshold of 1, writes a dump file
 * that gives the reason, the service and the thread's stack.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.pack.CounterPack1;

public class ActiveTxTaskTest {
	@Test
	public void runningTransactionsAreCountedAndDumped() throws Exception {
		TraceContext ctx = new TraceContext("/api/slow");
		TraceContextManager.start(ctx);
		CounterPack1 p = new CounterPack1();
		// Rounded down to a 5-second boundary, so 12:00:07.3 becomes 12:00:05, and the expected
		// file name is built from that rounded time.
		p.time = System.currentTimeMillis() / 5000 * 5000;
		File file = new File(Configure.agentHome(), "dump/active_tx_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(p.time)) + ".txt");
		ConfActiveTxDump.active_tx_dump_enabled = true;
		// With a threshold of 1, the single running transaction is enough to trigger a dump.
		ConfActiveTxDump.active_tx_dump_count = 1;
		try {
			new ActiveTxTask().process(p);
			assertEquals(1, p.active_tx_count);
			new ActiveTxDumpTask().process(p);
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(text.startsWith("reason: active 1 >= 1"));
			assertTrue(text.contains("service=/api/slow"));
			// The dump carries the running thread's stack, which includes this test method.
			assertTrue(text.contains("ActiveTxTaskTest.runningTransactionsAreCountedAndDumped"));
		} finally {
			// The switches are static, so they are put back to off and 100 for the tests that
			// follow.
			ConfActiveTxDump.active_tx_dump_enabled = false;
			ConfActiveTxDump.active_tx_dump_count = 100;
			TraceMain.endTx(ctx, null);
			file.delete();
			// File.delete removes a directory only when it is empty, so the dump directory stays
			// if it holds other files.
			file.getParentFile().delete();
		}
	}
}
