/*
 * Checks that rewriting the agent's configuration file is picked up by the running agent with no
 * explicit call. The new values must reach the static conf fields and Configure's own fields, and
 * registered observers must run. Afterwards the file is deleted and reloaded, and the keys it held
 * must return to their defaults.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfMTrace;
import valvadex.lang.conf.ConfObserver;

public class ConfigureTest {

	@Test
	public void changedFileReachesConfFieldsAndObservers() throws Exception {
		Configure conf = Configure.getInstance();
		File file = conf.getConfFile();
		// Counted down by the observer, so the await below returns as soon as a reload has run.
		final CountDownLatch reloaded = new CountDownLatch(1);
		ConfObserver.add("ConfigureTest", new Runnable() {
			public void run() {
				reloaded.countDown();
			}
		});
		try {
			FileWriter w = new FileWriter(file);
			// The text exercises spaces around '=', a trailing comma and a server_port that is not
			// a number.
			w.write("active_stack_count=7\nmtrace_rate = 30\napp_context_path_set=/a, b@/b ,\nserver_port=oops\n");
			w.close();
			// the running agent notices the change by itself
			assertTrue(reloaded.await(10, TimeUnit.SECONDS));
			assertEquals(7, ConfActiveStack.active_stack_count);
			assertEquals(30, ConfMTrace.mtrace_rate);
			assertTrue(ConfMTrace.mtrace_rate_configured);
			// Spaces around each entry and the empty entry after the trailing comma are dropped
			// from the set.
			assertEquals("[/a, b@/b]", conf.app_context_path_set.toString());
			// getValue returns the raw text " /a, b@/b ,", so its entries still need splitting and
			// trimming.
			assertEquals("b@/b", conf.getValue("app_context_path_set", "").split(",")[1].trim());
			// a value that does not parse leaves the field as it was
			assertEquals(6600, conf.server_port);
		} finally {
			file.delete();
			// Reloading with no file puts every key back to its default before the asserts after
			// finally.
			conf.reload();
			// Puts a no-op under the same name as the latch observer.
			ConfObserver.add("ConfigureTest", new Runnable() {
				public void run() {
				}
			});
		}
		// keys gone from the file fall back to their defaults
		assertEquals(100, ConfActiveStack.active_stack_count);
		assertFalse(ConfMTrace.mtrace_rate_configured);
		assertEquals(0, conf.app_context_path_set.size());
	}
}
