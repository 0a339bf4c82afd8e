/*
 * Runs the Jakarta HttpServlet class through the agent's transformer with HttpServletHook, then
 * loads the result in a child class loader and calls its service method. The request and response
 * are proxies. A transaction must be open while service runs and closed with the thread's context
 * cleared afterwards. This holds both when service returns and when the request throws, in which
 * case the same exception comes out and the context is marked as an error.
 */
package valvadex.agent.instrumentation.http;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import valvadex.agent.asm.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpServletHookTest {
	static final String NAME = "jakarta.servlet.http.HttpServlet";

	/**
	 * Reads the class bytes into a fixed 200000-byte buffer, so the class file must fit in that
	 * size.
	 */
	static Class<?> instrumentedServlet() throws Exception {
		ClassLoader parent = HttpServletHookTest.class.getClassLoader();
		InputStream in = parent.getResourceAsStream(NAME.replace('.', '/') + ".class");
		byte[] bytes = new byte[200000];
		int n = 0;
		for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0;)
			n += r;
		in.close();
		HttpServletHook hook = new HttpServletHook();
		// The hook is registered only for this one transform and removed in finally, so other
		// tests' transforms do not see it.
		AgentTransformer.hooks.add(hook);
		byte[] out;
		try {
			out = new AgentTransformer().transform(parent, NAME.replace('.', '/'), null, null, java.util.Arrays.copyOf(bytes, n));
		} finally {
			AgentTransformer.hooks.remove(hook);
		}
		// made concrete, so that it can be created here
		ClassWriter cw = new ClassWriter(0);
		// HttpServlet is abstract; clearing ACC_ABSTRACT lets newInstance create it.
		new ClassReader(out).accept(new ClassVisitor(IASM.API, cw) {
			public void visit(int v, int access, String name, String sig, String sup, String[] itf) {
				super.visit(v, access & ~Opcodes.ACC_ABSTRACT, name, sig, sup, itf);
			}
		}, 0);
		final byte[] servlet = cw.toByteArray();
		// Defines only the servlet class itself from the new bytes and delegates every other name
		// to the parent. The request and response interfaces must be the same types the test's
		// proxies implement.
		return new ClassLoader(parent) {
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!NAME.equals(name))
					return super.loadClass(name, resolve);
				// Reuses a class already defined here, because defining the same name twice in one
				// loader throws LinkageError.
				Class<?> c = findLoadedClass(name);
				return c != null ? c : defineClass(name, servlet, 0, servlet.length);
			}
		}.loadClass(NAME);
	}

	@Test
	public void serviceRunsAsTransaction() throws Exception {
		Class<?> c = instrumentedServlet();
		Object servlet = c.newInstance();
		// service(HttpServletRequest, HttpServletResponse) is protected, hence setAccessible.
		Method service = c.getDeclaredMethod("service", HttpServletRequest.class, HttpServletResponse.class);
		service.setAccessible(true);
		final TraceContext[] seen = new TraceContext[1];
		final int[] status = new int[1];
		final RuntimeException boom = new IllegalStateException("boom");
		// getMethod is called from inside service, so the context it records is the one the hook
		// opened. A negative status makes it throw instead.
		Object req = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod":
				seen[0] = TraceContextManager.getLocalContext();
				if (status[0] < 0)
					throw boom;
				return "GET";
			case "getRequestURI":
				return "/api/order/list";
			case "getProtocol":
				return "HTTP/1.1";
			}
			return null;
		});
		// sendError stores its code so that getStatus reports it back.
		Object resp = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
			if (m.getName().equals("sendError"))
				status[0] = (Integer) a[0];
			return m.getName().equals("getStatus") ? status[0] : null;
		});

		// With GET on HTTP/1.1 the servlet's default doGet sends 405, which must end up as the
		// transaction's status.
		service.invoke(servlet, req, resp);
		assertEquals("/api/order/list", seen[0].service_name);
		assertTrue(seen[0].closed);
		assertEquals(405, seen[0].status);
		assertNull(TraceContextManager.getLocalContext());

		// Makes the request's getMethod throw, which simulates a failing request.
		status[0] = -1;
		try {
			service.invoke(servlet, req, resp);
			fail();
		} catch (InvocationTargetException e) {
			// Reflection wraps the exception, and its cause must be the very object thrown, not a
			// replacement.
			assertSame(boom, e.getCause());
		}
		assertTrue(seen[0].closed);
		assertTrue(seen[0].error != 0);
		assertNull(TraceContextManager.getLocalContext());
	}
}
