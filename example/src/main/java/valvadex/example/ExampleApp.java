/*
 * Starts an embedded Tomcat on a temporary base directory, fills a shared map with one pooled
 * DataSource per library over separate in-memory H2 databases, then maps six servlets that sleep,
 * fail, run async work, start virtual threads or hold pool connections. main calls pools() before
 * any servlet is added, so POOLS and jedis are set before the server accepts a request. Handlers
 * share num and answer to read optional long parameters and write plain-text replies, and work to
 * burn a fixed amount of CPU.
 */
package valvadex.example;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.dbcp2.BasicDataSource;

import com.alibaba.druid.pool.DruidDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import redis.clients.jedis.JedisPool;
import valvadex.agent.trace.CompletableFutureTrace;

/**
 * An embedded Tomcat application to run the agent in: a few servlets and the connection pools that
 * the agent finds by itself. The first argument is the port (8080).
 */
public class ExampleApp {
	/**
	 * Insertion order is kept, so every keySet listing reads dbcp2, tomcat-jdbc, hikari, c3p0,
	 * druid. It is filled once at startup, and handler threads only read it afterwards.
	 */
	static final Map<String, DataSource> POOLS = new LinkedHashMap<>();
	static JedisPool jedis;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		pools();
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.setBaseDir(Files.createTempDirectory("valvadex-example").toString());
		// Creates the default HTTP connector on the port set above; without this call Tomcat may
		// start without listening.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		add(ctx, "/api/*", new Api());
		add(ctx, "/sleep", new Sleep());
		add(ctx, "/fail", new Fail());
		add(ctx, "/async", new Async());
		add(ctx, "/vthreads", new VThreads());
		add(ctx, "/pools", new Pools());
		tomcat.start();
		System.out.println("valvadex example listening on " + port + ", pools " + POOLS.keySet() + " and jedis");
		// Blocks the main thread so the process keeps serving after start returns.
		tomcat.getServer().await();
	}

	/**
	 * The servlet name is the class's simple name, so a second instance of the same class would
	 * reuse that name.
	 */
	static void add(Context ctx, String path, HttpServlet servlet) {
		String name = servlet.getClass().getSimpleName();
		Tomcat.addServlet(ctx, name, servlet);
		ctx.addServletMappingDecoded(path, name);
	}

	static String url(String db) {
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes,
		// for example url("hikari") gives jdbc:h2:mem:hikari;DB_CLOSE_DELAY=-1.
		return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
	}

	// One pool of each library over its own in-memory H2 database; nothing is registered anywhere.
	static void pools() throws Exception {
		BasicDataSource dbcp = new BasicDataSource();
		dbcp.setUrl(url("dbcp2"));
		POOLS.put("dbcp2", dbcp);
		org.apache.tomcat.jdbc.pool.DataSource tomcatJdbc = new org.apache.tomcat.jdbc.pool.DataSource();
		tomcatJdbc.setDriverClassName("org.h2.Driver");
		tomcatJdbc.setUrl(url("tomcat"));
		tomcatJdbc.setName("tomcat-jdbc");
		tomcatJdbc.setInitialSize(1);
		POOLS.put("tomcat-jdbc", tomcatJdbc);
		HikariConfig hikari = new HikariConfig();
		hikari.setJdbcUrl(url("hikari"));
		hikari.setPoolName("hikari");
		hikari.setMaximumPoolSize(5);
		POOLS.put("hikari", new HikariDataSource(hikari));
		ComboPooledDataSource c3p0 = new ComboPooledDataSource();
		c3p0.setJdbcUrl(url("c3p0"));
		c3p0.setDataSourceName("c3p0");
		POOLS.put("c3p0", c3p0);
		DruidDataSource druid = new DruidDataSource();
		druid.setUrl(url("druid"));
		druid.setName("druid");
		POOLS.put("druid", druid);
		// The lazy pools (Tomcat JDBC, c3p0, Druid, DBCP) build their pool object on the first connection.
		for (DataSource ds : POOLS.values()) {
			// A pool that fails to connect throws out of main, so the server never starts.
			ds.getConnection().close();
		}
		// Holding a Jedis pool needs no Redis server: it connects only when a connection is borrowed.
		jedis = new JedisPool("localhost", 6379);
	}

	static long num(HttpServletRequest req, String name, long def) {
		String v = req.getParameter(name);
		// A missing parameter gives the default, for example no ms gives 1000 in Sleep; a
		// non-numeric value throws NumberFormatException.
		return v == null ? def : Long.parseLong(v);
	}

	static void answer(HttpServletResponse resp, String text) throws IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().println(text);
	}

	/**
	 * The result is fixed: 285714 full cycles of 0..6 add 5999994, and the last two values add 0
	 * and 1, so every call returns 5999995.
	 */
	static long work() {
		long sum = 0;
		for (int i = 0; i < 2_000_000; i++) {
			sum += i % 7;
		}
		return sum;
	}

	/** GET answers short; POST echoes the body (?read=reader, ?write=writer, else the streams). */
	static class Api extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			answer(resp, "ok " + req.getRequestURI());
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The query string is read by hand: getParameter would read a form body first.
			String q = String.valueOf(req.getQueryString());
			String body;
			if (q.contains("read=reader")) {
				StringWriter w = new StringWriter();
				// The reader decodes with the request's own character encoding, while the stream
				// branch always decodes UTF-8.
				req.getReader().transferTo(w);
				body = w.toString();
			} else {
				body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			}
			resp.setContentType("text/plain;charset=UTF-8");
			String out = "echo: " + body;
			if (q.contains("write=writer")) {
				// A response allows either its writer or its output stream, so each branch uses
				// only one.
				resp.getWriter().write(out);
			} else {
				resp.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	static class Sleep extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			long ms = num(req, "ms", 1000);
			try {
				// A negative ms makes sleep throw IllegalArgumentException; an interrupt restores
				// the flag and still answers.
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(resp, "slept " + ms + " ms");
		}
	}

	/** Status 500, or an exception with ?throw=1. */
	static class Fail extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Any value, even empty, throws; the exception is left to Tomcat's error handling.
			if (req.getParameter("throw") != null) {
				throw new IllegalStateException("failed on purpose");
			}
			resp.setStatus(500);
			answer(resp, "failed on purpose");
		}
	}

	static class Async extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			Supplier<String> task = () -> "sum " + work() + " on " + Thread.currentThread().getName();
			Supplier<String> traced;
			try {
				traced = CompletableFutureTrace.trace(task);
			} catch (NoClassDefFoundError e) {
				traced = task; // run without the agent
			}
			// Without an executor supplyAsync runs on the common fork-join pool; join blocks this
			// request thread until the sum is ready.
			answer(resp, CompletableFuture.supplyAsync(traced).join());
		}
	}

	/** Two virtual threads, found by reflection so that the application builds for Java 17. */
	static class VThreads extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String[] done = new String[2];
			try {
				// Where Thread has no such method, NoSuchMethodException falls to the catch below
				// and the reply names the Java version.
				Method start = Thread.class.getMethod("startVirtualThread", Runnable.class);
				Thread[] threads = new Thread[2];
				for (int i = 0; i < 2; i++) {
					final int n = i;
					threads[i] = (Thread) start.invoke(null, (Runnable) () -> {
						try {
							// Sleeps of 100 and 150 ms stagger the two threads; an interrupted
							// thread leaves its slot null, which prints as "null".
							Thread.sleep(100 + 50 * n);
						} catch (InterruptedException e) {
							return;
						}
						done[n] = Thread.currentThread() + " sum " + work();
					});
				}
				// Joining both threads makes their writes to done visible here before the reply is
				// built.
				for (Thread t : threads) {
					t.join();
				}
			} catch (ReflectiveOperationException | InterruptedException e) {
				answer(resp, "virtual threads are not available on Java " + System.getProperty("java.version"));
				return;
			}
			answer(resp, done[0] + "\n" + done[1]);
		}
	}

	/** Names the pools; ?n=2&pool=hikari&ms=12000 holds two connections of that pool for 12 s. */
	static class Pools extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String name = req.getParameter("pool") == null ? "dbcp2" : req.getParameter("pool");
			long n = num(req, "n", 0);
			long ms = num(req, "ms", 12000);
			DataSource ds = POOLS.get(name);
			if (ds == null) {
				resp.setStatus(404);
				answer(resp, "no pool " + name + ", pools " + POOLS.keySet());
				return;
			}
			List<Connection> held = new ArrayList<>();
			try {
				// Asking more than a pool gives, such as six from hikari with its maximum of 5,
				// blocks until the pool gives up, and the exception becomes a 500 reply.
				for (int i = 0; i < n; i++) {
					held.add(ds.getConnection());
				}
				if (n > 0) {
					Thread.sleep(ms);
				}
			} catch (Exception e) {
				resp.setStatus(500);
				answer(resp, e.toString());
				return;
			} finally {
				// Runs on every path, so connections taken before a failure are returned too;
				// close errors are ignored so one cannot stop the rest.
				for (Connection c : held) {
					try {
						c.close();
					} catch (Exception e) {
					}
				}
			}
			answer(resp, "pools " + POOLS.keySet() + " and jedis (" + jedis.getNumActive() + " active)"
					+ (n > 0 ? "; held " + n + " of " + name + " for " + ms + " ms" : ""));
		}
	}
}
