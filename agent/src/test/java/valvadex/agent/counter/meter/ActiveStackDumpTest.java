/*
 * Starts a transaction on the test thread, takes one active-stack sample, and checks that the
 * profile's first step is an active-stack step with a call stack and that the context counts one
 * sample.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.trace.ProfileNormalCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.Step;

public class ActiveStackDumpTest {
	@Test
	public void sampleIsMarkedInTheProfile() {
		TraceContext ctx = new TraceContext("/sleep");
		TraceContextManager.start(ctx);
		try {
			new ActiveStackDump().process();
			Step[] steps = ((ProfileNormalCollector) ctx.profile).getSteps();
			assertEquals(1, ctx.profileActive);
			assertTrue(((ActiveStackStep) steps[0]).hasCallstack);
		} finally {
			// Ends the transaction even when an assert fails, so it does not stay running on this
			// thread.
			TraceMain.endTx(ctx, null);
		}
	}
}
