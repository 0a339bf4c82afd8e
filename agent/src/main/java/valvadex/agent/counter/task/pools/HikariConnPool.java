/*
 * Collects active and idle connection counts from each live Hikari pool registered with ConPool,
 * keyed by the hash of the pool's toString text. The counts come from public getters called by
 * reflection. The maximum size and pool state come instead from the config and poolState fields,
 * which poolField looks up once per pool class and caches, caching misses too. When pool detail is
 * enabled, the per-name counts, maximum and state go to DBPoolClassUtil.poolDetail after the loop.
 * An exception anywhere makes process return false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;

public class HikariConnPool implements IConnPoolObject {

	public static String className = "HikariPool";
	static int classNameHash = HashUtil.hash(className);

	@Override
	public String id() {
		return className;
	}

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.hikari_pool_enabled)
			return false;

		try {
			StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				protected CNT create(String key) {
					return new CNT();
				}
			};
			Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(className);
			while (en.hasMoreElements()) {
				Object pool = en.nextElement().get();
				if (pool == null)
					continue;

				// Two pools with the same toString text share one key in the active, idle and
				// detail maps.
				String name = pool.toString();
				int nameHash = HashUtil.hash(name);
				DataTextAgent.dbc(nameHash, name);

				int act = PoolObjectReflect.getInt(pool, "getActiveConnections");
				int idle = PoolObjectReflect.getInt(pool, "getIdleConnections");

				db_num_active.add(nameHash, act);
				db_num_idle.add(nameHash, idle);

				if (ConfPool.pool_detail_enabled) {
					CNT cnt = detail.intern(name);
					cnt.add(act, idle, maxPoolSize(pool));
					if (ConfPool.dbcon_pool_state_enabled)
						cnt.setState(poolState(pool));

					if (ConfPool.debug_pool_detail_enabled)
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + cnt.act + " idle="
								+ cnt.idle + " max=" + cnt.max + " state=" + cnt.state);
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}

			return true;
		} catch (Exception e) {
			Logger.println("HikariPool", 60 * 60 * 1000, e + ",hotfix: hikari_pool_enabled=false");
		}
		return false;
	}

	// --- per-class field caches keyed by "poolClass#field" ---
	private static StringKeyLinkedMap<Field> configFieldCache = new StringKeyLinkedMap<Field>().setMax(40);
	/**
	 * Only fields that were made accessible go into configFieldCache, while this set remembers
	 * keys whose field was absent or could not be made accessible. Each such key is therefore
	 * searched for and logged once rather than on every pass. Both are bounded at 40 keys through
	 * setMax.
	 */
	private static StringLinkedSet configFieldMiss = new StringLinkedSet().setMax(40);

	/** maximumPoolSize from pool.config; -1 when unavailable. */
	private int maxPoolSize(Object pool) {
		int max = -1;
		Object config = configValue(pool);
		if (config != null)
			max = PoolObjectReflect.getIntNoException(config, "getMaximumPoolSize");
		return max;
	}

	/** Field access on the config field. null when unavailable. */
	private static Object configValue(Object pool) {
		Object config = null;
		// The third argument is only the word used in the log line when the field cannot be used.
		Field f = poolField(pool.getClass(), "config", "max");
		if (f != null) {
			try {
				// An exception from Field.get is swallowed, so maxPoolSize then reports -1.
				config = f.get(pool);
			} catch (Throwable t) {
				config = null;
			}
		}
		return config;
	}

	/** poolState field -> pool-state value; -1 when unavailable. */
	private int poolState(Object pool) {
		int state = PoolState.NOT_COLLECTED;
		Field f = poolField(pool.getClass(), "poolState", "state");
		if (f != null)
			state = hikariStateOf(f, pool);
		return state;
	}

	// Maps the raw poolState value (0, 1, 2) to the reported state (ACTIVE, SUSPENDED, STOPPED).
	private static int hikariStateOf(Field f, Object pool) {
		int vendor = -1;
		try {
			// A failure in Field.getInt leaves -1, which matches none of the three raw values, so
			// the result stays NOT_COLLECTED.
			vendor = f.getInt(pool);
		} catch (Throwable t) {
			vendor = -1;
		}
		int state = PoolState.NOT_COLLECTED;
		if (vendor == 0)
			state = PoolState.ACTIVE;
		else if (vendor == 1)
			state = PoolState.SUSPENDED;
		else if (vendor == 2)
			state = PoolState.STOPPED;
		return state;
	}

	private static Field poolField(Class<?> poolClass, String field, String what) {
		String key = poolClass.getName() + "#" + field;
		Field found = configFieldCache.get(key);
		// A cached field is returned directly, and a recorded miss returns null without searching
		// again; only a key seen for the first time runs findField.
		if (found == null && !configFieldMiss.contains(key)) {
			found = PoolObjectReflect.findField(poolClass, field);
			if (found == null) {
				configFieldMiss.put(key);
				Logger.println("DBPOOL", 60, className + ": no " + field + " field on " + poolClass.getName()
						+ ", " + what + " not collected");
			} else if (PoolObjectReflect.setAccessibleNoException(found)) {
				configFieldCache.put(key, found);
			} else {
				found = null;
				configFieldMiss.put(key);
				Logger.println("DBPOOL", 60, className + ": " + field + " not accessible on " + poolClass.getName()
						+ ", " + what + " not collected");
			}
		}
		return found;
	}
}
