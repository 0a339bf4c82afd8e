package valvadex.xtra.jakarta.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.service.TxRecord;

public class HttpBodyCaptureTest {
	@Test
	public void keepsUpToTheBoundAndWrapsOnlyOnceInsideATransaction() throws Exception {
		boolean on = ConfInstrumentation.instrumentation_httpbody_enabled;
		int max = ConfInstrumentation.instrumentation_httpbody_max_size;
		ConfInstrumentation.instrumentation_httpbody_enabled = true;
		ConfInstrumentation.instrumentation_httpbody_max_size = 3;
		TraceContext ctx = new TraceContext("/echo");
		try {
			StringWriter sent = new StringWriter();
			// No transaction is active yet, so nothing is wrapped.
			assertNull(HttpBodyCapture.wrapWriter(null, new PrintWriter(sent)));

			TraceContextManager.start(ctx);
			BufferedReader r = (BufferedReader) HttpBodyCapture.wrapReader(null, new BufferedReader(new StringReader("h\u00e9llo\nworld")));
			PrintWriter w = (PrintWriter) HttpBodyCapture.wrapWriter(null, new PrintWriter(sent));
			assertEquals("h\u00e9llo", r.readLine());
			w.printf("%s!", r.readLine());
			w.flush();
			assertEquals("world!", sent.toString());
			// Wrapping an already wrapped reader or writer again gives null, so a body is captured
			// only once.
			assertNull(HttpBodyCapture.wrapReader(null, r));
			assertNull(HttpBodyCapture.wrapWriter(null, w));

			ConfInstrumentation.instrumentation_httpbody_enabled = false;
			// With capture switched off, even a new reader inside the transaction is not wrapped.
			assertNull(HttpBodyCapture.wrapReader(null, new BufferedReader(new StringReader("x"))));

			TxRecord tx = TraceMain.endTx(ctx, null);
			assertEquals("h\u00e9", tx.req_body);
			assertEquals("wor", tx.resp_body);
		} finally {
			// After the endTx in the try this returns null; it only ends the context when the try
			// failed before that point.
			TraceMain.endTx(ctx, null);
			ConfInstrumentation.instrumentation_httpbody_enabled = on;
			ConfInstrumentation.instrumentation_httpbody_max_size = max;
		}
	}
}
