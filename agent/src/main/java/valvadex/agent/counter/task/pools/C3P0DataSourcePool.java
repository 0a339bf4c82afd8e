/*
 * Reads active and idle counts by reflection from C3P0 pool objects that ConPool lists, keyed by a
 * hash of each pool's name, in the same way as the DBCP collector. The name comes from a
 * configured getter unless that value equals the identity token, else from getJdbcUrl cut before
 * the first '?', else from the class name. It is recomputed on every pass. Closed state comes from
 * an is_closed field found by reflection, with per-class caches of both found fields and misses.
 * With detail on, CNT totals per name go to DBPoolClassUtil.poolDetail, and any Throwable logs and
 * returns false.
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
import valvadex.util.StringUtil;

public class C3P0DataSourcePool implements IConnPoolObject {
	public static String className = "C3P0DataSourcePool";
	static int classNameHash = HashUtil.hash(className);
	/**
	 * Per pool class, the accessible is_closed field; capped at 20 classes.
	 */
	private static StringKeyLinkedMap<Field> closedFieldCache = new StringKeyLinkedMap<Field>().setMax(20);
	/**
	 * Per pool class, a record that the field was missing or inaccessible, so the lookup is not
	 * repeated.
	 */
	private static StringLinkedSet closedFieldMiss = new StringLinkedSet().setMax(20);

	public String id() {
		return className;
	}

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (!ConfPool.c3p0_pool_enabled) {
			return false;
		}
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className) ;
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null) {
					continue;
				}
				String name = configuredName(pool);
				if (name == null) {
					name = PoolObjectReflect.getStringNoException(pool, "getJdbcUrl");
				}
				int poolHash;
				if (name != null) {
					int x = name.indexOf('?');
					name = x <= 0 ? name : name.substring(0, x);
					poolHash = HashUtil.hash(name);
					DataTextAgent.dbc(poolHash, name);
				} else {
					poolHash = classNameHash;
					name = className;
					DataTextAgent.dbc(classNameHash, className);
				}

				int act = PoolObjectReflect.getInt(pool, "getNumBusyConnections");
				int idle = PoolObjectReflect.getInt(pool, "getNumIdleConnections");
				// Unlike the DBCP collector, zero counts are added too.
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);
				if (ConfPool.pool_detail_enabled) {
					CNT cnt = detail.intern(name);
					cnt.add(act, idle, maxPoolSize(pool));
					if (ConfPool.dbcon_pool_state_enabled) {
						cnt.setState(closedState(pool));
					}
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + cnt.act + " idle=" + cnt.idle + " max=" + cnt.max + " state=" + cnt.state);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("C3P0DataSourcePool", 3600000, e + ",hotfix: c3p0_pool_enabled=false");
			return false;
		}
	}

	// 获取连接池连接名称switch
	private String configuredName(Object pool) {
		String name = null;
		if (StringUtil.isNotEmpty(ConfPool.c3p0_pool_method_name)) {
			name = PoolObjectReflect.getStringNoException(pool, ConfPool.c3p0_pool_method_name);
			if (StringUtil.isEmpty(name)) {
				name = null;
				if (ConfPool.debug_pool_detail_enabled) {
					Logger.println("DBPOOL", 60, className + ": " + ConfPool.c3p0_pool_method_name + " returned empty on " + pool.getClass().getName() + ", falling back to url");
				}
			} else if (name.equals(PoolObjectReflect.getStringNoException(pool, "getIdentityToken"))) {
				name = null;
			}
		}
		return name;
	}

	/**
	 * Gives NOT_COLLECTED when no usable field exists for this class; CNT.setState then keeps its
	 * previous state.
	 */
	private int closedState(Object pool) {
		int state = PoolState.NOT_COLLECTED;
		Field f = closedField(pool.getClass());
		if (f != null) {
			state = PoolState.ofClosed(PoolObjectReflect.getFieldBooleanNoException(f, pool));
		}
		return state;
	}

	/**
	 * Checks the hit cache, then the miss set, and does a reflective lookup only for a class in
	 * neither. A missing or non-accessible field is recorded as a miss and logged, so that class
	 * is not looked up again while it stays in the set.
	 */
	private static Field closedField(Class<?> poolClass) {
		String name = poolClass.getName();
		Field found = closedFieldCache.get(name);
		if (found == null && !closedFieldMiss.contains(name)) {
			found = PoolObjectReflect.findField(poolClass, "is_closed");
			if (found == null) {
				closedFieldMiss.put(name);
				Logger.println("DBPOOL", 60, className + ": no is_closed field on " + name + ", state not collected");
			} else if (PoolObjectReflect.setAccessibleNoException(found)) {
				closedFieldCache.put(name, found);
			} else {
				found = null;
				closedFieldMiss.put(name);
				Logger.println("DBPOOL", 60, className + ": is_closed not accessible on " + name + ", state not collected");
			}
		}
		return found;
	}

	/**
	 * A negative value means the getter was unavailable; it is logged and passed through, so CNT
	 * does not count it.
	 */
	private int maxPoolSize(Object pool) {
		int max = PoolObjectReflect.getIntNoException(pool, "getMaxPoolSize");
		if (max < 0) {
			Logger.println("DBPOOL", 60, className + ": getMaxPoolSize unavailable on " + pool.getClass().getName());
		}
		return max;
	}
}
