/*
 * Checks several tracing rules in turn. A Supplier wrapped by CompletableFutureTrace runs as a
 * child transaction on the pool thread. Apdex scores come from apdex_time, and endTx marks errors
 * only for exceptions and ends a context once. The mtrace rate follows the configured flag, and a
 * traceparent caller is applied only for the context's own trace. ProfileNormalCollector keeps
 * steps within its limits.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.Step;

public class TraceRulesTest {
	@Test
	public void completableFutureTaskEndsAsChild() throws Exception {
		TraceContext ctx = new TraceContext("/async");
		TraceContextManager.start(ctx);
		final TraceContext[] seen = new TraceContext[1];
		try {
			// Wrapped while ctx is active, so the child it starts on the pool thread takes ctx as
			// parent.
			Supplier<String> task = CompletableFutureTrace.trace((Supplier<String>) () -> {
				seen[0] = TraceContextManager.getLocalContext();
				return "done";
			});
			assertEquals("done", CompletableFuture.supplyAsync(task).get());
			assertEquals(ctx.txid, seen[0].parent_txid);
			assertTrue(seen[0].closed);
			assertNull(TraceContextManager.getContext(seen[0].txid));
			// The caller's thread keeps its own context after the child ends elsewhere.
			assertSame(ctx, TraceContextManager.getLocalContext());
		} finally {
			TraceMain.endTx(ctx, null);
		}
	}

	@Test
	public void apdexAndError() {
		int saved = ConfTrace.apdex_time;
		ConfTrace.apdex_time = 100;
		try {
			// With apdex_time 100: up to 100 ms scores 2, up to 400 ms scores 1, and 401 scores 0.
			assertEquals(2, TraceMain.apdex(100));
			assertEquals(1, TraceMain.apdex(400));
			assertEquals(0, TraceMain.apdex(401));
		} finally {
			ConfTrace.apdex_time = saved;
		}
		TraceContext ctx = new TraceContext("/x");
		// A 404 status with no exception does not count as an error.
		ctx.status = 404;
		assertEquals(0, TraceMain.endTx(ctx, null).error);
		ctx = new TraceContext("/x");
		assertTrue(TraceMain.endTx(ctx, new IllegalStateException()).error != 0);
		// A context already ended yields null from a second endTx.
		assertNull("ends once", TraceMain.endTx(ctx, null));
	}

	@Test
	public void mtraceRateAndTraceparent() {
		int rate = ConfMTrace.mtrace_rate;
		try {
			// Not marked as configured, a rate of 10 with 1000 gives a real rate of 5; once marked
			// configured, it stays 10.
			ConfMTrace.mtrace_rate = 10;
			MTraceHelper.updateMtraceAutoRate(1000);
			assertEquals(5, MTraceHelper.mtrace_real_rate);
			ConfMTrace.mtrace_rate_configured = true;
			MTraceHelper.updateMtraceAutoRate(1000);
			assertEquals(10, MTraceHelper.mtrace_real_rate);
			// A real rate of 0 makes createId return 0.
			MTraceHelper.mtrace_real_rate = 0;
			assertEquals(0, MTraceHelper.createId("Mozilla"));
		} finally {
			ConfMTrace.mtrace_rate = rate;
			ConfMTrace.mtrace_rate_configured = false;
			// The settings are restored and the auto rate recomputed with 0, so later tests start
			// from the default rate.
			MTraceHelper.updateMtraceAutoRate(0);
		}

		TraceContext ctx = new TraceContext("/x");
		ctx.mtid = 5;
		ctx.mcaller_txid = 9;
		// The trace id 5 matches ctx.mtid, so step 7 becomes the caller step and mcaller_txid is
		// cleared.
		MTraceHelper.applyTraceparentCaller(ctx, 7, 5);
		assertEquals(7, ctx.mcaller_stepId);
		assertEquals(0, ctx.mcaller_txid);
		ConfMTrace.mtrace_caller_detect_traceparent_enabled = true;
		try {
			// Trace id 6 differs from ctx.mtid 5, so the caller step stays 7.
			MTraceHelper.applyTraceparentCaller(ctx, 8, 6);
			assertEquals("another trace's caller is ignored", 7, ctx.mcaller_stepId);
		} finally {
			ConfMTrace.mtrace_caller_detect_traceparent_enabled = false;
		}
	}

	static Step step(int elapsed) {
		Step s = new ActiveStackStep(0);
		s.elapsed = elapsed;
		return s;
	}

	@Test
	public void profileKeepsNormalStepsThenHeavyOnes() {
		// The limits are set only while the collector is built, so it keeps max 5, normal 2 and
		// heavy 3 after the settings are restored.
		int max = ConfTrace.trace_step_max_count, normal = ConfTrace.trace_step_normal_count, heavy = ConfTrace.trace_step_heavy_count;
		ConfTrace.trace_step_max_count = 5;
		ConfTrace.trace_step_normal_count = 2;
		ConfTrace.trace_step_heavy_count = 3;
		ProfileNormalCollector p = new ProfileNormalCollector();
		ConfTrace.trace_step_max_count = max;
		ConfTrace.trace_step_normal_count = normal;
		ConfTrace.trace_step_heavy_count = heavy;

		Step outer = step(0), inner = step(0);
		p.push(outer);
		p.push(inner);
		// The inner step's parent is index 0, the outer step.
		assertEquals(0, inner.parent);
		p.pop(inner);
		// Once the two normal slots are used, each step is pushed marked as drop. After popping,
		// only slow (500 ms) is in the steps and light (10 ms) is not.
		Step light = step(10), slow = step(500), slow2 = step(500);
		for (Step s : new Step[] { light, slow, slow2 }) {
			p.push(s);
			assertTrue(s.drop);
			p.pop(s);
		}
		p.pop(outer);
		assertArrayEquals(new Step[] { outer, inner, slow }, p.getSteps());
		assertEquals(0, slow.parent);
		p.addTail(light);
		p.addTail(slow2);
		p.addTail(step(0));
		// Three tails are added to three steps, but the length stops at the maximum of 5.
		assertEquals(5, p.length());
	}
}
