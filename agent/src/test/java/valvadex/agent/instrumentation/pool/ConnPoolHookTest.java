/*
 * Checks that ConnPoolHook registers a pool object in ConPool when its constructor runs. The bytes
 * of FakeDataSource are transformed as if they were the DBCP 2 BasicDataSource class. An object
 * built through the int constructor, which chains to the no-argument one, must appear exactly once
 * under BasicDataSourcePool.
 */
package valvadex.agent.instrumentation.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

import org.junit.Test;

import valvadex.agent.asm.AgentTransformer;
import valvadex.agent.trace.ConPool;

public class ConnPoolHookTest {
	public static class FakeDataSource {
		public FakeDataSource() {
		}

		public FakeDataSource(int size) {
			this();
		}
	}

	static class Loader extends ClassLoader {
		Loader(ClassLoader parent) {
			super(parent);
		}

		Class<?> define(byte[] b) {
			return defineClass(null, b, 0, b.length);
		}
	}

	@Test
	public void constructorOfAPoolClassRegistersTheObjectOnce() throws Exception {
		// Reads the nested class's own class file from the classpath, byte by byte.
		InputStream in = FakeDataSource.class.getResourceAsStream("ConnPoolHookTest$FakeDataSource.class");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;)
			bytes.write(c);
		ConnPoolHook hook = new ConnPoolHook();
		AgentTransformer.hooks.add(hook);
		byte[] out;
		try {
			// the bytes of a small class, handed over as the DBCP 2 pool class
			out = new AgentTransformer().transform(getClass().getClassLoader(), "org/apache/commons/dbcp2/BasicDataSource", null,
					null, bytes.toByteArray());
		} finally {
			AgentTransformer.hooks.remove(hook);
		}
		assertNotNull(out);
		// A null name makes defineClass use the name inside the bytes, so the class loads under
		// its own name.
		Class<?> c = new Loader(getClass().getClassLoader()).define(out);
		// this constructor calls the other one: both end in ConPool.add
		Object pool = c.getConstructor(int.class).newInstance(3);
		int found = 0;
		// ConPool hands back weak references; each is compared by identity with the new object.
		for (Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum("BasicDataSourcePool"); en.hasMoreElements();) {
			if (en.nextElement().get() == pool)
				found++;
		}
		// Two constructors ran, yet only one registration is expected.
		assertEquals(1, found);
	}
}
