/*
 * Reads active and idle connection counts from each live Druid pool registered with ConPool under
 * the DruidPool key, calling the pool's own methods by reflection through PoolObjectReflect. Each
 * pool's name hash is the key into the caller's active and idle maps. When pool detail is enabled,
 * the counts, the maximum and an optional enabled state are also gathered per name and handed to
 * DBPoolClassUtil.poolDetail once the loop ends. An exception anywhere ends the pass and makes
 * process return false.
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

public class DruidConnPool implements IConnPoolObject {

	public static String className = "DruidPool";
	static int classNameHash = HashUtil.hash(className);

	@Override
	public String id() {
		return className;
	}

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.druid_pool_enabled)
			return false;

		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};

			Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(className);
			while (en.hasMoreElements()) {
				// The registry holds weak references, so a pool that has already been
				// garbage-collected yields null and is skipped.
				Object pool = en.nextElement().get();
				if (pool == null)
					continue;

				String name = PoolObjectReflect.getStringNoException(pool, "getName");
				int nameHash = HashUtil.hash(name);

				DataTextAgent.dbc(nameHash, name);

				// getInt has no NoException suffix, so if it fails the exception leaves the loop,
				// the catch below returns false, and no detail is sent for this pass.
				int act = PoolObjectReflect.getInt(pool, "getActiveCount");
				// The pooling count is the connections waiting in the pool, the idle ones.
				int idle = PoolObjectReflect.getInt(pool, "getPoolingCount");

				db_num_active.add(nameHash, act);
				db_num_idle.add(nameHash, idle);
				if (ConfPool.pool_detail_enabled) {
					CNT cnt = detail.intern(name);
					cnt.add(act, idle, maxActive(pool));

					if (ConfPool.dbcon_pool_state_enabled)
						cnt.setState(PoolState.ofEnabled(PoolObjectReflect.getBooleanNoException(pool, "isEnable")));

					if (ConfPool.debug_pool_detail_enabled)
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + cnt.act + " idle="
								+ cnt.idle + " max=" + cnt.max + " state=" + cnt.state);
				}
			}
			if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(className, detail);

			return true;
		} catch (Exception e) {
			Logger.println("DruidPool", 60 * 60 * 1000, e + ",hotfix: druid_pool_enabled=false");
		}
		return false;
	}

	/**
	 * A negative value is passed through unchanged to CNT.add and is only logged.
	 */
	private int maxActive(Object pool) {
		int max = PoolObjectReflect.getIntNoException(pool, "getMaxActive");
		if (max < 0)
			Logger.println("DBPOOL", 60, className + ": getMaxActive unavailable on " + pool.getClass().getName());
		return max;
	}
}
