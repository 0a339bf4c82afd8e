/*
 * Drives the VirtualThreadAdvice callbacks by hand on a platform thread, as if it were a virtual
 * thread. captureContext, called while the parent transaction is active, lets the first switch to
 * virtual install a child context named VirtualThread. A switch to the carrier removes it from the
 * thread, and the next switch restores the same child. afterDone ends the child only once, and
 * capturing after the parent has ended stores nothing.
 */
package valvadex.agent.instrumentation.virtualthread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;

public class VirtualThreadAdviceTest {
	@Test
	public void threadRunsAsChildTransaction() throws Exception {
		TraceContext parent = new TraceContext("/order");
		TraceContextManager.start(parent);
		final TraceContext[] seen = new TraceContext[3];
		Thread t = new Thread(new Runnable() {
			public void run() {
				VirtualThreadAdvice.onSwitchToVirtual();
				seen[0] = TraceContextManager.getLocalContext();
				VirtualThreadAdvice.onSwitchToCarrier();
				seen[1] = TraceContextManager.peekLocalContext();
				VirtualThreadAdvice.onSwitchToVirtual();
				seen[2] = TraceContextManager.getLocalContext();
			}
		});
		// Must run on the creating thread before start, while the parent context is still the
		// local one.
		VirtualThreadAdvice.captureContext(t);
		t.start();
		t.join();

		TraceContext child = seen[0];
		assertNotNull(child);
		assertEquals("VirtualThread", child.service_name);
		assertEquals(parent.txid, child.parent_txid);
		assertNull(seen[1]);
		assertSame(child, seen[2]);
		assertSame(child, TraceContextManager.getContext(child.txid));

		// Clears the ended count so the next reading counts only what afterDone ends.
		TraceMain.takeEndedCount();
		VirtualThreadAdvice.afterDone(t);
		// The second afterDone must change nothing: the count stays at one.
		VirtualThreadAdvice.afterDone(t);
		assertEquals(1, TraceMain.takeEndedCount());
		assertTrue(child.closed);
		assertNull(TraceContextManager.getContext(child.txid));
		assertNull(VirtualThreadContextStore.get(t.getId()));

		TraceMain.endTx(parent, null);
		Thread outside = new Thread();
		VirtualThreadAdvice.captureContext(outside);
		assertNull(VirtualThreadContextStore.get(outside.getId()));
	}
}
