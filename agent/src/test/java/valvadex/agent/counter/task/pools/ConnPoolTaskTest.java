/*
 * Checks that pool objects registered in ConPool under a collector's class name are read into
 * active and idle counts, each keyed by the hash of a pool name. The nested stub classes implement
 * no interface, only getters shaped like those of different pool libraries, and every expected
 * number comes straight from one of those getters. ConnPoolTask fills the maps of a CounterPack1
 * and also sends a javax_dbcon_pool line; the single collectors fill plain IntIntMaps. Tests that
 * change static ConfPool settings put the old values back in finally, so later tests see the
 * defaults.
 */
package valvadex.agent.counter.task.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.PackLines;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class ConnPoolTaskTest {
	public static class Dbcp {
		public int getNumActive() { return 2; }
		public int getNumIdle() { return 1; }
		/**
		 * The expected key is jdbc:test:job, so everything from the question mark on is not part
		 * of the pool's name.
		 */
		public String getUrl() { return "jdbc:test:job?user=x"; }
		public int getMaxTotal() { return 8; }
		public boolean isClosed() { return false; }
	}

	public static class Tomcat {
		public String getName() { return "tomcat-job"; }
		public int getActive() { return 3; }
		public int getIdle() { return 4; }
	}

	public static class Druid {
		public String getName() { return "druid-job"; }
		public int getActiveCount() { return 1; }
		public int getPoolingCount() { return 1; }
	}

	/**
	 * Has no URL getter, so its counts are keyed by the collector's own class name.
	 */
	public static class NoUrlDbcp {
		public int getNumActive() { return 5; }
		public int getNumIdle() { return 0; }
	}

	/**
	 * Offers getURL in capitals and no getName, so that URL becomes the key.
	 */
	public static class WebLogic {
		public String getURL() { return "jdbc:weblogic:test"; }
		public int getNumUnavailable() { return 7; }
		public int getNumAvailable() { return 1; }
	}

	/**
	 * The field is public and mutable so the test can set total to 0. With total 5 and busy 2,
	 * idle comes out as 5 - 2 = 3; with total 0 the idle getter is used instead.
	 */
	public static class Custom {
		public int total = 5;
		public int getBusy() { return 2; }
		public int getTotal() { return total; }
		public int getFree() { return 9; }
	}

	/**
	 * Offers only the active and available counts, so these are the fallback for JBoss in-use and
	 * idle counts.
	 */
	public static class JBossStatistics {
		public int getActiveCount() { return 4; }
		public int getAvailableCount() { return 6; }
	}

	public static class JBossDataSource {
		public Object getStatistics() { return new JBossStatistics(); }
		public String getJndiName() { return "java:/TestDS"; }
	}

	/**
	 * Offers no idle or available count at all, so only the active count can be read.
	 */
	public static class JBossInUseStatistics {
		public int getInUseCount() { return 3; }
	}

	public static class JBossInUseDataSource {
		public Object getStatistics() { return new JBossInUseStatistics(); }
		public String getJndiName() { return "java:/InUseDS"; }
	}

	// held here: ConPool keeps pools weakly
	private final Object[] pools = { new Dbcp(), new Tomcat(), new NoUrlDbcp(), new WebLogic(), new Custom(), new JBossDataSource(), new Druid(),
			new JBossInUseDataSource() };

	/**
	 * ConnPoolTask fills the CounterPack1 maps and sends a javax_dbcon_pool line naming each pool
	 * and its collector.
	 */
	@Test
	public void registeredPoolsReachTheCounterPackAndJavaxDbconPool() throws Exception {
		// The detail flag is saved here and restored in finally, so other tests keep its old
		// value.
		boolean detail = ConfPool.pool_detail_enabled;
		ConfPool.pool_detail_enabled = true;
		// The collector socket must exist before process runs, so the sender is pointed at it and
		// the pool line is caught.
		PackLines lines = new PackLines();
		try {
			ConPool.add(BasicDataSourcePool.className, pools[0]);
			ConPool.add(TomcatConnPool.className, pools[1]);
			ConPool.add(DruidConnPool.className, pools[6]);
			CounterPack1 p = new CounterPack1();
			new ConnPoolTask().process(p);
			// Lookups use the hashed name: Dbcp gives 2 active and 1 idle under jdbc:test:job.
			assertEquals(2, p.db_num_active.get(HashUtil.hash("jdbc:test:job")));
			assertEquals(1, p.db_num_idle.get(HashUtil.hash("jdbc:test:job")));
			assertEquals(3, p.db_num_active.get(HashUtil.hash("tomcat-job")));
			assertEquals(4, p.db_num_idle.get(HashUtil.hash("tomcat-job")));
			// Druid's pooling count is its idle connections
			assertEquals(1, p.db_num_idle.get(HashUtil.hash("druid-job")));
			// lineWith blocks until a line containing the category arrives, up to the socket's
			// read timeout.
			String javax = lines.lineWith("\"category\":\"javax_dbcon_pool\"");
			assertTrue(javax, javax.contains("\"jdbc:test:job\"") && javax.contains("\"tomcat-job\""));
			// Besides the pool names, the line carries each collector's name exactly as the
			// collector writes it.
			assertTrue(javax, javax.contains("\"BasicDataSourcePool\"") && javax.contains("\"TomcatConnnPool\""));
		} finally {
			lines.close();
			ConfPool.pool_detail_enabled = detail;
		}
	}

	/**
	 * Calls two collectors directly, with no counter pack, to see which name each falls back to
	 * when the pool offers no name of its own.
	 */
	@Test
	public void namesFallBackWhenThePoolGivesNone() {
		ConPool.add(BasicDataSourcePool.className, pools[2]);
		ConPool.add(WebLogicConnPool.classNameId, pools[3]);
		IntIntMap act = new IntIntMap(), idle = new IntIntMap();
		new BasicDataSourcePool().process(act, idle);
		new WebLogicConnPool().process(act, idle);
		// no url: the collector's id
		assertEquals(5, act.get(HashUtil.hash(BasicDataSourcePool.className)));
		// no getName: getURL
		assertEquals(7, act.get(HashUtil.hash("jdbc:weblogic:test")));
		assertEquals(1, idle.get(HashUtil.hash("jdbc:weblogic:test")));
	}

	/**
	 * Idle is total minus active when the configured total method gives a positive value, and the
	 * idle method's value otherwise.
	 */
	@Test
	public void userDefinedPoolTakesIdleFromTotalBeforeIdleMethod() {
		// All four custom pool settings are saved and restored in finally, because the test points
		// them at the Custom stub's getters.
		String id = ConfPool.custom_pool_id, act = ConfPool.custom_pool_method_active, total = ConfPool.custom_pool_method_total,
				idle = ConfPool.custom_pool_method_idle;
		ConfPool.custom_pool_id = "TestCustomPool";
		ConfPool.custom_pool_method_active = "getBusy";
		ConfPool.custom_pool_method_total = "getTotal";
		ConfPool.custom_pool_method_idle = "getFree";
		try {
			Custom pool = (Custom) pools[4];
			ConPool.add("TestCustomPool", pool);
			int hash = HashUtil.hash("TestCustomPool");
			IntIntMap a = new IntIntMap(), i = new IntIntMap();
			UserDefinedDbPool.process("TestCustomPool", a, i);
			assertEquals(2, a.get(hash));
			assertEquals(3, i.get(hash));
			// With total 0 the subtraction is skipped and idle is getFree's 9.
			pool.total = 0;
			i = new IntIntMap();
			UserDefinedDbPool.process("TestCustomPool", new IntIntMap(), i);
			assertEquals(9, i.get(hash));
			// another id and no plug-in: nothing is counted
			ConPool.add("TestPluginPool", pool);
			a = new IntIntMap();
			UserDefinedDbPool.process("TestPluginPool", a, new IntIntMap());
			assertEquals(0, a.size());
		} finally {
			ConfPool.custom_pool_id = id;
			ConfPool.custom_pool_method_active = act;
			ConfPool.custom_pool_method_total = total;
			ConfPool.custom_pool_method_idle = idle;
		}
	}

	/**
	 * JBoss counts come from the object that getStatistics returns, and the name is the JNDI name.
	 */
	@Test
	public void jbossFallsBackToActiveAndAvailableCount() {
		ConPool.add(JBossDataSourcePool.className, pools[5]);
		IntIntMap act = new IntIntMap(), idle = new IntIntMap();
		new JBossDataSourcePool().process(act, idle);
		// no getInUseCount, no getIdleCount; no getPool: the JNDI name
		assertEquals(4, act.get(HashUtil.hash("java:/TestDS")));
		assertEquals(6, idle.get(HashUtil.hash("java:/TestDS")));
	}

	/**
	 * The loop runs five times, past the three retries, so the active count must survive both
	 * before and after the idle methods are marked absent.
	 */
	@Test
	public void jbossKeepsTheActiveCountWhenBothIdleMethodsAreMissing() {
		ConPool.add(JBossDataSourcePool.className, pools[7]);
		JBossDataSourcePool task = new JBossDataSourcePool();
		// the idle methods are retried three times, then marked absent
		for (int n = 0; n < 5; n++) {
			IntIntMap act = new IntIntMap();
			task.process(act, new IntIntMap());
			assertEquals(3, act.get(HashUtil.hash("java:/InUseDS")));
		}
	}
}
