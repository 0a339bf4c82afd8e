/*
 * Reports WebLogic pool usage, treating getNumUnavailable as active and getNumAvailable as idle.
 * Each pool object's name is resolved reflectively, trying getName, then getURL, then the class
 * name. The result is cached through three static maps keyed by identity hash or name hash. A
 * failure on one pool is logged and the loop continues, while a failure of the enumeration itself
 * makes the call return false.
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
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class WebLogicConnPool implements IConnPoolObject {

	public static String classNameId = "WebLogicConnPool";
	/**
	 * Maps the identity hash of a pool to its name hash; a result of 0 is treated as not yet
	 * resolved.
	 */
	private static IntIntLinkedMap nameMap = new IntIntLinkedMap().setMax(1000);
	/**
	 * Maps a name hash back to its name text for detail rows.
	 */
	private static IntKeyLinkedMap<String> nameStrMap = new IntKeyLinkedMap<String>().setMax(500);
	/**
	 * Maps the identity hash of a pool to the time of its last name resolution, which limits how
	 * often resolution is retried.
	 */
	private static IntLongLinkedMap checkMap = new IntLongLinkedMap().setMax(1000);

	public String id() {
		return classNameId;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.weblogic_pool_enabled) {
			return false;
		}
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classNameId);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();

				try {
					if (pool == null)
						continue;
					int oHash = System.identityHashCode(pool);
					int nameHash = nameMap.get(oHash);
					if (nameHash == 0) {
						long now = System.currentTimeMillis();
						long last = checkMap.get(oHash);
						// resolve the pool name at most once every 6 hours
						if (last + 6 * 60 * 60 * 1000L < now) {
							String poolName = PoolObjectReflect.getStringNoException(pool, "getName");
							if (poolName == null) {
								poolName = PoolObjectReflect.getStringNoException(pool, "getURL");
								if (poolName == null) {
									// The class name ensures a non-null name, so each attempt
									// stores entries in all three maps.
									poolName = pool.getClass().getName();
								}
							}

							nameHash = HashUtil.hash(poolName);
							DataTextAgent.dbc(nameHash, poolName);

							nameStrMap.put(nameHash, poolName);
							nameMap.put(oHash, nameHash);
							checkMap.put(oHash, now);
						}
					}
					// If resolution was skipped, nameHash is still 0 and the counts below are
					// added under key 0.
					int numAct = PoolObjectReflect.getInt(pool, "getNumUnavailable");
					int numIdle = PoolObjectReflect.getInt(pool, "getNumAvailable");

					db_num_active.add(nameHash, numAct);
					db_num_idle.add(nameHash, numIdle);

					if (ConfPool.pool_detail_enabled) {
						// Looked up by name hash, so pools with the same name share one detail
						// row.
						String name = nameStrMap.get(nameHash);
						detail.intern(name).add(numAct, numIdle, -1);
						if (ConfPool.debug_pool_detail_enabled) {
							Logger.println("DBPOOL", classNameId + ": pool=" + name + " act=" + numAct + " idle=" + numIdle);
						}
					}
				} catch (Exception e) {
					Logger.println("WebLogicConnPool", 60 * 60 * 1000, e.toString() + ",hotfix: weblogic_pool_enabled=false");
				}

			}

			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(classNameId, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("WebLogicConnPool", 60 * 60 * 1000, e + ",hotfix: weblogic_pool_enabled=false");
			return false;
		}
	}

}
