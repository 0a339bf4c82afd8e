/*
 * Reads active and idle counts by reflection from DBCP-style pool objects that ConPool lists, and
 * adds them into the shared counter maps under a hash of each pool's name. The name comes from a
 * configured getter, else from getUrl cut with StringUtil.cutOut on '?', else from the class name.
 * It is resolved once per pool identity hash and cached in poolUrlMap. With pool detail on, pools
 * that share a name are summed into one CNT and passed to DBPoolClassUtil.poolDetail. Any
 * Throwable ends the pass: it is logged and process returns false.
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

public class BasicDataSourcePool implements IConnPoolObject {
	public static String className = "BasicDataSourcePool";
	static int classNameHash = HashUtil.hash(className);
	/**
	 * Maps a pool's identity hash to its resolved name and name hash; capped at 100 entries.
	 */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	/**
	 * Maps a pool class name to the max getter that last returned a non-negative value for it.
	 */
	private static StringKeyLinkedMap<String> maxGetterCache = new StringKeyLinkedMap<String>().setMax(20);
	public String id() {
		return className;
	}
	/**
	 * Returns false when disabled or when the pass fails, and true otherwise.
	 */
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.dbcp_pool_enabled) {
			return false;
		}
		// The anonymous subclass makes intern create a fresh CNT the first time a name is seen.
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null) {
					continue;
				}
				// Identity hash as the cache key, so the name getters run only the first time an
				// instance is seen while its entry stays cached.
				int poolHash = System.identityHashCode(pool);
				IntString jdbcUrl = poolUrlMap.get(poolHash);
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = configuredName(pool);
					if (jdbcUrl.v2 == null) {
						jdbcUrl.v2 = PoolObjectReflect.getStringNoException(pool, "getUrl");
					}
					if (jdbcUrl.v2 != null) {
						jdbcUrl.v2 = StringUtil.cutOut(jdbcUrl.v2, "?");
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.dbc(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						DataTextAgent.dbc(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}

				int act = PoolObjectReflect.getInt(pool, "getNumActive");
				// Only positive counts are added, and add accumulates, so two pools on one URL
				// with 2 and 3 active give 5.
				if (act > 0) {
					db_num_active.add(jdbcUrl.v1, act);
				}
				int idle = PoolObjectReflect.getInt(pool, "getNumIdle");
				if (idle > 0) {
					db_num_idle.add(jdbcUrl.v1, idle);
				}
				if (ConfPool.pool_detail_enabled) {
					// Detail entries are keyed by the name text, so pools sharing a name are
					// merged into one CNT.
					CNT cnt = detail.intern(jdbcUrl.v2);
					cnt.add(act, idle, maxTotal(pool));
					if (ConfPool.dbcon_pool_state_enabled) {
						cnt.setState(PoolState.ofClosed(PoolObjectReflect.getBooleanNoException(pool, "isClosed")));
					}
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + jdbcUrl.v2 + " act=" + cnt.act + " idle=" + cnt.idle + " max=" + cnt.max + " state=" + cnt.state);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("BasicDataSourcePool", 3600000, e + ",hotfix: dbcp_pool_enabled=false");
			return false;
		}
	}
	// 获取连接池连接名称switch.
	private String configuredName(Object pool) {
		String name = null;
		if (StringUtil.isNotEmpty(ConfPool.dbcp_pool_method_name)) {
			name = PoolObjectReflect.getStringNoException(pool, ConfPool.dbcp_pool_method_name);
			if (StringUtil.isEmpty(name)) {
				name = null;
				if (ConfPool.debug_pool_detail_enabled) {
					Logger.println("DBPOOL", 60, className + ": " + ConfPool.dbcp_pool_method_name + " returned empty on " + pool.getClass().getName() + ", falling back to url");
				}
			}
		}
		return name;
	}

	// 获取连接池最大连接数switch.
	private int maxTotal(Object pool) {
		String name = pool.getClass().getName();
		String cached = maxGetterCache.get(name);
		String getter = cached != null ? cached : "getMaxTotal";
		int max = PoolObjectReflect.getIntNoException(pool, getter);
		if (max < 0 && cached == null) {
			// older DBCP fallback
			getter = "getMaxActive";
			max = PoolObjectReflect.getIntNoException(pool, getter);
		}
		if (max >= 0 && cached == null) {
			maxGetterCache.put(name, getter);
		}
		if (max < 0) {
			Logger.println("DBPOOL", 60, className + ": no getMaxTotal/getMaxActive on " + name + ", max not collected");
		}
		return max;
	}
}
