/*
 * Reports Tomcat JDBC pool usage: for each live pool it reads active and idle counts reflectively
 * and adds them under a hash of the pool's name. That name is resolved once per pool object and
 * cached by identity hash. With detail enabled it also records the configured maximum active count
 * and, optionally, an open or closed state, then sends all detail rows in one call after the loop.
 * Returns false when disabled or when any Throwable escapes.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TomcatConnPool implements IConnPoolObject {

	public static String className = "TomcatConnnPool";
	static int classNameHash = HashUtil.hash(className);

	public String id() {
		return className;
	}

	/**
	 * Maps the identity hash of a pool to its cut name text and hash, bounded via setMax(100);
	 * later passes reuse the cached entry.
	 */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.tomcat_pool_enabled) {
			return false;
		}
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};

		try {

			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			int poolHash;
			IntString jdbcUrl;

			int act;
			int idle;
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				poolHash = System.identityHashCode(pool);
				jdbcUrl = poolUrlMap.get(poolHash);
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = PoolObjectReflect.getStringNoException(pool, "getName");

					if (jdbcUrl.v2 != null) {

						// The name goes through StringUtil.cutOut with "?" before hashing, so the
						// cached text and hash are those of the cut value.
						jdbcUrl.v2 = StringUtil.cutOut(jdbcUrl.v2, "?");
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.dbc(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						// Unnamed pools fall back to the class name and its hash.
						DataTextAgent.dbc(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}

				act = PoolObjectReflect.getInt(pool, "getActive");
				idle = PoolObjectReflect.getInt(pool, "getIdle");

				db_num_active.add(jdbcUrl.v1, act);
				db_num_idle.add(jdbcUrl.v1, idle);

				if (ConfPool.pool_detail_enabled) {
					// Pools sharing a cut name share one CNT, so its fields may combine several
					// pools.
					CNT cnt = detail.intern(jdbcUrl.v2);
					cnt.add(act, idle, maxActive(pool));
					if (ConfPool.dbcon_pool_state_enabled) {
						// A null from isClosed becomes NOT_COLLECTED, true becomes STOPPED and
						// false becomes ACTIVE.
						cnt.setState(PoolState.ofClosed(PoolObjectReflect.getBooleanNoException(pool, "isClosed")));
					}
					
					if (ConfPool.debug_pool_detail_enabled) {
						// Logs the CNT fields after the add, not this pool's raw values.
						Logger.println("DBPOOL", 
								className 
								+ ": pool=" + jdbcUrl.v2 
								+ " act=" + cnt.act 
								+ " idle=" + cnt.idle 
								+ " max=" + cnt.max 
								+ " state=" + cnt.state);
					}
					
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("TomcatConnnPool", 60 * 60 * 1000, e + ",hotfix: tomcat_pool_enabled=false");
			return false;
		}
	}

	/**
	 * Reads getPoolProperties().getMaxActive() reflectively and returns -1 when the properties
	 * object is null; any negative result is logged as unavailable and returned as is.
	 */
	private int maxActive(Object pool) {
		int max = -1;
		Object props = PoolObjectReflect.getObjectNoException(pool, "getPoolProperties");
		if (props != null) {
			max = PoolObjectReflect.getIntNoException(props, "getMaxActive");
		}
		if (max < 0) {
			Logger.println("DBPOOL", 60, className + ": getPoolProperties/getMaxActive unavailable on " + pool.getClass().getName());
		}
		return max;
	}
}
