/*
 * Sums active and idle counts across every live Jedis pool registered under this class name,
 * calling getNumActive and getNumIdle reflectively. All pools are merged under the class name's
 * hash, so no per-pool names are kept. Any Throwable, including errors raised by reflection, makes
 * the call return false.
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

public class RedisJedisPool implements IConnPoolObject {
	public static String className = "RedisJedisPool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.jedis_pool_enabled) {
			return false;
		}
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				// Registers the class name text for its hash; this runs once per live pool even
				// though the pair never changes.
				DataTextAgent.dbc(classNameHash, className);
				int act = PoolObjectReflect.getInt(pool, "getNumActive");
				int idle = PoolObjectReflect.getInt(pool, "getNumIdle");

				db_num_active.add(classNameHash, act);
				db_num_idle.add(classNameHash, idle);

				// Pools with no connections at all are left out of the detail rows, but their
				// zeros are still added to the totals above.
				if (ConfPool.pool_detail_enabled && act + idle > 0) {
					detail.intern(className).add(act, idle, -1);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + className + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("RedisJedisPool", 60 * 60 * 1000, e + ",hotfix: jedis_pool_enabled=false");
			return false;
		}
	}

}
