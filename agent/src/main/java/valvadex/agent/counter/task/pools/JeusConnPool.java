/*
 * Collects active and idle connection counts from every live JEUS pool object that ConPool tracks
 * under this class name, and adds them into the caller's per-name maps. Each pool's display name
 * is resolved once through reflection and cached by identity hash. The reflective method used for
 * idle counts is found on the first pool, and every later pool and call reuses it through static
 * state. Active is derived as current size minus idle. Returns false when disabled or when
 * enumeration fails, and true otherwise.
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

public class JeusConnPool implements IConnPoolObject {

	public static String className = "JeusConnPool";
	static int classNameHash = HashUtil.hash(className);
	/**
	 * Maps the identity hash of a pool object to its name hash and text, so getName runs only the
	 * first time each pool is seen; the map is bounded via setMax(100).
	 */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.jeus_pool_enabled) {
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

			int total;
			DataTextAgent.dbc(classNameHash, className);
			while (poolEnum.hasMoreElements()) {
				// The enumeration yields weak references, so a pool that has already been
				// collected comes back null and is skipped.
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				poolHash = System.identityHashCode(pool);
				jdbcUrl = poolUrlMap.get(poolHash);
				if (jdbcUrl == null) {
					jdbcUrl = new IntString();
					jdbcUrl.v2 = PoolObjectReflect.getStringNoException(pool, "getName");

					if (jdbcUrl.v2 != null) {

						// Hashes the name and registers the hash with its text through
						// DataTextAgent, so later counts can be keyed by the int alone.
						jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
						DataTextAgent.dbc(jdbcUrl.v1, jdbcUrl.v2);
					} else {
						// A pool without a name is reported under the class name and its hash
						// instead.
						DataTextAgent.dbc(classNameHash, className);
						jdbcUrl.v1 = classNameHash;
						jdbcUrl.v2 = className;
					}
					poolUrlMap.put(poolHash, jdbcUrl);
				}

				total = 0;
				try {
					total = PoolObjectReflect.getInt(pool, "getCurrentPoolSize");
				} catch (Exception e) {
					Logger.println("JEUS-POOL", 60 * 60 * 1000, "JEUS Connection Pool : " + e);
					// Without a total size the active count cannot be derived, so this pool is
					// left out of both maps for this pass.
					continue;
				}
				idle = 0;
				// The first successful probe fixes idleMethod for all later pools and passes. If
				// both methods fail in case 0, the exception reaches the outer catch and the whole
				// call returns false.
				switch (idleMethod) {
				case 0: {
					try {
						idle = PoolObjectReflect.getInt(pool, "getIdlePoolSize");
						idleMethod = 6;
					} catch (Exception e) {
						idle = PoolObjectReflect.getInt(pool, "getNumberOfIdleConnections");
						idleMethod = 7;
					}
				}
					break;
				case 6: {
					idle = PoolObjectReflect.getInt(pool, "getIdlePoolSize");
				}
					break;
				case 7: {
					idle = PoolObjectReflect.getInt(pool, "getNumberOfIdleConnections");
				}
					break;
				}
				// For example, a current size of 20 with 8 idle gives 12 active.
				act = total - idle;

				db_num_active.add(jdbcUrl.v1, act);
				db_num_idle.add(jdbcUrl.v1, idle);
				if (ConfPool.pool_detail_enabled) {
					// Detail rows carry -1 as the maximum, the same value TomcatConnPool.maxActive
					// yields when no maximum is known.
					detail.intern(jdbcUrl.v2).add(act, idle, -1);

					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + jdbcUrl.v2 + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Exception e) {
			Logger.println("JeusConnPool", 60 * 60 * 1000, e.toString() + ",hotfix: jeus_pool_enabled=false");
			return false;
		}
	}

	// which idle-count method works: 0 = not yet known, 6 = getIdlePoolSize, 7 = getNumberOfIdleConnections
	private static int idleMethod = 0;
}
