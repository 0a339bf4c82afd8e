/*
 * Checks that a request body read through an instrumented ServletRequest ends up in the
 * transaction. The nested Req is renamed to app/Req and declared to implement
 * jakarta.servlet.ServletRequest, then transformed with HttpBodyJakartaHook and loaded. Reading
 * its input stream while a transaction is active must yield the body unchanged and record it as
 * req_body when the transaction ends.
 */
package valvadex.agent.instrumentation.httpbody.jakarta;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import valvadex.agent.asm.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.service.TxRecord;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;

public class HttpBodyJakartaHookTest {
	/** becomes app/Req, a jakarta.servlet.ServletRequest, before the agent sees it */
	public static class Req {
		/**
		 * Public so the test can set the stream by reflection on the renamed class.
		 */
		public ServletInputStream in;

		public ServletInputStream getInputStream() {
			return in;
		}
	}

	/**
	 * Passing a null name to defineClass takes the name from the bytes, here app/Req. The test's
	 * loader is the parent, so the Jakarta types resolve from it.
	 */
	static class Loader extends ClassLoader {
		Loader() {
			super(HttpBodyJakartaHookTest.class.getClassLoader());
		}

		Class<?> define(byte[] b) {
			return defineClass(null, b, 0, b.length);
		}
	}

	@Test
	public void requestBodyReadThroughInstrumentedRequestIsInTheTransaction() throws Exception {
		ClassWriter w = new ClassWriter(0);
		// The remapper renames the class, and the visit override replaces its interface list with
		// ServletRequest only.
		new ClassReader(Req.class.getName()).accept(new ClassRemapper(w, new SimpleRemapper(IASM.API, Type.getInternalName(Req.class), "app/Req")) {
			public void visit(int v, int a, String n, String s, String sup, String[] i) {
				super.visit(v, a, n, s, sup, new String[] { "jakarta/servlet/ServletRequest" });
			}
		}, 0);
		// Body capture is switched on for the test and the old value is restored in finally.
		boolean on = ConfInstrumentation.instrumentation_httpbody_enabled;
		ConfInstrumentation.instrumentation_httpbody_enabled = true;
		HttpBodyJakartaHook hook = new HttpBodyJakartaHook();
		AgentTransformer.hooks.add(hook);
		try {
			byte[] b = new AgentTransformer().transform(getClass().getClassLoader(), "app/Req", null, null, w.toByteArray());
			Class<?> c = new Loader().define(b);
			Object req = c.getConstructor().newInstance();
			c.getField("in").set(req, stream("name=valvadex"));

			TraceContext ctx = new TraceContext("/post");
			// The context must be active before getInputStream is called, since the returned
			// stream is what records the bytes.
			TraceContextManager.start(ctx);
			InputStream in = (InputStream) c.getMethod("getInputStream").invoke(req);
			byte[] buf = new byte[64];
			int n = in.read(buf);
			assertEquals("name=valvadex", new String(buf, 0, n, "UTF-8"));
			// The wrapped stream must report end of data as -1, like the underlying one.
			assertEquals(-1, in.read());
			TxRecord tx = TraceMain.endTx(ctx, null);
			assertEquals("name=valvadex", tx.req_body);
			// Nothing was written to a response, so resp_body stays null.
			assertEquals(null, tx.resp_body);
		} finally {
			AgentTransformer.hooks.remove(hook);
			ConfInstrumentation.instrumentation_httpbody_enabled = on;
		}
	}

	/**
	 * A ServletInputStream over fixed bytes. isFinished turns true once no bytes remain, isReady
	 * is always true, and the read listener is ignored.
	 */
	static ServletInputStream stream(String s) {
		final ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes());
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
	}
}
