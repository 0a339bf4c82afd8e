/*
 * Collects active and idle connection counts from each live JBoss data source registered with
 * ConPool, going by reflection from the data source to its statistics object. State lives in
 * static maps keyed by System.identityHashCode of the data source: the resolved pool-name hash,
 * its text, when it was resolved, and a MethodCache recording which count getters exist. Each
 * count method probes a preferred getter and then a fallback. During the first five minutes after
 * class load, a missing getter is retried a few times before it is marked absent, and once a day
 * process clears entries older than a day so probing starts again. Errors skip only the data
 * source at fault.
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

public class JBossDataSourcePool implements IConnPoolObject {

	public static String className = "JBossDataSourcePool";
	static int classNameHash = HashUtil.hash(className);
	/**
	 * Maps the identity hash of a data source to the hash of its resolved pool name; a get result
	 * of 0 is treated as not yet resolved.
	 */
	private static IntIntLinkedMap nameMap = new IntIntLinkedMap().setMax(1000);
	/**
	 * Maps a pool-name hash to the name text, which is read back when filling the detail map.
	 */
	private static IntKeyLinkedMap<String> nameStrMap = new IntKeyLinkedMap<String>().setMax(500);
	/**
	 * Maps the identity hash to the time its name was resolved.
	 */
	private static IntLongLinkedMap checkMap = new IntLongLinkedMap().setMax(1000);
	/**
	 * A shared budget for the rate-checked error logs: each logged error decrements it, so across
	 * all guarded sites at most ten such lines are written.
	 */
	private static int argsErrCnt = 10;

	/**
	 * Per data source probe results: null means not yet known, TRUE means the getter answered, and
	 * FALSE means it is treated as absent. The retry counters count NoSuchMethodException misses
	 * during the startup window.
	 */
	private static class MethodCache {
		Boolean hasGetInUseCount = null;
		Boolean hasGetActiveCount = null;
		Boolean hasGetIdleCount = null;
		Boolean hasGetAvailableCount = null;
		int inUseCountRetries = 0;
		int activeCountRetries = 0;
		int idleCountRetries = 0;
		int availableCountRetries = 0;
		/**
		 * Set once both methods of a pair are marked absent, one flag a pair (active, idle); after
		 * that only that pair's fallback method is tried.
		 */
		boolean isOldImpl = false;
		boolean isOldIdleImpl = false;
	}

	private static IntKeyLinkedMap<MethodCache> methodCacheMap = new IntKeyLinkedMap<MethodCache>().setMax(500);
	private static IntLongLinkedMap cacheTimestampMap = new IntLongLinkedMap().setMax(500);
	/**
	 * The window after class load, 300 000 ms or five minutes, in which a missing getter is
	 * retried instead of being marked absent at once.
	 */
	private static final long STARTUP_PERIOD = 300 * 1000;
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	private static final long startupTime = System.currentTimeMillis();
	/**
	 * Starts at class load, so the first daily reset runs on the first pass more than a day after
	 * loading.
	 */
	private static long lastResetTime = System.currentTimeMillis();
	private static final int MAX_RETRIES = 3;

	@Override
	public String id() {
		return className;
	}

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

		if (!ConfPool.jboss_datasource_pool_enabled) {
			return false;
		}

		long now = System.currentTimeMillis();
		// Clears MethodCache entries that were created or last reset more than a day ago. For
		// example, an entry made at hour 0 is cleared on the first pass after hour 24.
		if (now - lastResetTime > MILLIS_PER_DAY) {
			resetOldCacheEntries(now - MILLIS_PER_DAY);
			lastResetTime = now;
		}

		StringKeyLinkedMap<CNT> detail = null;
		if (ConfPool.pool_detail_enabled) {
			detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};
		}

		try {
			Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(className);
			if (en == null) {
				return false;
			}

			while (en.hasMoreElements()) {
				WeakReference<Object> ref = en.nextElement();
				if (ref == null)
					continue;

				Object dataSource = ref.get();
				if (dataSource == null)
					continue;

				try {
					int oHash = System.identityHashCode(dataSource);
					int nameHash = nameMap.get(oHash);
					// A zero means no name is cached for this data source. If checkMap shows a
					// resolution within the last six hours, the data source is skipped rather than
					// resolved again.
					if (nameHash == 0) {
						long last = checkMap.get(oHash);
						if (now - last <= 6 * 60 * 60 * 1000) { // 6시간
							continue;
						}

						String poolName = resolvePoolName(dataSource);
						if (poolName == null) {
							Logger.println(className, 60 * 1000, "cannot extract pool name, hotfix: jboss_datasource_pool_enabled=false");
							continue;
						}

						nameHash = HashUtil.hash(poolName);
						DataTextAgent.dbc(nameHash, poolName);
						nameStrMap.put(nameHash, poolName);
						// Storing the name hash, the text and the time here lets later passes go
						// straight to the statistics object.
						nameMap.put(oHash, nameHash);
						checkMap.put(oHash, now);
					}
					Object poolStatisticsImplObject = null;
					try {
						poolStatisticsImplObject = PoolObjectReflect.getObject(dataSource, "getStatistics");
					} catch (NoSuchMethodException e) {
						if (Logger.checkOk(className + ".getStatistics", 60)) {
							Logger.println(className, 60 * 1000,
									"DataSource has no getStatistics method: " + dataSource.getClass().getName() + ", hotfix: jboss_datasource_pool_enabled=false");
						}
					} catch (Throwable e) {
						if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
							argsErrCnt--;
							Logger.println(className, 60 * 60 * 1000, e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
						}
					}

					// Without a statistics object no counts can be read, so this data source adds
					// nothing to the maps this pass.
					if (poolStatisticsImplObject == null) {
						continue; // 다음 데이터소스로
					}

					// Both count methods share one MethodCache per data source, and whichever runs
					// first creates it along with its timestamp.
					int act = getActiveConnectionsCount(dataSource, poolStatisticsImplObject);
					int idle = getIdleConnectionsCount(dataSource, poolStatisticsImplObject);

					db_num_active.add(nameHash, act);
					db_num_idle.add(nameHash, idle);

					if (ConfPool.pool_detail_enabled && detail != null) {
						// The detail entry is keyed by the text from nameStrMap. If that entry is
						// gone, the counts still reach the active and idle maps but not the detail
						// map.
						String name = nameStrMap.get(nameHash);
						if (name != null) {
							CNT cnt = detail.intern(name);
							cnt.add(act, idle, maxSize(dataSource));
							if (ConfPool.debug_pool_detail_enabled)
								Logger.println("DBPOOL",
										className + ": pool=" + name + " act=" + cnt.act + " idle=" + cnt.idle + " max="
												+ cnt.max + " state=" + cnt.state);
						}
					}

				} catch (Throwable e) {
					// Catching errors per data source keeps one bad source from stopping the rest
					// or changing the return value.
					if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
						argsErrCnt--;
						Logger.println(className, 60 * 60 * 1000,
								"DataSource processing error: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
					}
				}
			}
			if (ConfPool.pool_detail_enabled && detail != null) {
				DBPoolClassUtil.poolDetail(className, detail);
			}

			return true;
		} catch (Throwable e) {
			if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
				argsErrCnt--;
				Logger.println(className, 60 * 60 * 1000, e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
			}
			return false;
		}
	}

	/**
	 * Tries the pool's getName, then getJndiName, then the class name, treating null or empty as
	 * missing. An exception from getPool is only logged, and the lookup moves on to the next
	 * choice.
	 */
	private String resolvePoolName(Object dataSource) {
		String poolName = null;
		try {
			Object pool = PoolObjectReflect.getObject(dataSource, "getPool");
			if (pool != null) {
				poolName = PoolObjectReflect.getStringNoException(pool, "getName");
			}
		} catch (Throwable e) {
			if (Logger.checkOk(className + ".getPool", 60)) {
				Logger.println(className, 60 * 1000, "getPool: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
			}
		}
		if (poolName == null || poolName.isEmpty()) {
			poolName = PoolObjectReflect.getStringNoException(dataSource, "getJndiName");
		}
		if (poolName == null || poolName.isEmpty()) {
			poolName = dataSource.getClass().getName();
		}
		return poolName;
	}

	/**
	 * getInUseCount is tried first and its value is returned as soon as it answers. getActiveCount
	 * is probed only when getInUseCount is marked absent or has just failed.
	 */
	private int getActiveConnectionsCount(Object dataSource, Object statisticsObject) {
		int dsHash = System.identityHashCode(dataSource);
		MethodCache cache = methodCacheMap.get(dsHash);
		if (cache == null) {
			cache = new MethodCache();
			methodCacheMap.put(dsHash, cache);
			cacheTimestampMap.put(dsHash, System.currentTimeMillis());
		}

		if (cache.isOldImpl) {
			if (cache.hasGetActiveCount == Boolean.TRUE) {
				try {
					return PoolObjectReflect.getInt(statisticsObject, "getActiveCount");
				} catch (Throwable e) {
					if (Logger.checkOk(className + ".getActiveCount", 60)) {
						Logger.println(className, 60 * 1000, "getActiveCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
					}
				}
			}
			return 0;
		}

		// during the startup period a missing method is retried a few times before it is marked absent
		boolean isStartup = (System.currentTimeMillis() - startupTime) < STARTUP_PERIOD;

		int act = 0;
		if (cache.hasGetInUseCount != Boolean.FALSE) {
			try {
				act = PoolObjectReflect.getInt(statisticsObject, "getInUseCount");
				cache.hasGetInUseCount = Boolean.TRUE;
				return act;
			} catch (NoSuchMethodException e) {
				// Example: during startup the first three misses raise inUseCountRetries to 1, 2
				// and 3 while leaving the flag null, and the fourth miss marks it FALSE. After
				// startup, the first miss marks it FALSE.
				if (isStartup && cache.inUseCountRetries < MAX_RETRIES) {
					cache.inUseCountRetries++;
				} else {
					cache.hasGetInUseCount = Boolean.FALSE;
				}
			} catch (Throwable e) {
				if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
					argsErrCnt--;
					Logger.println(className, 60 * 60 * 1000, "getInUseCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
				}
			}
		}

		if (cache.hasGetActiveCount != Boolean.FALSE) {
			try {
				act = PoolObjectReflect.getInt(statisticsObject, "getActiveCount");
				cache.hasGetActiveCount = Boolean.TRUE;
				return act;
			} catch (NoSuchMethodException e) {
				if (isStartup && cache.activeCountRetries < MAX_RETRIES) {
					cache.activeCountRetries++;
				} else {
					cache.hasGetActiveCount = Boolean.FALSE;
				}
			} catch (Throwable e) {
				if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
					argsErrCnt--;
					Logger.println(className, 60 * 60 * 1000, "getActiveCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
				}
			}
		}

		// Every successful read has already returned, so act is 0 here. Once both getters are
		// marked absent, later calls take the isOldImpl path.
		if (cache.hasGetInUseCount == Boolean.FALSE && cache.hasGetActiveCount == Boolean.FALSE) {
			cache.isOldImpl = true;
		}

		return act;
	}

	/**
	 * Follows the same probing as getActiveConnectionsCount, with getIdleCount first and
	 * getAvailableCount as the fallback, using its own retry counters and the isOldIdleImpl flag.
	 */
	private int getIdleConnectionsCount(Object dataSource, Object statistics) {
		int dsHash = System.identityHashCode(dataSource);
		MethodCache cache = methodCacheMap.get(dsHash);
		if (cache == null) {
			cache = new MethodCache();
			methodCacheMap.put(dsHash, cache);
			cacheTimestampMap.put(dsHash, System.currentTimeMillis());
		}

		// The idle pair has its own flag, so a missing active pair leaves a working idle count alone.
		if (cache.isOldIdleImpl) {
			if (cache.hasGetAvailableCount == Boolean.TRUE) {
				try {
					return PoolObjectReflect.getInt(statistics, "getAvailableCount");
				} catch (Throwable e) {
					if (Logger.checkOk(className + ".getAvailableCount", 60)) {
						Logger.println(className, 60 * 1000, "getAvailableCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
					}
				}
			}
			return 0;
		}

		// during the startup period a missing method is retried a few times before it is marked absent
		boolean isStartUpPeriod = (System.currentTimeMillis() - startupTime) < STARTUP_PERIOD;

		int idle = 0;
		if (cache.hasGetIdleCount != Boolean.FALSE) {
			try {
				idle = PoolObjectReflect.getInt(statistics, "getIdleCount");
				cache.hasGetIdleCount = Boolean.TRUE;
				return idle;
			} catch (NoSuchMethodException e) {
				if (isStartUpPeriod && cache.idleCountRetries < MAX_RETRIES) {
					cache.idleCountRetries++;
				} else {
					cache.hasGetIdleCount = Boolean.FALSE;
				}
			} catch (Throwable e) {
				if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
					argsErrCnt--;
					Logger.println(className, 60 * 60 * 1000, "getIdleCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
				}
			}
		}

		if (cache.hasGetAvailableCount != Boolean.FALSE) {
			try {
				idle = PoolObjectReflect.getInt(statistics, "getAvailableCount");
				cache.hasGetAvailableCount = Boolean.TRUE;
				return idle;
			} catch (NoSuchMethodException e) {
				if (isStartUpPeriod && cache.availableCountRetries < MAX_RETRIES) {
					cache.availableCountRetries++;
				} else {
					cache.hasGetAvailableCount = Boolean.FALSE;
				}
			} catch (Throwable e) {
				if (Logger.checkOk(className, 10) && argsErrCnt > 0) {
					argsErrCnt--;
					Logger.println(className, 60 * 60 * 1000, "getAvailableCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
				}
			}
		}

		if (cache.hasGetIdleCount == Boolean.FALSE && cache.hasGetAvailableCount == Boolean.FALSE) {
			cache.isOldIdleImpl = true;
		}

		return idle;
	}

	/**
	 * Clears the probe results and retry counts of entries older than cutoffTime and stamps them
	 * with the current time, so each entry is reset at most once a day. The startup window is long
	 * past by then, so a getter that is still missing is marked absent again on its first miss.
	 */
	private void resetOldCacheEntries(long cutoffTime) {
		int resetCount = 0;

		// time key array를 사용하여 map entry 처리
		int[] keys = cacheTimestampMap.keyArray();
		if (keys == null) {
			return;
		}
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			long timestamp = cacheTimestampMap.get(key);
			if (timestamp < cutoffTime) {
				MethodCache cache = methodCacheMap.get(key);
				if (cache != null) {
					cache.inUseCountRetries = 0;
					cache.activeCountRetries = 0;
					cache.idleCountRetries = 0;
					cache.availableCountRetries = 0;
					cache.hasGetInUseCount = null;
					cache.hasGetActiveCount = null;
					cache.hasGetIdleCount = null;
					cache.hasGetAvailableCount = null;
					cache.isOldImpl = false; // isOldImpl도 리셋
					cache.isOldIdleImpl = false;
					cacheTimestampMap.put(key, System.currentTimeMillis());
					resetCount++;
				}
			}
		}
		if (ConfPool.debug_pool_detail_enabled)
			Logger.println("DBPOOL", className + ": Cache reset completed. Reset entries: " + resetCount);
	}

	/** maxSize from PoolConfiguration (reflection); -1 when unavailable. */
	private int maxSize(Object dataSource) {
		int max = -1;
		Object poolConfig = PoolObjectReflect.getObjectNoException(dataSource, "getPoolConfiguration");
		if (poolConfig != null)
			max = PoolObjectReflect.getIntNoException(poolConfig, "getMaxSize");
		if (max < 0)
			Logger.println("DBPOOL", 60,
					className + ": getPoolConfiguration/getMaxSize unavailable on " + dataSource.getClass().getName());
		return max;
	}
}
