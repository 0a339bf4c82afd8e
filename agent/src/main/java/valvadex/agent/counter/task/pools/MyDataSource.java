/*
 * Reports connection usage for each live pool registered under this class name. It reads the name,
 * active count and total count by reflection on every pass, with no caching. Counts are keyed by
 * the hash of the pool's name, and the name text is registered with DataTextAgent each time.
 * Returns false when counter_pool_enabled is off or when any reflective call throws.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class MyDataSource implements IConnPoolObject {
	public static String className = "MyDataSource";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (false == ConfPool.counter_pool_enabled) {
			return false;
		}

		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				String poolName = PoolObjectReflect.getStringNoException(pool, "getName");
				int poolHash = HashUtil.hash(poolName);
				DataTextAgent.dbc(poolHash, poolName);

				int act = PoolObjectReflect.getInt(pool, "getActive");
				int tot = PoolObjectReflect.getInt(pool, "getTotal");
				// Idle is clamped at zero: a total of 10 with 4 active gives 6, but a total of 3
				// with 5 active gives 0 rather than -2.
				int idle = tot > act ? tot - act : 0;

				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(poolName).add(act, idle, -1);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + poolName + " act=" + act + " idle=" + idle);
					}
				}

			}
			// Sent once after the loop, covering every pool seen in this pass.
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Exception e) {
			Logger.println("MyDataSource", 60 * 60 * 1000, e + ",hotfix: counter_pool_enabled=false");
			return false;
		}
	}
}
