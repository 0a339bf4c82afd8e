/*
 * Keeps registered Hikari pool adapters by id in a bounded map of weak references and, on each
 * counter cycle, reads their connection counts into the counter pack. process drops entries whose
 * pool is gone, stores active and idle per pool under the hash of its id, and registers that hash
 * with the id text. With the hikari metric flag it gathers a full set of stats into parallel
 * lists, resets each pool's stats, and sends one hikari_pool pack. In that pack, position i of
 * every field belongs to the pool at position i of poolName. With the detail flag each pool also
 * sends its own db_pool_detail pack.
 */
package valvadex.agent.counter.task.hikari;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.HikariConnPool;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class HikariPoolCollector {
	static Configure conf = Configure.getInstance();
	/**
	 * Weak references, so registration does not keep a pool reachable; setMax caps the map at 1000
	 * ids.
	 */
	static StringKeyLinkedMap<WeakReference<IHikariPool>> table = new StringKeyLinkedMap<WeakReference<IHikariPool>>().setMax(1000);

	/**
	 * Registering an id again replaces the earlier reference under that key.
	 */
	public static void regist(String id, IHikariPool pool) {
		table.put(id, new WeakReference<IHikariPool>(pool));
	}

	/**
	 * Does nothing when no pool is registered, so the pack's maps are left untouched.
	 */
	public static void process(CounterPack1 p) {
		if (table.size() == 0) {
			return;
		}
		// Existing maps are reused instead of replaced, so entries already in them are kept.
		if (p.db_num_active == null) {
			p.db_num_active = new IntIntMap(7, 1.0f);
		}
		if (p.db_num_idle == null) {
			p.db_num_idle = new IntIntMap(7, 1.0f);
		}
		ListValue nameListValue = new ListValue();
		ListValue totalConnectionListValue = new ListValue();
		ListValue activeConnectionListValue = new ListValue();
		ListValue idleConnectionListValue = new ListValue();
		ListValue threadsAwaitingConnectionListValue = new ListValue();
		ListValue maximumPoolSizeListValue = new ListValue();
		ListValue minimumIdleListValue = new ListValue();
		ListValue connectionTimeoutCounterListValue = new ListValue();
		ListValue connectionCreatedTimeListValue = new ListValue();
		ListValue connectionUsageTimeListValue = new ListValue();
		ListValue connectionAcquiredTimeListValue = new ListValue();
		ListValue connectionTimeoutListValue = new ListValue();
		// Iterates a key snapshot, so removing cleared entries inside the loop does not disturb
		// the iteration.
		String[] poolNames = table.keyArray();
		for (String poolName : poolNames) {
			WeakReference<IHikariPool> wk = table.get(poolName);
			IHikariPool pool = wk.get();
			// The pool was garbage collected; its entry is removed and it reports nothing this
			// cycle.
			if (pool == null) {
				table.remove(poolName);
			} else {
				// The hash of the id is the key in both maps, and DataTextAgent.dbc records that
				// hash together with the id text.
				int poolHash = HashUtil.hash(poolName);
				DataTextAgent.dbc(poolHash, poolName);
				int act = pool.getActiveConnections();
				int idle = pool.getIdleConnections();
				// put, not add, so a value already stored under this hash is overwritten.
				p.db_num_active.put(poolHash, act);
				p.db_num_idle.put(poolHash, idle);
				if (ConfPool.metric_hikari_pool_enabled) {
					int totalConnections = pool.getTotalConnections();
					// These are fresh reads, so they can differ from act and idle read above.
					int idleConnections = pool.getIdleConnections();
					int activeConnections = pool.getActiveConnections();
					int threadsAwaitingConnection = pool.getThreadsAwaitingConnection();
					int maximumPoolSize = pool.getMaximumPoolSize();
					int minimumIdle = pool.getMinimumIdle();
					int connectionTimeoutCounter = pool.getConnectionTimeoutCounter();
					// Integer division by 1,000,000, e.g. 2,500,000 becomes 2.
					long connectionCreatedTime = pool.getConnectionCreatedTime() / 1000000L;
					long connectionUsageTime = pool.getConnectionUsageTime() / 1000000L;
					long connectionAcquiredTime = pool.getConnectionAcquiredTime() / 1000000L;
					long connectionTimeout = pool.getConnectionTimeout() / 1000000L;
					// Called only after all reads, so this cycle's values are captured before the
					// reset.
					pool.initializeStats();

					// All twelve lists are appended in the same iteration, which keeps their
					// positions aligned per pool.
					nameListValue.add(poolName);
					totalConnectionListValue.add(totalConnections);
					activeConnectionListValue.add(activeConnections);
					idleConnectionListValue.add(idleConnections);
					maximumPoolSizeListValue.add(maximumPoolSize);
					minimumIdleListValue.add(minimumIdle);
					threadsAwaitingConnectionListValue.add(threadsAwaitingConnection);
					connectionTimeoutCounterListValue.add(connectionTimeoutCounter);
					connectionCreatedTimeListValue.add(connectionCreatedTime);
					connectionUsageTimeListValue.add(connectionUsageTime);
					connectionAcquiredTimeListValue.add(connectionAcquiredTime);
					connectionTimeoutListValue.add(connectionTimeout);
				}
				if (ConfPool.pool_detail_enabled) {
					TagCountPack pk = new TagCountPack();
					pk.category = "db_pool_detail";
					// Time is floored to a multiple of 5000, e.g. 12,345 becomes 10,000.
					pk.time = (DateUtil.now() / 5000L * 5000L);
					if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
						pk.putTag("okindName", conf.OKIND_NAME);
					}
					if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
						pk.putTag("onodeName", conf.ONODE_NAME);
					}
					pk.putTag("oname", SecurityMaster.getInstance().ONAME);
					pk.putTag("pool", poolName);
					pk.putTag("class", HikariConnPool.className);
					pk.put("act", act);
					pk.put("idle", idle);
					DataPackSender.send(pk);
				}
			}
		}
		// Sent whenever the flag is on, even with empty lists when every registered pool was
		// collected this cycle.
		if (ConfPool.metric_hikari_pool_enabled) {
			TagCountPack pk = new TagCountPack();
			pk.category = "hikari_pool";
			pk.time = (DateUtil.now() / 5000L * 5000L);
			if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
				pk.putTag("okindName", conf.OKIND_NAME);
			}
			if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
				pk.putTag("onodeName", conf.ONODE_NAME);
			}
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			pk.put("poolName", nameListValue);
			pk.put("totalConnection", totalConnectionListValue);
			pk.put("activeConnection", activeConnectionListValue);
			pk.put("idleConnection", idleConnectionListValue);
			pk.put("maximumPoolSize", maximumPoolSizeListValue);
			pk.put("minimumIdle", minimumIdleListValue);
			pk.put("threadsAwaitingConnection", threadsAwaitingConnectionListValue);
			pk.put("connectionTimeoutCounter", connectionTimeoutCounterListValue);
			pk.put("connectionCreatedTime", connectionCreatedTimeListValue);
			pk.put("connectionUsageTime", connectionUsageTimeListValue);
			pk.put("connectionAcquiredTime", connectionAcquiredTimeListValue);
			pk.put("connectionTimeout", connectionTimeoutListValue);
			// The debug flag only adds a log line; the pack is sent either way.
			if (ConfPool.debug_metric_hikari_pool_enabled) {
				Logger.println("HikariPool", "hikari_pool=" + pk.category + " " + pk.tags + " " + pk.fields);
			}
			DataPackSender.send(pk);
		}
	}
}
