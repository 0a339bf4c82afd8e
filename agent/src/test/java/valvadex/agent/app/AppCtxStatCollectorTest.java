/*
 * Runs HTTP transactions through HttpTrace with plain request and response objects, then checks
 * what AppCtxStatCollector counts per application context, when it sends and clears those counts,
 * and how each configured context parser maps URLs to context names. Configuration changes are
 * made by rewriting the agent's file, reloading and running the observers. The file is removed at
 * the end, so the default mapping must come back.
 */
package valvadex.agent.app;

import static org.junit.Assert.*;

import java.io.FileWriter;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.instrumentation.http.HttpTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;

public class AppCtxStatCollectorTest {
	public static class Req {
		/**
		 * Carries the URI and the traceparent header that HttpTrace.start reads.
		 */
		String uri, traceparent;

		public String getRequestURI() {
			return uri;
		}

		public String getHeader(String name) {
			return "traceparent".equals(name) ? traceparent : null;
		}
	}

	public static class Resp {
		int status;

		public int getStatus() {
			return status;
		}
	}

	static TxRecord request(String uri, int status, String traceparent) {
		Req req = new Req();
		req.uri = uri;
		req.traceparent = traceparent;
		Resp resp = new Resp();
		resp.status = status;
		Object ctx = HttpTrace.start(req, resp);
		// A start while a transaction is already running on the thread returns null, so only the
		// outer call records.
		assertNull("nested service starts none", HttpTrace.start(req, resp));
		return HttpTrace.end(ctx, resp, null);
	}

	@Test
	public void httpTransactionsGoToAppContextStat() {
		AppCtxStatCollector col = AppCtxStatCollector.getInstance();
		// The singleton is shared with other tests, so earlier counts are cleared first.
		col.appCtxTable.clear();
		request("/api/order/list", 200, null);
		TxRecord tx = request("/api/order/list", 200, "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
		// The last 16 hex digits of the traceparent's trace id become mtid, and its parent id
		// becomes mcaller_stepId.
		assertEquals(0x8448eb211c80319cL, tx.mtid);
		assertEquals(0xb7ad6b7169203331L, tx.mcaller_stepId);
		tx = request("/api/user/1", 500, null);
		assertEquals("/api/user/1", tx.service);
		assertEquals(500, tx.error);

		// With the default depth of 1, all three URLs fall under "/api": three calls, the 500
		// counted as an error, and the two 200s as satisfied.
		AppCtxStatCollector.Perf pf = col.appCtxTable.get("/api");
		assertEquals(3, pf.cnt);
		assertEquals(1, pf.err);
		assertEquals(2, pf.satisfied);
		// Moving the last send 5 s back makes process send the counts and empty the table.
		col.lasttime -= 5000;
		col.process();
		assertEquals(0, col.appCtxTable.size());
	}

	@Test
	public void processWithinOneSecondKeepsCounters() {
		// A fresh collector, so nothing from the singleton's traffic is in its table.
		AppCtxStatCollector col = new AppCtxStatCollector();
		col.endTx("/api", new TxRecord());
		// Less than a second has passed since the collector was made, so process leaves the count
		// in place.
		col.process();
		assertEquals(1, col.appCtxTable.get("/api").cnt);
		col.lasttime -= 2000;
		col.process();
		assertEquals(0, col.appCtxTable.size());
	}

	static String path(String url) {
		return AppCtxStatCollector.getContextPath(HashUtil.hash(url), url, null);
	}

	static void configure(String text) throws Exception {
		FileWriter w = new FileWriter(Configure.getInstance().getConfFile());
		w.write(text);
		w.close();
		Configure.getInstance().reload();
		// Runs the observers directly, so the parsers take the new settings without waiting for
		// the file watcher.
		ConfObserver.run();
	}

	@Test
	public void parsersFollowTheConfiguration() throws Exception {
		AppCtxStatCollector.getInstance();
		try {
			assertEquals("/api", path("/api/order/list"));
			// At depth 1, a URL with no segment below its first has no context.
			assertNull(path("/api"));
			// "Orders@/api/order" names a path, "/api/user" is named by its own path, and "@/x"
			// has an empty name.
			configure("app_context_path_depth=2\napp_context_path_set=Orders@/api/order, /api/user, @/x");
			assertEquals("Orders", path("/api/order/list"));
			assertEquals("/api/user", path("/api/user/"));
			// Once a path set is configured, URLs outside it get no context.
			assertNull(path("/api/item/1"));
			// The empty name of "@/x" shows up as null.
			assertArrayEquals(new String[] { "Orders", "/api/user", null }, new PathDefault().contextNames());

			configure("app_context_parser=prefix\napp_context_path_set=Api@/api, Order@/api/order");
			// "/api/order/list" falls under both listed prefixes and gets Api.
			assertEquals("Api", path("/api/order/list"));
			assertNull(path("/web/index"));
			PathPrefix prefix = new PathPrefix();
			prefix.update();
			assertArrayEquals(new String[] { "Api", "Order" }, prefix.contextNames());

			configure("app_context_parser=match\napp_context_path_set=List@/api/order/list");
			assertEquals("List", path("/api/order/list"));
			// The match parser takes only the exact path, so a longer URL gets nothing.
			assertNull(path("/api/order/list/2"));
		} finally {
			Configure.getInstance().getConfFile().delete();
			Configure.getInstance().reload();
			ConfObserver.run();
		}
		// With the file gone, depth 1 and no path set apply again.
		assertEquals("/api", path("/api/order/list"));
	}
}
