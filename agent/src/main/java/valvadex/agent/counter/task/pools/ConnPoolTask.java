package valvadex.agent.counter.task.pools;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.control.ds.JavaXDBConPoolFold;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.hikari.HikariPoolCollector;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntIntMap;

/**
 * Every 5 s: the active and idle connections of the registered pools into the counter pack, the
 * pools under ids that no collector owns through UserDefinedDbPool, the Hikari metrics, then the
 * javax_dbcon_pool pack of the round.
 */
public class ConnPoolTask implements ICounterTask {
	private final IConnPoolObject[] pools = { new BasicDataSourcePool(), new C3P0DataSourcePool(), new DruidConnPool(),
			new HybrisDataSourcePool(), new HikariConnPool(), new JBossDataSourcePool(), new JeusConnPool(), new MyDataSource(),
			new RedisJedisPool(), new TomcatConnPool(), new WebLogicConnPool() };
	/**
	 * Ids handled by a built-in collector; every other registered id goes to UserDefinedDbPool.
	 */
	private final Set<String> owned = new HashSet<String>();

	public ConnPoolTask() {
		for (IConnPoolObject pool : pools)
			owned.add(pool.id());
	}

	public void process(CounterPack1 p) {
		if (p.db_num_active == null)
			p.db_num_active = new IntIntMap(7, 1.0f);
		if (p.db_num_idle == null)
			p.db_num_idle = new IntIntMap(7, 1.0f);
		// Return values are ignored; a disabled or failing collector just adds nothing.
		for (IConnPoolObject pool : pools)
			pool.process(p.db_num_active, p.db_num_idle);
		for (String id : ConPool.ids()) {
			if (!owned.contains(id))
				UserDefinedDbPool.process(id, p.db_num_active, p.db_num_idle);
		}
		HikariPoolCollector.process(p);
		// Must run after every collector, since their poolDetail calls append rows to the pack
		// this sends. It is sent once per round.
		JavaXDBConPoolFold.sendAndReset();
	}
}
