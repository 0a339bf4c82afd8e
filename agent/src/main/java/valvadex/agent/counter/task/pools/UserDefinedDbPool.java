/*
 * Collects connection counts for the pools registered under a name the caller supplies. When that
 * name equals the configured custom_pool_id, counts come from reflective method names set in
 * configuration. Otherwise each pool is passed to PluginCustomPool, which fills a WrDBPoolResult.
 * Detail rows build up in a static map that is cleared at the start of each call and sent once at
 * the end under the given pool name. Failures are logged and swallowed, and nothing is returned.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginCustomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.util.AnsiPrint;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class UserDefinedDbPool {

    /**
     * Held statically, so its rows carry over from one call to the next unless cleared.
     */
    static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
        protected CNT create(String key) {
            return new CNT();
        }
    };

    public static void process(String poolName, IntIntMap db_num_active, IntIntMap db_num_idle) {

        if (ConfPool.pool_detail_enabled) {
            // Cleared only when detail is enabled, which matches the only paths that add to it.
            detail.clear();
        }

        try {
            // The default hash key for every pool found under this name; the custom path may
            // replace it for each pool.
            int poolHash = HashUtil.hash(poolName);
            DataTextAgent.dbc(poolHash, poolName);

            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(poolName);
            while (poolEnum.hasMoreElements()) {
                Object pool = poolEnum.nextElement().get();
                if (pool == null) {
                    continue;
                }

                
                // Custom path, taken for each pool object; the configured method names apply to
                // every pool under this name.
                if (ConfPool.custom_pool_id != null && ConfPool.custom_pool_id.equals(poolName)) {
                    String name = poolName;
                    int nameHash = poolHash;
                    try {
                        //custom_pool_method_name 메소드가 null이 아닌 값을 주면 name과 nameHash 값을 변경해준다.
                        if (ConfPool.custom_pool_method_name != null) {
                            String id = PoolObjectReflect.getStringNoException(pool, ConfPool.custom_pool_method_name);
                            if (id != null) {
                                name = id;
                                nameHash = HashUtil.hash(id);
                                DataTextAgent.dbc(nameHash, id);
                            }
                        }

                        // Each count stays 0 when its method name is empty, so an unconfigured
                        // active method reports 0 active.
                        int active = 0;
                        int idle = 0;
                        int total = 0;
                        
                        if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_active)) {
                            active = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_active);
                        }
                        
                        if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_total)) {
                            total = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_total);
                        }
                        
                        //total로 idle을 계산하는것을 우선으로 처리함.
                        if (total > 0) {
                            // For example, a total of 20 with 5 active gives 15 idle; a total of 0
                            // or less falls through to the idle method.
                            idle = total - active;
                        } else {
                            if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_idle)) {
                                idle = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_idle);
                            }
                        }

                        db_num_active.add(nameHash, active);
                        db_num_idle.add(nameHash, idle);

                        if (ConfPool.pool_detail_enabled) {
                            detail.intern(name).add(active, idle, -1);
                        }

                    } catch (Throwable e) {
                        // A failure on one pool is logged and that pool's counts are skipped,
                        // while the loop moves on.
                        Logger.println("UserDefinedDbPool", 60 * 60 * 1000, AnsiPrint.green(e + ",hotfix: remove custom_pool_id=" + ConfPool.custom_pool_id));
                    }

                    // Keeps the plugin path from also running for a pool handled here.
                    continue;
                }

                WrDBPoolResult result = new WrDBPoolResult();
                PluginCustomPool.process(poolName, pool, result);

                // Negative plugin results are kept out of the totals, yet the detail row below
                // still receives them as they are.
                if (result.active >= 0) {
                    db_num_active.add(poolHash, result.active);
                }
                if (result.idle >= 0) {
                    db_num_idle.add(poolHash, result.idle);
                }

                if (ConfPool.pool_detail_enabled) {
                    // A name supplied by the plugin replaces the registered name for the detail
                    // row only; totals stay under poolHash.
                    String name = (result.name == null ? poolName : result.name);
                    detail.intern(name).add(result.active, result.idle, -1);
                }

            }

            if (ConfPool.pool_detail_enabled) {
                DBPoolClassUtil.poolDetail(poolName, detail);
            }
        } catch (Throwable e) {
            // Enumeration or detail-sending failures end the call here; failures on the custom
            // path for a single pool are caught inside the loop.
            Logger.println("UserDefinedDBPool", 10, e.toString());
        }
    }
}
